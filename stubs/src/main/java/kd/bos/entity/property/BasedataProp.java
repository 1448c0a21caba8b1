// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** 基础资料属性：值为按主键引用的基础资料对象。 */
public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String displayName, String kind, String baseEntityId) {
        super(name, displayName, kind);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
