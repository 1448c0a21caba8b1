// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final Map<Integer, Map<String, Object>> customProperties = new HashMap<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void hyperLinkClick(String fieldName, int row) {
        hyperLinkListeners.forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row)));
    }

    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
        customProperties.computeIfAbsent(row, r -> new HashMap<>()).putAll(properties);
    }

    public Map<String, Object> getCustomProperties(int row) {
        return customProperties.get(row);
    }
}
