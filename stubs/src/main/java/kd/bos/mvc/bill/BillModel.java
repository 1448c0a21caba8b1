// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.mvc.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;

/** 表单数据模型：单据头与分录的取值、赋值（值变化时通知监听者）、分录行与当前行、数据变化标记。 */
public class BillModel implements IBillModel {
    private final MainEntityType type;
    private DynamicObject data;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();

    public BillModel(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // This stub ignores includeEntry and always returns the whole bill with its entry rows,
        // while the platform uses the flag to decide whether entry data is included.
        return data;
    }

    public Object getPKValue() {
        return data.getPkValue();
    }

    public void setPKValue(Object pk) {
        data.set("id", pk);
    }

    /** 读出存储中的单据，替换当前数据。 */
    public void load(Object pk) {
        DynamicObject stored = ORM.load(type.getName(), pk);
        if (stored != null) {
            data = stored;
            currentRows.clear();
            dataChanged = false;
        }
    }

    @Override
    public boolean isFromImport() {
        // This stub always answers false, while the platform reports true when the model's data
        // came from an import.
        return false;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /** 字段所在的分录，单据头字段为 null。 */
    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (EntityType entry : type.getEntries().values()) {
            if (entry.getProperty(key) != null) {
                return entry.getName();
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no field " + key);
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? data : getEntryRowEntity(entry, row);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        return owner(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        DynamicProperty property = owner.getDataEntityType().getProperty(key);
        Object old = owner.get(key);
        Object newValue = value;
        if (property instanceof BasedataProp && property.isCollection()) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value
                    : value == null ? new ArrayList<>() : Arrays.asList((Object[]) value);
            DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType(), owner);
            for (Object item : items) {
                rows.addNew().set("fbasedataid", basedata((BasedataProp) property, item));
            }
            newValue = rows;
        } else if (property instanceof BasedataProp) {
            newValue = basedata((BasedataProp) property, value);
        } else if ("decimal".equals(property.getKind()) && value != null && !(value instanceof BigDecimal)) {
            newValue = new BigDecimal(value.toString());
        }
        owner.set(key, newValue);
        if (!same(old, owner.get(key))) {
            dataChanged = true;
            PropertyChangedArgs args = new PropertyChangedArgs(property,
                    new ChangeData[] {new ChangeData(row, old, owner.get(key), owner)});
            new ArrayList<>(listeners).forEach(l -> l.propertyChanged(args));
        }
    }

    private static Object basedata(BasedataProp property, Object value) {
        if (value == null || value instanceof DynamicObject || "".equals(value) || Long.valueOf(0L).equals(value)) {
            return value == null || "".equals(value) || Long.valueOf(0L).equals(value) ? null : value;
        }
        return ORM.load(property.getBaseEntityId(), value);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return !(a instanceof Collection) && Objects.equals(a, b);
    }

    @Override
    public void setItemValueByID(String key, Object pk) {
        setValue(key, pk);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        getEntryEntity(entryKey).add(row);
        dataChanged = true;
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }
}
