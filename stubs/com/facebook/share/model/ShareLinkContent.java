/*
 * Stand-in for the Facebook SDK's link share content (a sharing service, not rebuilt).
 */
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    private final Uri mContentUrl;
    private final String mQuote;

    private ShareLinkContent(Builder builder) {
        mContentUrl = builder.mContentUrl;
        mQuote = builder.mQuote;
    }

    @Override
    public String toString() {
        return "ShareLinkContent{contentUrl=" + mContentUrl + ", quote=" + mQuote + "}";
    }

    /**
     * Keeps only the URL and quote; the SDK's builder also takes hashtag, people and place fields.
     */
    public static class Builder {
        private Uri mContentUrl;
        private String mQuote;

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            mQuote = quote;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
