// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.BadgeInfo;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private final Map<String, BadgeInfo> badges = new HashMap<>();

    public Toolbar(String key, IFormView view) {
        super(key, view);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** 点击工具栏按钮。 */
    public void itemClick(String itemKey) {
        // The item key is also passed as the operation key here; on the platform, the operation
        // key is the one bound to the button and can differ.
        itemClickListeners.forEach(l -> l.itemClick(new ItemClickEvent(this, itemKey, itemKey)));
    }

    public void setBadgeInfo(String itemKey, BadgeInfo badgeInfo) {
        badges.put(itemKey, badgeInfo);
    }

    public BadgeInfo getBadgeInfo(String itemKey) {
        return badges.get(itemKey);
    }
}
