/*
 * Stand-in for the Facebook SDK's Open Graph object (a sharing service, not rebuilt).
 */
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShareOpenGraphObject {
    private final Map<String, String> mProperties;

    private ShareOpenGraphObject(Builder builder) {
        mProperties = builder.mProperties;
    }

    @Override
    public String toString() {
        return "ShareOpenGraphObject" + mProperties;
    }

    /**
     * Only strings here; the SDK builder also takes numbers, booleans and photos.
     */
    public static class Builder {
        private final Map<String, String> mProperties = new LinkedHashMap<String, String>();

        public Builder putString(String key, String value) {
            mProperties.put(key, value);
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(this);
        }
    }
}
