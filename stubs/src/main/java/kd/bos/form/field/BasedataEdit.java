// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** 基础资料字段：点击时先通知选择前监听者，未取消则打开基础资料列表。 */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();
    private QFilter qFilter;

    public BasedataEdit(String key, IFormView view, IDataEntityProperty property) {
        super(key, view, property);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    @Override
    public void click() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(((BasedataProp) getProperty()).getBaseEntityId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (qFilter != null) {
            parameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, getProperty(), parameter);
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(event);
        }
        if (!event.isCancel()) {
            getView().showForm(parameter);
        }
    }
}
