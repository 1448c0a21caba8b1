// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public AbstractGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void rowClick(int row) {
        rowClickListeners.forEach(l -> l.entryRowClick(new RowClickEvent(this, row)));
    }
}
