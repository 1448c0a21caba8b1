// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 查询：选择列表支持经基础资料与分录的点路径和 "as" 别名；选了分录字段时每个分录行一条结果。
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<Map<String, Object>> rows = rows(entityName, selectFields, filters, orderBys);
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String alias : aliases(selectFields).values()) {
            type.addProperty(new DynamicProperty(alias, alias, "object"));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : rows) {
            DynamicObject object = new DynamicObject(type);
            row.forEach(object::set);
            result.add(object);
        }
        return result;
    }

    public static boolean exists(String entityName, Object pk) {
        return ORM.load(entityName, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        Map<String, String> aliases = aliases(selectFields);
        // Every column is typed as ObjectType here, while the platform's DataSet carries each
        // field's real data type.
        Field[] fields = aliases.values().stream().map(a -> new Field(a, DataType.ObjectType)).toArray(Field[]::new);
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        for (Map<String, Object> row : rows(entityName, selectFields, filters, orderBys)) {
            builder.append(row.values().toArray());
        }
        return builder.build();
    }

    /** 路径 -&gt; 别名，按选择列表的顺序。 */
    private static Map<String, String> aliases(String selectFields) {
        Map<String, String> aliases = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+(?i)as\\s+");
            aliases.put(parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim());
        }
        return aliases;
    }

    private static List<Map<String, Object>> rows(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, String> aliases = aliases(selectFields);
        String entry = null;
        for (String path : aliases.keySet()) {
            String first = path.split("\\.")[0];
            if (entry == null && type.getEntries().containsKey(first)) {
                entry = first;
            }
        }
        List<Object[]> contexts = new ArrayList<>();
        for (DynamicObject bill : ORM.loadAll(entityName)) {
            List<DynamicObject> entryRows = entry == null ? Collections.emptyList() : entryRows(bill, entry);
            for (DynamicObject row : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                Object[] context = {bill, entry, row};
                boolean pass = true;
                for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                    pass = pass && (filter == null || filter.test(path -> resolve(context, path)));
                }
                if (pass) {
                    contexts.add(context);
                }
            }
        }
        // The whole orderBys string is used as one field path in ascending order, so a list of
        // fields or an asc/desc suffix is not understood here as it is by the platform, which
        // passes the order clause to the database.
        if (orderBys != null && !orderBys.isEmpty()) {
            contexts.sort(Comparator.comparing(c -> first(resolve(c, orderBys.trim())),
                    Comparator.nullsFirst(QFilter::compare)));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object[] context : contexts) {
            Map<String, Object> row = new LinkedHashMap<>();
            aliases.forEach((path, alias) -> row.put(alias, first(resolve(context, path))));
            rows.add(row);
        }
        return rows;
    }

    private static List<DynamicObject> entryRows(DynamicObject bill, String entry) {
        if (bill.containsProperty(entry)) {
            return bill.getDynamicObjectCollection(entry);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicProperty property : bill.getDataEntityType().getProperties().values()) {
            if ("entry".equals(property.getKind())) {
                for (DynamicObject parentRow : bill.getDynamicObjectCollection(property.getName())) {
                    rows.addAll(entryRows(parentRow, entry));
                }
            }
        }
        return rows;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** 路径的全部取值：基础资料取其主键，分录与多选基础资料逐行展开。 */
    private static List<Object> resolve(Object[] context, String path) {
        String[] segments = path.split("\\.");
        List<Object> current = new ArrayList<>();
        int start = 0;
        if (segments[0].equals(context[1])) {
            current.add(context[2]);
            start = 1;
        } else {
            current.add(context[0]);
        }
        for (int i = start; i < segments.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object value : current) {
                if (value instanceof DynamicObject) {
                    DynamicObject object = (DynamicObject) value;
                    Object child = object.containsProperty(segments[i]) ? object.get(segments[i]) : entryRows(object, segments[i]);
                    if (child instanceof Collection) {
                        next.addAll((Collection<?>) child);
                    } else {
                        next.add(child);
                    }
                }
            }
            current = next;
        }
        current.replaceAll(v -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        return current;
    }
}
