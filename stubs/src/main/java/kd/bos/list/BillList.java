// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;

/** 列表控件：刷新时向监听者要数据提供者，取出并保留列表行。 */
public class BillList extends AbstractGrid {
    private final DynamicObjectType rowType;
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<BeforeBindDataListener> bindListeners = new ArrayList<>();
    private DynamicObjectCollection rows;

    public BillList(String key, IFormView view, DynamicObjectType rowType) {
        super(key, view);
        this.rowType = rowType;
        this.rows = new DynamicObjectCollection(rowType, null);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        if (!providerListeners.contains(listener)) {
            providerListeners.add(listener);
        }
    }

    public void addBeforeBindDataListener(BeforeBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void refresh() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        providerListeners.forEach(l -> l.createListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityType(rowType);
        bindListeners.forEach(l -> l.beforeBindData(new BeforeBindDataEvent(this)));
        rows = provider.getData(0, Integer.MAX_VALUE);
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }
}
