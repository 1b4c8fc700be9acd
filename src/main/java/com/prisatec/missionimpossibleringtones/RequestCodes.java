package com.prisatec.missionimpossibleringtones;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ from each other, for PendingIntents. */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
