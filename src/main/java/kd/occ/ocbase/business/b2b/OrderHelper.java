/*
 * Builds a filter on orderchannel that keeps only the channels linked to the current user in the
 * channel-user records.
 */
package kd.occ.ocbase.business.b2b;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 订货助手
 */
public class OrderHelper {

    /**
     * 订货渠道属于当前用户所在渠道的过滤条件，每次返回新的条件
     */
    public static QFilter getOrderChannelFilter() {
        Set<Long> channelIds = new HashSet<>();
        QFilter userFilter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_channeluser", "channel.id as channelid", userFilter.toArray())) {
            channelIds.add(row.getLong("channelid"));
        }
        // A user with no channel gives an empty set, the same in-empty form that
        // F7Utils.getEveFalseFilter uses to match nothing.
        return new QFilter("orderchannel", "in", channelIds);
    }
}
