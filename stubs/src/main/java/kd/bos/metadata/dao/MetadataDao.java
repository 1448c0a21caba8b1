// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;

public class MetadataDao {
    /** 元数据文件中的 "id"。 */
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.getDataEntityType(number).getMeta().getString("id");
    }
}
