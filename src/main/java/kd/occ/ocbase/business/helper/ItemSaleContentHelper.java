/*
 * Looks up which goods a channel may sell in a given settlement currency and returns them as a
 * list of single-entry maps.
 */
package kd.occ.ocbase.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品可售范围助手
 */
public class ItemSaleContentHelper {

    /**
     * 渠道按结算币别可售的商品，每个商品一个 {"goodsid": 商品id}
     */
    public static List<Map<String, Long>> getItemSaleContent(long channelId, long currencyId) {
        QFilter filter = new QFilter("channel", "=", channelId).and("currency", "=", currencyId);
        List<Map<String, Long>> content = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_itemsalecontent", "goods.id as goodsid", filter.toArray())) {
            // Each row gets its own map under goodsid, so a goods item listed twice appears twice;
            // no rows gives an empty list, never null.
            Map<String, Long> item = new HashMap<>(1);
            item.put("goodsid", row.getLong("goodsid"));
            content.add(item);
        }
        return content;
    }
}
