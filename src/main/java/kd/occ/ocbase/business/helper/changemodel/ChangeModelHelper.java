/*
 * Reads field keys and entries from bill metadata, and turns a change model's entry grid into a
 * map from each entry to its change-type and source-id field names. It also names and clears the
 * cache region used for change models.
 */
package kd.occ.ocbase.business.helper.changemodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.BusinessAppCache;

/**
 * 变更模型助手
 */
public class ChangeModelHelper {
    /**
     * 变更模型的缓存区域
     */
    public static final String CACHE_REGION = "ocbase_changemodel";

    /**
     * 单据头字段标识
     */
    public static String[] getProperty(MainEntityType billEntity) {
        return billEntity.getFields().keySet().toArray(new String[0]);
    }

    /**
     * 单据的分录
     */
    public static List<EntityType> getChildEntities(MainEntityType billEntity) {
        // The list is a new one, so adding to it or removing from it leaves the metadata's entry
        // map as it was.
        return new ArrayList<>(billEntity.getEntries().values());
    }

    /**
     * 分录的字段标识
     */
    public static String[] getProperty4Entry(MainEntityType billEntity, String entryKey) {
        // An entry key the bill does not have makes get return null, and the call then fails with
        // a NullPointerException.
        return billEntity.getEntries().get(entryKey).getFields().keySet().toArray(new String[0]);
    }

    /**
     * 变更模型登记的变更单分录：分录标识 -> {"changetype": 变更类型字段, "srcid": 源分录id字段}
     */
    public static Map<String, Map<String, String>> getXBillEntryAndOp(DynamicObject changeModel) {
        Map<String, Map<String, String>> entryAndOp = new LinkedHashMap<>();
        for (DynamicObject row : changeModel.getDynamicObjectCollection("xbillentryentity")) {
            Map<String, String> op = new LinkedHashMap<>(2);
            op.put("changetype", row.getString("changetypefield"));
            op.put("srcid", row.getString("srcidfield"));
            // The linked map keeps grid order. If two rows name the same entry, the later row's
            // fields replace the earlier ones, but the key keeps its first position.
            entryAndOp.put(row.getString("xbillentry"), op);
        }
        return entryAndOp;
    }

    /**
     * 清除变更模型缓存
     */
    public static void clearChangeModelCache() {
        // Clears the whole region rather than single entries.
        BusinessAppCache.get(CACHE_REGION).clear();
    }
}
