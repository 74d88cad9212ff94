// Plain stand-in for Facebook share's ShareLinkContent (the served release lacks the title and description setters): only the members the app calls.
package com.facebook.share.model;

public final class ShareLinkContent extends ShareContent {
    private final String contentTitle;
    private final String contentDescription;

    private ShareLinkContent(Builder builder) {
        super(builder);
        this.contentTitle = builder.contentTitle;
        this.contentDescription = builder.contentDescription;
    }

    public static final class Builder extends ShareContent.Builder {
        private String contentTitle;
        private String contentDescription;

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }
    }
}
