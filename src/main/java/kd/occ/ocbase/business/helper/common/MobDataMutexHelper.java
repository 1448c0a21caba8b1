/*
 * Writes and removes the records that mark a data row as locked from the mobile client, stamped
 * with the current user and time.
 */
package kd.occ.ocbase.business.helper.common;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 移动端数据锁记录助手
 */
public class MobDataMutexHelper {
    private static final String ENTITY_MOBDATAMUTEX = "ocbase_mobdatamutex";

    /**
     * 记录移动端锁：实体、数据id、当前用户与时间，返回记录id
     */
    public static long saveMobDataMutex(String entityId, long objectId) {
        DynamicObject mutex = BusinessDataServiceHelper.newDynamicObject(ENTITY_MOBDATAMUTEX);
        mutex.set("entity", entityId);
        mutex.set("objectid", objectId);
        mutex.set("user_id", RequestContext.get().getCurrUserId());
        mutex.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {mutex});
        // The id is read after saving, once the store has assigned it; callers keep it to pass to
        // deleteMobDataMutex later.
        return (Long) mutex.getPkValue();
    }

    /**
     * 删除移动端锁记录
     */
    public static void deleteMobDataMutex(long id) {
        // Deletes by primary key only, so the entity and object id stored in the record play no
        // part.
        DeleteServiceHelper.delete(ENTITY_MOBDATAMUTEX, new QFilter("id", "=", id).toArray());
    }
}
