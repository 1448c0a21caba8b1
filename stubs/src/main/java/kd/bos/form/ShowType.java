// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.form;

public enum ShowType {
    Floating, Modal
}
