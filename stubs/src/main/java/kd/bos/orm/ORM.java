// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 存储：每个实体一个内存表，按主键存对象的副本。 */
public class ORM {
    /**
     * A single static map holds every entity's rows in process memory and is shared by all
     * callers, unlike the platform's database-backed ORM.
     */
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, "id", filters).size();
    }

    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return count(algoKey, entityName, filters);
    }

    public static synchronized Map<Object, DynamicObject> table(String entityName) {
        return STORE.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    /** 按主键读出存储对象的新副本，找不到时为 null。 */
    public static DynamicObject load(String entityName, Object pk) {
        for (Map.Entry<Object, DynamicObject> entry : table(entityName).entrySet()) {
            if (QFilter.same(entry.getKey(), pk)) {
                return entry.getValue().copy(null);
            }
        }
        return null;
    }

    public static List<DynamicObject> loadAll(String entityName) {
        List<DynamicObject> all = new ArrayList<>();
        for (DynamicObject stored : table(entityName).values()) {
            all.add(stored.copy(null));
        }
        return all;
    }
}
