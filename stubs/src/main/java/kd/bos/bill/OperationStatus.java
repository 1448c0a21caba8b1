// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
