// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.Plugin;

/** 表单与列表的插件，读自元数据的 "plugins" 与 "listPlugins"（类名）。 */
public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return config(formId, "plugins");
    }

    public static FormConfig getListFormConfig(String formId) {
        return config(formId, "listPlugins");
    }

    private static FormConfig config(String formId, String key) {
        List<Plugin> plugins = new ArrayList<>();
        JSONArray names = EntityMetadataCache.getDataEntityType(formId).getMeta().getJSONArray(key);
        for (int i = 0; names != null && i < names.size(); i++) {
            Plugin plugin = new Plugin();
            plugin.setClassName(names.getString(i));
            plugins.add(plugin);
        }
        return new FormConfig(plugins);
    }
}
