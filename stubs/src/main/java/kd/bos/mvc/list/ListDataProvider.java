// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** 列表数据提供者：缺省只给出列表行类型的空集合。 */
public class ListDataProvider {
    private DynamicObjectType entityType;

    public void setEntityType(DynamicObjectType entityType) {
        this.entityType = entityType;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        return new DynamicObjectCollection(entityType, null);
    }
}
