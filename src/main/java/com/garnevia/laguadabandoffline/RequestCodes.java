package com.garnevia.laguadabandoffline;

final class RequestCodes {
    private static int lastCode;

    private RequestCodes() {
    }

    /**
     * A request code that no PendingIntent of this process has used yet.
     */
    static synchronized int next() {
        return ++lastCode;
    }
}
