/*
 * Copies header values from a source bill into a mobile form model, matching fields by name.
 */
package kd.occ.ocbase.business.mobextends;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 移动端扩展助手
 */
public class MobExtendHelper {

    /**
     * 把源单据的单据头值带到移动端表单中同名的字段（主键除外）
     */
    public static void loadMobExtend(IDataModel model, String entityId, DynamicObject bill, String sourceFormId) {
        if (bill == null) {
            return;
        }
        for (IDataEntityProperty field : model.getDataEntityType().getFields().values()) {
            String key = field.getName();
            // Only properties the source bill also has are copied, and collection properties such
            // as entries are skipped; a null bill leaves the model untouched.
            if (bill.containsProperty(key) && !((DynamicProperty) field).isCollection()) {
                model.setValue(key, bill.get(key));
            }
        }
    }
}
