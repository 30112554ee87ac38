/*
 * Stand-in for the Facebook SDK's access token (a sign-in service, not rebuilt). Nobody signs in
 * here, so there is no current token.
 */
package com.facebook;

import java.util.Date;

public class AccessToken {
    private static AccessToken sCurrent;

    private Date mDataAccessExpirationTime = new Date(0);

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public Date getDataAccessExpirationTime() {
        return mDataAccessExpirationTime;
    }

    public boolean isDataAccessExpired() {
        return new Date().after(mDataAccessExpirationTime);
    }
}
