// Stand-in for the DorvaDor ads SDK, which no registry here serves (see README.md).
package com.dorvador.sdk.mediation;

/** What every served ad has: its placement, its price and the listener of its events. */
public abstract class MediationAd {
    /** Callers read the price both as this field and through getECPM(). */
    public final double eCPM;
    final Placement placement;
    final AdEventsListener events;
    private boolean impressionReported;

    MediationAd(Placement placement, AdEventsListener events) {
        this.placement = placement;
        this.events = events;
        this.eCPM = placement.getEcpm();
    }

    public double getECPM() {
        return eCPM;
    }

    /** Reports the impression, and the revenue it earns, once. */
    void reportImpression() {
        if (impressionReported) return;
        impressionReported = true;
        events.onAdImpression();
        events.onAdRevenuePaid(eCPM / 1000, placement.getId(), placement.getNetwork(), "USD",
                PrecisionType.ESTIMATED);
    }

    void reportClick() {
        events.onAdClicked();
    }
}
