/*
 * Stand-in for the Facebook SDK's Open Graph action (a sharing service, not rebuilt).
 */
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShareOpenGraphAction {
    private final String mActionType;
    private final Map<String, ShareOpenGraphObject> mObjects;

    private ShareOpenGraphAction(Builder builder) {
        mActionType = builder.mActionType;
        mObjects = builder.mObjects;
    }

    @Override
    public String toString() {
        return "ShareOpenGraphAction{actionType=" + mActionType + ", objects=" + mObjects + "}";
    }

    /**
     * Offers only an action type and objects; the SDK builder also takes strings, numbers,
     * booleans and photos.
     */
    public static class Builder {
        private String mActionType;
        private final Map<String, ShareOpenGraphObject> mObjects = new LinkedHashMap<String, ShareOpenGraphObject>();

        public Builder setActionType(String actionType) {
            mActionType = actionType;
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject object) {
            mObjects.put(key, object);
            return this;
        }

        public ShareOpenGraphAction build() {
            return new ShareOpenGraphAction(this);
        }
    }
}
