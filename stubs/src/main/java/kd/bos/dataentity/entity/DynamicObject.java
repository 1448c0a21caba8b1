// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;

/**
 * 动态实体。基础资料值按主键保存在 "字段_id" 中，读取时从存储中找到对象。
 */
public class DynamicObject {
    private static final String ID_SUFFIX = "_id";
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this(type, true);
    }

    DynamicObject(DynamicObjectType type, boolean withDefaults) {
        this.type = type;
        for (DynamicProperty property : type.getProperties().values()) {
            if (property.isCollection()) {
                values.put(property.getName(), new DynamicObjectCollection(property.getItemType(), this));
            } else if (withDefaults && property.getDefaultValue() != null) {
                values.put(property.getName(), property.getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public boolean isInitialized() {
        return true;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property instanceof BasedataProp && !property.isCollection()) {
            Object ref = values.get(name);
            Object pk = values.get(name + ID_SUFFIX);
            if (ref == null && pk != null && !"".equals(pk) && !Long.valueOf(0L).equals(pk)) {
                ref = ORM.load(((BasedataProp) property).getBaseEntityId(), pk);
                values.put(name, ref);
            }
            return ref;
        }
        if (property == null && name.endsWith(ID_SUFFIX) && basedata(name) != null) {
            Object ref = values.get(basedata(name).getName());
            return ref != null ? ((DynamicObject) ref).getPkValue() : values.get(name);
        }
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property instanceof BasedataProp && !property.isCollection()) {
            values.put(name, value instanceof DynamicObject ? value : null);
            values.put(name + ID_SUFFIX, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            return;
        }
        if (property == null && name.endsWith(ID_SUFFIX) && basedata(name) != null) {
            values.remove(basedata(name).getName());
            values.put(name, value);
            return;
        }
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        if (property.isCollection()) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
            rows.clear();
            rows.addAll((java.util.Collection<DynamicObject>) value);
            return;
        }
        values.put(name, value);
    }

    private DynamicProperty basedata(String name) {
        DynamicProperty property = type.getProperty(name.substring(0, name.length() - ID_SUFFIX.length()));
        return property instanceof BasedataProp ? property : null;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(value) || "true".equals(value);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** 复制对象：基础资料只留主键，分录逐行复制；props 非空时只复制其中的属性。 */
    public DynamicObject copy(java.util.Set<String> props) {
        DynamicObject copy = new DynamicObject(type, false);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            String propName = key.endsWith(ID_SUFFIX) && basedata(key) != null ? basedata(key).getName() : key;
            if (props != null && !props.contains(propName) && !"id".equals(key)) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.values.get(key);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy(null));
                }
            } else if (!(value instanceof DynamicObject)) {
                copy.values.put(key, value);
            }
        }
        return copy;
    }
}
