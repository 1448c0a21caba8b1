// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
