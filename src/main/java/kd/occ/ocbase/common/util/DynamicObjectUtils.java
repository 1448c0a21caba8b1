/*
 * Null-tolerant accessors for primary keys, base-data and collection properties, plus a check of
 * whether an object is stored yet.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 动态实体工具，空值安全
 */
public class DynamicObjectUtils {

    /**
     * 尚未保存的对象为新建
     */
    public static boolean isNewCreate(DynamicObject obj) {
        long pk = getPkValue(obj);
        // A zero key short-circuits, so a null object counts as new without its type being
        // touched. Otherwise the store is asked whether that key exists.
        return pk == 0L || !QueryServiceHelper.exists(obj.getDataEntityType().getName(), pk);
    }

    /**
     * 对象的主键，对象为空时为 0
     */
    public static long getPkValue(DynamicObject obj) {
        if (obj == null || obj.getPkValue() == null) {
            return 0L;
        }
        // The key is read through its text, so a non-numeric key throws NumberFormatException.
        return Long.parseLong(obj.getPkValue().toString());
    }

    /**
     * 基础资料属性的主键，为空时为 0
     */
    public static long getPkValue(DynamicObject obj, String key) {
        return getPkValue(getDynamicObject(obj, key));
    }

    public static DynamicObject getDynamicObject(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDynamicObject(key);
    }

    /**
     * 集合属性，为空时为空集合
     */
    public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject obj, String key) {
        DynamicObjectCollection collection = obj == null ? null : obj.getDynamicObjectCollection(key);
        // The substitute collection is new and has no type or parent, so rows added to it are not
        // attached to obj.
        return collection == null ? new DynamicObjectCollection(null, null) : collection;
    }
}
