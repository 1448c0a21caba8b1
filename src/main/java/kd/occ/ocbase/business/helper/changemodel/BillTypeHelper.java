/*
 * Reads the bill-type and bill-status field keys from an entity's metadata, and returns null when
 * the entity is not a bill.
 */
package kd.occ.ocbase.business.helper.changemodel;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 单据类型助手
 */
public class BillTypeHelper {

    /**
     * 实体元数据声明的单据类型字段标识，非单据为 null
     */
    public static String getBillTypeNameByEntity(String entityId) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityId);
        // Metadata is fetched on each call. A plain entity type fails the instanceof test and
        // yields null rather than an exception.
        return type instanceof BillEntityType ? ((BillEntityType) type).getBillType() : null;
    }

    /**
     * 实体元数据声明的单据状态字段标识，非单据为 null
     */
    public static String getBillStatusNameByEntity(String entityId) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityId);
        return type instanceof BillEntityType ? ((BillEntityType) type).getBillStatus() : null;
    }
}
