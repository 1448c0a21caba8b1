// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.entity.validate;

public class ValidationErrorInfo {
    private final String message;

    public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex, String title,
            String validatorKey, String message, ErrorLevel level) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
