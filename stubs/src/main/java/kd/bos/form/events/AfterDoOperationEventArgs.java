// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final kd.bos.entity.operate.result.OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey, kd.bos.entity.operate.result.OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public kd.bos.entity.operate.result.OperationResult getOperationResult() {
        return operationResult;
    }
}
