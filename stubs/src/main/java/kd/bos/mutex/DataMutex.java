// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.mutex;

import java.io.Closeable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

/** 数据互斥锁：按实体、数据与互斥组保存持有者（用户、会话、客户端）。 */
public class DataMutex implements Closeable {
    private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(Object objectId, Object groupId, Object entityKey) {
        return entityKey + "|" + objectId + "|" + groupId;
    }

    public Map<String, String> getLockInfo(String objectId, String groupId, String entityKey) {
        synchronized (LOCKS) {
            Map<String, String> info = LOCKS.get(key(objectId, groupId, entityKey));
            return info == null ? new HashMap<>() : new HashMap<>(info);
        }
    }

    /** 逐项申请锁：空闲或本会话已持有时取得，被其他会话持有时为 false。 */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> items) {
        RequestContext context = RequestContext.get();
        Map<String, Boolean> result = new LinkedHashMap<>();
        synchronized (LOCKS) {
            for (Map<String, Object> item : items) {
                String key = key(item.get("dataObjId"), item.get("groupId"), item.get("entityKey"));
                Map<String, String> holder = LOCKS.get(key);
                boolean mine = holder == null || context.getGlobalSessionId().equals(holder.get("GLOBALSESSION"));
                if (holder == null) {
                    holder = new HashMap<>();
                    holder.put("userid", String.valueOf(context.getCurrUserId()));
                    holder.put("GLOBALSESSION", context.getGlobalSessionId());
                    holder.put("client", context.getClient());
                    LOCKS.put(key, holder);
                }
                result.put(String.valueOf(item.get("dataObjId")), mine);
            }
        }
        return result;
    }

    /** 释放本会话持有的锁。 */
    public Map<String, Boolean> batchRelease(List<Map<String, Object>> items) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        synchronized (LOCKS) {
            for (Map<String, Object> item : items) {
                String key = key(item.get("dataObjId"), item.get("groupId"), item.get("entityKey"));
                Map<String, String> holder = LOCKS.get(key);
                boolean mine = holder != null && RequestContext.get().getGlobalSessionId().equals(holder.get("GLOBALSESSION"));
                if (mine) {
                    LOCKS.remove(key);
                }
                result.put(String.valueOf(item.get("dataObjId")), mine);
            }
        }
        return result;
    }

    @Override
    public void close() throws java.io.IOException {
    }
}
