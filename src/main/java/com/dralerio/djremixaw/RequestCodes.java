package com.dralerio.djremixaw;

/**
 * Request codes for PendingIntents, a new one on each call, so that no two intents share one.
 */
public final class RequestCodes {
    private static int lastCode;

    private RequestCodes() {
    }

    public static synchronized int next() {
        return ++RequestCodes.lastCode;
    }
}
