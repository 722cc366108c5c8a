package com.mivorio.dev911388.app1043810;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that never repeat in the process, so no PendingIntent reuses another's extras.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
