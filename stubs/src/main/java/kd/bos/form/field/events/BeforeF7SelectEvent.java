// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7SelectEvent extends EventObject {
    private boolean cancel;
    private final kd.bos.dataentity.metadata.IDataEntityProperty property;
    private final kd.bos.list.ListShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, kd.bos.dataentity.metadata.IDataEntityProperty property, kd.bos.list.ListShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return property;
    }

    public kd.bos.list.ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
