// Stand-in for the DorvaDor ads SDK, which no registry here serves (see README.md).
package com.dorvador.sdk.mediation;

/** Why a load or a show failed. */
public class AdError {
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
