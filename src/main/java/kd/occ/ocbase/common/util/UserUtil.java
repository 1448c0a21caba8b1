/*
 * Loads the current request user's bos_user record by the user id held in the request context.
 */
package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 用户工具
 */
public class UserUtil {

    /**
     * 当前用户的 bos_user 记录，没有时为 null
     */
    public static DynamicObject getUserInfo() {
        return BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
    }
}
