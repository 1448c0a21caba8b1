/*
 * Opens the sale-order available-inventory query form with a channel, a currency, and optional
 * item and stock-org parameters. It checks the rows the list shows and the filters the pickers
 * build. Setup saves one inventory-started org and one that is not started, a warehouse with a
 * resource stock for over-sale policies, and two items, each tied to its own material. Balances
 * are saved per material, and over-sale policies add expected-arrival rows that share out the
 * stock. Pickers are checked by running their QFilters through the TestData ids helper.
 */
package kd.occ.ocbase.formplugin.inventory;

import static kd.occ.ocbase.TestData.ids;
import static kd.occ.ocbase.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;

class SaleOrderAvaliableInvQueryPluginTest {
    /**
     * Milliseconds in a day, used to place policy dates relative to now.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private long org;
    private long otherOrg;
    private long currency;
    private long channel;
    private long unit;
    private long invType;
    private long warehouse;
    private long stock;
    private long water;
    private long juice;

    @BeforeEach
    void setUp() {
        org = save("bos_org", "name", "库存组织", "fisinventory", true, "invstarted", true);
        otherOrg = save("bos_org", "name", "未启用组织", "fisinventory", true, "invstarted", false);
        currency = save("bd_currency", "name", "人民币");
        channel = save("ocdbd_channel", "name", "门店", "saleorg", org);
        unit = save("bd_measureunits", "name", "件");
        invType = save("bd_invtype", "name", "普通");
        warehouse = save("bd_warehouse", "name", "一号仓", "org", org);
        stock = save("ococic_resourcestock", "stockorg", org, "stock", warehouse);
        water = save("ocdbd_iteminfo", "name", "矿泉水", "material", save("bd_material", "name", "水"));
        juice = save("ocdbd_iteminfo", "name", "果汁", "material", save("bd_material", "name", "汁"));
    }

    private long material(long item) {
        return kd.bos.orm.ORM.load("ocdbd_iteminfo", item).getLong("material");
    }

    /**
     * Saves a real-time balance for the item's material in the one warehouse, owned and kept by
     * org. qty and avbbqty are passed as strings to keep exact BigDecimal values.
     */
    private void balance(long item, String qty, String avbQty) {
        save("im_inv_realbalance", "org", org, "warehouse", warehouse, "material", material(item), "invtype", invType,
                "unit", unit, "keepertype", "bos_org", "keeper", org, "ownertype", "bos_org", "owner", org,
                "qty", new BigDecimal(qty), "avbbqty", new BigDecimal(avbQty), "reserveqty", BigDecimal.ZERO);
    }

    /**
     * Saves an audited, enabled over-sale policy on the resource stock with one row: arrival is
     * arrivalDays from now, and the window runs from a day ago to endDays from now. With no shops,
     * the scope is "0" and there are no shop rows; otherwise it is "1" with one row per shop. A
     * negative endDays puts the window's end in the past.
     */
    private void policy(long item, int arrivalDays, String canOverSale, int endDays, Object... shops) {
        Date now = new Date();
        Object[][] shopRows = Arrays.stream(shops).map(s -> new Object[] {"shopid", s}).toArray(Object[][]::new);
        save("ococic_oversalepolicy", "status", "C", "enable", "1", "shopscope", shops.length == 0 ? "0" : "1",
                "oversaletype", "1", "resoustockid", stock, "shopscopeentity", shopRows,
                "policyentity", new Object[][] {{"material", material(item), "unit", unit, "invtype", invType,
                        "exparrdate", new Date(now.getTime() + arrivalDays * DAY), "canoversaleqty", new BigDecimal(canOverSale),
                        "iscontrol", true, "rowenable", "1", "begindt", new Date(now.getTime() - DAY),
                        "enddt", new Date(now.getTime() + endDays * DAY)}});
    }

