// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.entity.cache;

public interface IBusinessAppCache {
    void put(String key, Object value, int timeout);

    <T> T get(String key, Class<T> type);

    void remove(String key);

    void clear();
}
