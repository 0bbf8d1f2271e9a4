/*
 * Counts up atomically from 1, so concurrent callers get distinct ids; the count restarts with
 * each process.
 */
package com.briritra.sanfara;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no other PendingIntent of the app shares. */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
