// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

/** 应用缓存：按区域分开，条目到期后不再返回。 */
public class BusinessAppCache implements IBusinessAppCache {
    private static final Map<String, BusinessAppCache> REGIONS = new HashMap<>();
    private final Map<String, Object[]> entries = new HashMap<>();

    public static synchronized IBusinessAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new BusinessAppCache());
    }

    @Override
    public synchronized void put(String key, Object value, int timeout) {
        entries.put(key, new Object[] {value, System.currentTimeMillis() + timeout * 1000L});
    }

    @Override
    public synchronized <T> T get(String key, Class<T> type) {
        Object[] entry = entries.get(key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return type.isInstance(entry[0]) ? type.cast(entry[0]) : null;
    }

    @Override
    public synchronized void remove(String key) {
        entries.remove(key);
    }

    @Override
    public synchronized void clear() {
        entries.clear();
    }
}
