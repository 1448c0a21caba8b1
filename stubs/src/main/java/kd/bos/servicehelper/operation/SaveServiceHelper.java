// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.orm.ORM;

/** 保存：新对象与新分录行取得主键，存储中放入副本。 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            ORM.table(object.getDataEntityType().getName()).put(object.getPkValue(), object.copy(null));
        }
        return objects;
    }

    private static void assignIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            object.set("id", DB.genLongId(object.getDataEntityType().getAlias()));
        }
        for (DynamicProperty property : object.getDataEntityType().getProperties().values()) {
            if ("entry".equals(property.getKind())) {
                object.getDynamicObjectCollection(property.getName()).forEach(SaveServiceHelper::assignIds);
            }
        }
    }
}
