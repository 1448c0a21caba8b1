// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** 属性：kind 为 text、decimal、integer、long、boolean、date、basedata、mulbasedata、entry 之一。 */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String displayName;
    private final String kind;
    private DynamicObjectType parent;
    /** 分录或多选基础资料的行类型 */
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String displayName, String kind) {
        this.name = name;
        this.displayName = displayName == null ? name : displayName;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isCollection() {
        return itemType != null;
    }

    /** 新对象的缺省值，与平台一致：文本为空串，数值为 0，布尔为 false。 */
    public Object getDefaultValue() {
        switch (kind) {
            case "text":
                return "";
            case "decimal":
                return java.math.BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
