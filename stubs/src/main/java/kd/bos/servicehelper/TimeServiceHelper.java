// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
