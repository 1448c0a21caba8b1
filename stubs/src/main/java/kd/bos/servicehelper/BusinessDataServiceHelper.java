// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return ORM.load(entityName, pk);
    }

    /** 按过滤条件读出对象，只带选择列表中的属性，以主键为键。 */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Set<String> props = new HashSet<>();
        Arrays.stream(selectProperties.split(",")).forEach(p -> props.add(p.trim()));
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id", filters)) {
            DynamicObject object = ORM.table(entityName).get(row.getPkValue()).copy(props);
            result.put(object.getPkValue(), object);
        }
        return result;
    }

    /** 读出基础资料引用。 */
    public static void loadRefence(Object[] objects, DynamicObjectType type) {
        // The loop only reads each single-valued basedata property and keeps nothing, so the
        // objects come back unchanged, while the platform's loadRefence fills in the referenced
        // basedata objects.
        for (Object object : objects) {
            for (DynamicProperty property : type.getProperties().values()) {
                if (property instanceof BasedataProp && !property.isCollection()) {
                    ((DynamicObject) object).get(property.getName());
                }
            }
        }
    }
}
