// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 其他应用的微服务，按存储计算：已启用库存的组织（bos_org.invstarted）、组织下设置的仓库（bd_warehouse.org）、
 * 即时库存余额（im_inv_realbalance）。
 */
public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        // Only these three service methods are answered, from the in-memory tables, and any other
        // name throws, while the platform forwards the call to the named remote service.
        switch (serviceName + "." + methodName) {
            case "IStorageOrgService.getStartedInvOrgIDs":
                return QueryServiceHelper.query("bos_org", "id", new QFilter("invstarted", "=", true).toArray())
                        .stream().map(o -> o.getLong("id")).toArray(Long[]::new);
            case "IWareHouseService.getAllSetupWarehouseIDs":
                List<Long> warehouses = new ArrayList<>();
                QueryServiceHelper.query("bd_warehouse", "id", new QFilter("org", "in", params[0]).toArray())
                        .forEach(o -> warehouses.add(o.getLong("id")));
                return warehouses;
            case "InvAccQueryService.invAccQueryExtForInner":
                Map<String, Map<String, Object>> data = (Map<String, Map<String, Object>>) ((Map<String, Object>) params[0]).get("data");
                List<QFilter> filters = new ArrayList<>();
                data.forEach((field, ids) -> filters.add(new QFilter(field, "in", (Collection<?>) ids.get("id"))));
                String fields = "org,warehouse,material,auxpty,invtype,unit,keepertype,keeper,ownertype,owner,qty,avbbqty,reserveqty";
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject balance : QueryServiceHelper.query("im_inv_realbalance", fields, filters.toArray(new QFilter[0]))) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String field : fields.split(",")) {
                        row.put(field, balance.get(field));
                    }
                    rows.add(row);
                }
                return rows;
            default:
                throw new IllegalArgumentException("no service " + serviceName + "." + methodName);
        }
    }
}
