// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

    public static long genLongId(String tableName) {
        return SEQUENCE.incrementAndGet();
    }
}
