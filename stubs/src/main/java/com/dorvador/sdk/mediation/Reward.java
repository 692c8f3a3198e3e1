// Stand-in for the DorvaDor ads SDK, which no registry here serves (see README.md).
package com.dorvador.sdk.mediation;

/** What a rewarded ad grants once it has been watched. */
public class Reward {
    private final int amount;

    public Reward(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
