// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
    private final MainEntityType mainType;
    private boolean includePKField;

    public BillTreeBuildParameter(MainEntityType mainType) {
        this.mainType = mainType;
    }

    /**
     * Ignores fieldFilter and targetProperty, which the platform's parameter keeps for building
     * the field tree.
     */
    public BillTreeBuildParameter(MainEntityType mainType, Object fieldFilter, IDataEntityProperty targetProperty) {
        this.mainType = mainType;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
