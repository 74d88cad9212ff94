// Plain stand-in for Facebook share's MessageDialog: sharing needs the Facebook app, which is not here, so it cannot show.
package com.facebook.share.widget;

import androidx.fragment.app.Fragment;

import com.facebook.share.model.ShareContent;

public class MessageDialog {
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return false;
    }

    /**
     * Shows nothing here, while the SDK's show opens the message dialog.
     */
    public static void show(Fragment fragment, ShareContent shareContent) {
    }
}
