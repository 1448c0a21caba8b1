/*
 * Checks the order-quantity message built from a per-row rule with a minimum of 10 and a pack size
 * of 4.
 */
package kd.occ.ocbase.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OcbaseFormMobBusinessPluginTest {

    /** 移动端订货插件：每行起订量 10、包装量 4。 */
    static class OrderPlugin extends OcbaseFormMobBusinessPlugin {
        @Override
        protected Map<String, BigDecimal> getOrderQuantity(int index) {
            Map<String, BigDecimal> rule = new HashMap<>();
            rule.put("minqty", new BigDecimal("10"));
            rule.put("qty", new BigDecimal("4.00"));
            return rule;
        }
    }

    @Test
    void orderQuantityRules() {
        OrderPlugin plugin = new OrderPlugin();
        // Row index 1 is shown as row 2, and pack size 4.00 prints as 4. A quantity of 3 yields
        // the suggestion 12, the first multiple of 4 above 10. With the extra false argument the
        // minimum check drops out, and 11 rounds down to 8.
        assertEquals("第2行商品批准数量需大于10(箱)。且为4(箱)的倍数。当前购买数量建议为12&12",
                plugin.getOrderQuantityMsg(1, "箱", new BigDecimal("3")));
        assertEquals("第1行商品批准数量需为4的倍数。当前购买数量建议为8&8",
                plugin.getOrderQuantityMsg(0, "", new BigDecimal("11"), false));
        assertEquals("", plugin.getOrderQuantityMsg(0, "箱", new BigDecimal("12")));
        // A quantity that meets both rules, or a plugin with no rule, yields an empty message.
        assertEquals("", new OcbaseFormMobBusinessPlugin().getOrderQuantityMsg(0, "箱", BigDecimal.ONE));
    }
}
