// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    DynamicObjectType getParent();
}
