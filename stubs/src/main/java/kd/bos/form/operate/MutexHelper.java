// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.form.operate;

public class MutexHelper {
    /** 修改类操作同属网控组 default_netctrl。 */
    public static String getMutexGroupId(String entityKey, String operationKey) {
        return "default_netctrl";
    }
}
