/*
 * Hands out increasing ints from one process-wide atomic counter, so concurrent callers never
 * share a value; the first value is 1.
 */
package com.telbefen.insurence;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes that no other PendingIntent of the app uses.
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
