// Plain stand-in for Facebook share's ShareContent (the served release lacks what the app calls): only the members the app calls.
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {
    private final Uri contentUrl;

    protected ShareContent(Builder builder) {
        this.contentUrl = builder.contentUrl;
    }

    public abstract static class Builder {
        private Uri contentUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }
    }
}
