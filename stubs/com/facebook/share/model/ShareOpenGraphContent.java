/*
 * Stand-in for the Facebook SDK's Open Graph share content (a sharing service, not rebuilt).
 */
package com.facebook.share.model;

public class ShareOpenGraphContent {
    private final String mPreviewPropertyName;
    private final ShareOpenGraphAction mAction;

    private ShareOpenGraphContent(Builder builder) {
        mPreviewPropertyName = builder.mPreviewPropertyName;
        mAction = builder.mAction;
    }

    @Override
    public String toString() {
        return "ShareOpenGraphContent{previewPropertyName=" + mPreviewPropertyName + ", action=" + mAction + "}";
    }

    /**
     * Keeps only the preview property name and action; the SDK's builder also takes content URL,
     * hashtag and people fields.
     */
    public static class Builder {
        private String mPreviewPropertyName;
        private ShareOpenGraphAction mAction;

        public Builder setPreviewPropertyName(String previewPropertyName) {
            mPreviewPropertyName = previewPropertyName;
            return this;
        }

        public Builder setAction(ShareOpenGraphAction action) {
            mAction = action;
            return this;
        }

        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(this);
        }
    }
}
