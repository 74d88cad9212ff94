// Plain stand-in for Tencent QQ's Tencent (the QQ SDK is not served): sharing needs the QQ app, so it answers onError.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        // Always false with the listener uncalled; the SDK's passes QQ's result to it.
        return false;
    }

    public void releaseResource() {
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(new UiError("QQ is not installed"));
    }
}
