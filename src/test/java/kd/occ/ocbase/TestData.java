/*
 * Saves each record at once and returns its primary key, so later records can reference earlier
 * ones. ids reads back the keys that match a list of filters.
 */
package kd.occ.ocbase;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 测试数据：按 "字段, 值" 建对象并存入存储；值为 Object[][] 时按分录行填写。 */
public class TestData {

    public static long save(String entity, Object... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        fill(object, keyValues);
        SaveServiceHelper.save(new DynamicObject[] {object});
        return (Long) object.getPkValue();
    }

    private static void fill(DynamicObject object, Object[] keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            // An Object[][] value names an entry collection. Each inner array is its own
            // name-value list, filled into a new row. For example, {{"qty", ONE}} under
            // entryentity adds one row with qty 1.
            if (keyValues[i + 1] instanceof Object[][]) {
                for (Object[] row : (Object[][]) keyValues[i + 1]) {
                    fill(object.getDynamicObjectCollection((String) keyValues[i]).addNew(), row);
                }
            } else {
                object.set((String) keyValues[i], keyValues[i + 1]);
            }
        }
    }

    /** 用过滤条件查询实体的主键。 */
    public static List<Object> ids(String entity, List<QFilter> filters) {
        return QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0])).stream()
                .map(DynamicObject::getPkValue).collect(java.util.stream.Collectors.toList());
    }
}
