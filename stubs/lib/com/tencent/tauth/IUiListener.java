// Plain stand-in for Tencent QQ's IUiListener (the QQ SDK is not served): only the members the app uses.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
