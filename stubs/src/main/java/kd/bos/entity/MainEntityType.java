// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private JSONObject meta = new JSONObject();

    public MainEntityType(String name) {
        super(name);
    }

    /** 元数据文件的原始内容（操作、插件、控件）。 */
    public JSONObject getMeta() {
        return meta;
    }

    public void setMeta(JSONObject meta) {
        this.meta = meta;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = getFields();
        for (EntityType entry : getEntries().values()) {
            fields.putAll(entry.getFields());
        }
        return fields;
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        entities.putAll(getEntries());
        return entities;
    }
}
