// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
