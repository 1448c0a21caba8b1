// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * 元数据：从类路径 metadata/&lt;number&gt;.json 读取实体与表单。
 * 字段写作 "key": "类型" 或 {"type": ..., "entity": 基础资料, "name": 显示名}；
 * 分录写在 "entries" 下，结构同单据头。
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String number) {
        return CACHE.computeIfAbsent(number, EntityMetadataCache::read);
    }

    public static Map<String, Object> getDataEntityOperate(String number, String opKey) {
        JSONObject operations = getDataEntityType(number).getMeta().getJSONObject("operations");
        return operations == null ? null : operations.getJSONObject(opKey);
    }

    private static MainEntityType read(String number) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for " + number);
            }
            JSONObject meta = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            MainEntityType type = "bill".equals(meta.getString("type")) ? new BillEntityType(number) : new MainEntityType(number);
            type.setMeta(meta);
            fill(type, meta, "text".equals(meta.getString("pk")) ? "text" : "long");
            return type;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 按 JSON 为实体加上主键、字段与分录。 */
    public static void fill(EntityType type, JSONObject meta, String pkKind) {
        type.setDisplayName(meta.getString("name") == null ? type.getName() : meta.getString("name"));
        type.setAlias(meta.getString("alias"));
        type.addProperty(new DynamicProperty("id", "id", pkKind));
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                Object spec = fields.get(key);
                JSONObject field = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
                String kind = spec instanceof String ? (String) spec : field.getString("type");
                String name = field.getString("name");
                if ("basedata".equals(kind)) {
                    type.addProperty(new BasedataProp(key, name, kind, field.getString("entity")));
                } else if ("mulbasedata".equals(kind)) {
                    BasedataProp property = new BasedataProp(key, name, kind, field.getString("entity"));
                    EntityType item = new EntityType(key);
                    item.addProperty(new DynamicProperty("id", "id", "long"));
                    item.addProperty(new BasedataProp("fbasedataid", name, "basedata", field.getString("entity")));
                    property.setItemType(item);
                    type.addProperty(property);
                } else {
                    type.addProperty(new DynamicProperty(key, name, kind));
                }
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntryType entry = new EntryType(key);
                entry.addProperty(new DynamicProperty("seq", "seq", "integer"));
                fill(entry, entries.getJSONObject(key), "long");
                DynamicProperty property = new DynamicProperty(key, entry.getDisplayName(), "entry");
                property.setItemType(entry);
                type.addProperty(property);
            }
        }
    }
}
