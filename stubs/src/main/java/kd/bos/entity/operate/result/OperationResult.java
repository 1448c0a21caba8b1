// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {
    private final List<ValidationErrorInfo> errors = new ArrayList<>();
    private List<Object> successPkIds = new ArrayList<>();
    private boolean success = true;
    private String message;
    private int billCount;

    public void addErrorInfo(ValidationErrorInfo error) {
        errors.add(error);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }
}
