/*
 * Receives the request id on success, or an empty id and an error.
 */
package com.ea.scrabble.facebook;

public interface ScrabbleFacebookCallback {
    public void callback(String requestId, String error);
}
