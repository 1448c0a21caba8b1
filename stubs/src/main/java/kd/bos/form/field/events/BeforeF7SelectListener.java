// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.form.field.events;


public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