    /**
     * itemIdSet is passed as a JSON array only when items are given, and stockOrgId only when it
     * is non-null, so tests can open the form without either.
     */
    private FormView open(Long stockOrg, Long... items) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ocbase_saleorderinvquery");
        parameter.setCustomParam("owner", channel);
        parameter.setCustomParam("currency", currency);
        if (items.length > 0) {
            parameter.setCustomParam("itemIdSet", new JSONArray(Arrays.asList((Object[]) items)));
        }
        if (stockOrg != null) {
            parameter.setCustomParam("stockOrgId", stockOrg);
        }
        return FormView.open(parameter, null, new SaleOrderAvaliableInvQueryPlugin());
    }

    /**
     * Rows of the billlistap list control, in display order.
     */
    private List<DynamicObject> rows(FormView view) {
        return view.<BillList>getControl("billlistap").getRows();
    }

    private String lastTip(FormView view) {
        return view.getNotifications().get(view.getNotifications().size() - 1)[1];
    }

    @Test
    void openingWithParamsFillsTheFieldsAndQueriesAtOnce() {
        // Two balances for one material in one warehouse are summed into one row: qty 5 + 3 = 8
        // and available 4 + 3 = 7.
        balance(water, "5", "4");
        balance(water, "3", "3");
        FormView view = open(org, water);
        DynamicObject data = view.getModel().getDataEntity();
        // saleorgid is org, which is also the channel's sale org. Currency, stock org and items
        // match the params passed in.
        assertEquals(org, data.getLong("saleorgid"));
        assertEquals(currency, data.getLong("currency"));
        assertEquals(org, data.getLong("stockorg"));
        assertEquals(water, data.getDynamicObjectCollection("itemids").get(0).getLong("fbasedataid_id"));
        List<DynamicObject> rows = rows(view);
        assertEquals(1, rows.size());
        assertEquals("矿泉水", rows.get(0).getDynamicObject("itemid").getString("name"));
        assertEquals(0, new BigDecimal("8").compareTo(rows.get(0).getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("7").compareTo(rows.get(0).getBigDecimal("avbqty")));
        assertEquals(warehouse, rows.get(0).getLong("warehouseid"));
    }

    @Test
    void withoutItemsTheQueryWaitsAndSearchTellsWhatIsMissing() {
        balance(water, "5", "5");
        // Without items, the form opens empty. Search then names the first missing input: items,
        // and after that the stock org.
        FormView view = open(org);
        assertEquals(0, rows(view).size());
        view.<Control>getControl("search").click();
        assertEquals("请先选择商品。", lastTip(view));

        view = open(null, water);
        view.<Control>getControl("search").click();
        assertEquals("请先选择库存组织。", lastTip(view));
        view.getModel().setItemValueByID("stockorg", org);
        view.<Control>getControl("search").click();
        assertEquals(1, rows(view).size());
    }

    @Test
    void policiesInForceForTheChannelGiveTheStockToTheEarliestArrival() {
        // Of four policies, only two apply: the expired one (endDays -1) and the one for another
        // channel are dropped. Rows sort by expected arrival, 3 days before 9 days. The stock of
        // 10 goes to the earliest row, leaving 0 quantity and 0 available on the later one.
        balance(juice, "10", "10");
        policy(juice, 9, "30", 10);
        policy(juice, 3, "20", 10, channel);
        policy(juice, 1, "99", -1);
        policy(juice, 2, "77", 10, save("ocdbd_channel", "name", "别的门店"));
        List<DynamicObject> rows = rows(open(org, juice));
        assertEquals(Arrays.asList("20", "30"), rows.stream().map(r -> r.getBigDecimal("canoversaleqty")
                .stripTrailingZeros().toPlainString()).collect(Collectors.toList()));
        assertEquals(0, BigDecimal.TEN.compareTo(rows.get(0).getBigDecimal("qty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(1).getBigDecimal("qty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(1).getBigDecimal("avbqty")));
    }

    @Test
    void twoItemsOfOneMaterialWithoutPolicyBothShow() {
        // A second item on the same material, with no policy, gets its own row with no arrival
        // date. Together, the two rows show the 6 units once, not twice.
        long bottle = save("ocdbd_iteminfo", "name", "矿泉水整箱", "material", material(water));
        balance(water, "6", "6");
        List<DynamicObject> rows = rows(open(org, water, bottle));
        assertEquals(2, rows.size());
        assertNull(rows.get(0).getDate("exparrdate"));
        assertEquals(0, new BigDecimal("6").compareTo(rows.get(0).getBigDecimal("qty").add(rows.get(1).getBigDecimal("qty"))));
    }

    /**
     * Clicks a picker field and returns the form it just showed, which is the last one in the
     * shown list.
     */
    private ListShowParameter f7(FormView view, String key) {
        view.<Control>getControl(key).click();
        return (ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    void f7FiltersFollowSaleContentStartedOrgsPermissionsAndWarehouses() {
        // Only juice has sale content for this channel and currency, so the item picker lists
        // juice alone, and it is flagged as coming from POS.
        save("ocdbd_itemsalecontent", "channel", channel, "currency", currency, "goods", juice);
        FormView view = open(null);
        ListShowParameter items = f7(view, "itemids");
        assertEquals("1", items.getCustomParam("isFromPos"));
        assertEquals(Collections.singletonList(juice), ids("ocdbd_iteminfo", items.getListFilterParameter().getQFilters()));

        // This user may see otherOrg and org, but only org has inventory started, so only org is
        // offered. An all-org user sees org but still not otherOrg.
        long user = save("bos_user", "name", "受限用户", "allorgperm", false,
                "permorgs", new Object[][] {{"fbasedataid", otherOrg}, {"fbasedataid", org}});
        RequestContext.get().setCurrUserId(user);
        assertEquals(Collections.singletonList(org), ids("bos_org", f7(view, "stockorg").getListFilterParameter().getQFilters()));
        long admin = save("bos_user", "name", "管理员", "allorgperm", true);
        RequestContext.get().setCurrUserId(admin);
        List<Object> orgs = ids("bos_org", f7(view, "stockorg").getListFilterParameter().getQFilters());
        assertEquals(true, orgs.contains(org));
        assertEquals(false, orgs.contains(otherOrg));

        // The warehouse picker matches nothing and warns until a stock org is set, then lists that
        // org's warehouse.
        assertEquals(0, ids("bd_warehouse", f7(view, "stock").getListFilterParameter().getQFilters()).size());
        assertEquals("请先录入库存组织信息。", lastTip(view));
        view.getModel().setItemValueByID("stockorg", org);
        assertEquals(Collections.singletonList(warehouse), ids("bd_warehouse", f7(view, "stock").getListFilterParameter().getQFilters()));

        // A zero currency id empties the item picker and reports a problem with the store or
        // settlement currency.
        view.getModel().setItemValueByID("currency", 0L);
        assertEquals(0, ids("ocdbd_iteminfo", f7(view, "itemids").getListFilterParameter().getQFilters()).size());
        assertEquals("销售门店或结算币别信息异常。", lastTip(view));
    }
}
