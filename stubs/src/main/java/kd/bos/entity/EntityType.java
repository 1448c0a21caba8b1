// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** 本实体的字段（不含主键、序号与分录），每次返回新的集合。 */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty property : properties.values()) {
            if (!"id".equals(property.getName()) && !"seq".equals(property.getName())
                    && !"entry".equals(property.getKind())) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** 本实体下的分录类型（递归）。 */
    public Map<String, EntityType> getEntries() {
        Map<String, EntityType> entries = new LinkedHashMap<>();
        for (DynamicProperty property : properties.values()) {
            if ("entry".equals(property.getKind())) {
                EntityType entry = (EntityType) property.getItemType();
                entries.put(entry.getName(), entry);
                entries.putAll(entry.getEntries());
            }
        }
        return entries;
    }

    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = getProperty(name);
        if (property == null) {
            for (EntityType entry : getEntries().values()) {
                if (entry.getProperty(name) != null) {
                    return entry.getProperty(name);
                }
            }
        }
        return property;
    }

    @Override
    public String toString() {
        return getName();
    }
}
