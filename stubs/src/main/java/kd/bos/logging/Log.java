// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message, Throwable e);
}
