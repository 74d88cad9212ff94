// Plain stand-in for Tencent QQ's UiError (the QQ SDK is not served): only the members the app uses.
package com.tencent.tauth;

public class UiError {
    /**
     * Only the message; QQ's UiError also carries errorCode and errorDetail.
     */
    public String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
