// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.permission.api.HasPermOrgResult;

/** 用户的组织权限，读自用户的 allorgperm 与 permorgs。 */
public class PermissionServiceHelper {
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        DynamicObject user = ORM.load("bos_user", userId);
        if (user == null) {
            return null;
        }
        List<Long> orgs = new ArrayList<>();
        user.getDynamicObjectCollection("permorgs").forEach(row -> orgs.add(row.getLong("fbasedataid_id")));
        return new HasPermOrgResult(user.getBoolean("allorgperm"), orgs);
    }
}
