// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
