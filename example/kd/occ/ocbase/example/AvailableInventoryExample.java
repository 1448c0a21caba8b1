/*
 * Seeds a small inventory data set, opens the available-inventory query form over it, runs its
 * search and prints the result rows. Records are created in dependency order because later saves
 * take the primary keys returned by earlier ones. The organisation feeds the channel, warehouse,
 * balances and stock, and the unit feeds the materials, which in turn feed the sale items. The
 * form then receives the channel as owner, the currency, both item ids and the stock organisation
 * as custom parameters. A second search with the item field cleared shows the notification the
 * form raises when no items are chosen.
 */
package kd.occ.ocbase.example;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 示例：扮演宿主平台，放入一份小数据，打开可用库存查询表单，点查询并打印列表行。
 */
public class AvailableInventoryExample {

    public static void main(String[] args) throws Exception {
        long org = save("bos_org", "number", "ORG01", "name", "华南库存组织", "fisinventory", true, "invstarted", true);
        long currency = save("bd_currency", "number", "CNY", "name", "人民币");
        long channel = save("ocdbd_channel", "number", "SHOP01", "name", "广州门店", "saleorg", org);
        long unit = save("bd_measureunits", "number", "PCS", "name", "件");
        long invType = save("bd_invtype", "number", "NORMAL", "name", "普通");
        long water = save("bd_material", "number", "M001", "name", "矿泉水", "baseunit", unit);
        long juice = save("bd_material", "number", "M002", "name", "果汁", "baseunit", unit);
        long waterItem = save("ocdbd_iteminfo", "number", "I001", "name", "矿泉水 550ml", "material", water);
        long juiceItem = save("ocdbd_iteminfo", "number", "I002", "name", "果汁 1L", "material", juice);
        long warehouse = save("bd_warehouse", "number", "WH01", "name", "一号仓", "org", org);
        // Each entry is material, quantity, available quantity and reserved quantity. Water gets
        // two rows: 60 with 50 available and 10 reserved, and 40 that is fully available. Juice
        // gets one row of 5. All rows share the warehouse, type and unit, with the organisation as
        // keeper and owner.
        for (Object[] balance : new Object[][] {{water, "60", "50", "10"}, {water, "40", "40", "0"}, {juice, "5", "5", "0"}}) {
            save("im_inv_realbalance", "org", org, "warehouse", warehouse, "material", balance[0], "invtype", invType,
                    "unit", unit, "keepertype", "bos_org", "keeper", org, "ownertype", "bos_org", "owner", org,
                    "qty", balance[1], "avbbqty", balance[2], "reserveqty", balance[3]);
        }
        long stock = save("ococic_resourcestock", "stockorg", org, "stock", warehouse);
        // The policy is built by hand because its rows go into the policyentity collection, which
        // the flat save helper cannot fill. Status C and enable 1 match the audited-and-enabled
        // test in F7Utils.getCommonStatusFilter, and resoustockid ties the policy to the stock
        // record above.
        DynamicObject policy = BusinessDataServiceHelper.newDynamicObject("ococic_oversalepolicy");
        policy.set("status", "C");
        policy.set("enable", "1");
        policy.set("shopscope", "0");
        policy.set("oversaletype", "1");
        policy.set("resoustockid", stock);
        // One enabled, controlled row lets juice be oversold by up to 20 within a begin and end
        // window; water gets no policy row.
        DynamicObject row = policy.getDynamicObjectCollection("policyentity").addNew();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        row.set("material", juice);
        row.set("unit", unit);
        row.set("invtype", invType);
        row.set("exparrdate", day.parse("2030-01-15"));
        row.set("canoversaleqty", new java.math.BigDecimal("20"));
        row.set("iscontrol", true);
        row.set("rowenable", "1");
        row.set("begindt", day.parse("2020-01-01"));
        row.set("enddt", day.parse("2099-12-31"));
        SaveServiceHelper.save(new DynamicObject[] {policy});

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ocbase_saleorderinvquery");
        parameter.setCustomParam("owner", channel);
        parameter.setCustomParam("currency", currency);
        JSONArray items = new JSONArray();
        items.add(waterItem);
        items.add(juiceItem);
        parameter.setCustomParam("itemIdSet", items);
        parameter.setCustomParam("stockOrgId", org);
        FormView view = FormView.open(parameter, null);
        view.<Control>getControl("search").click();

        System.out.println("item | material | warehouse | qty | avbqty | exparrdate | canoversaleqty");
        for (DynamicObject line : view.<BillList>getControl("billlistap").getRows()) {
            // A row without an expected arrival date prints a dash in place of a formatted day.
            Date arrival = line.getDate("exparrdate");
            System.out.println(String.join(" | ", line.getDynamicObject("itemid").getString("name"),
                    line.getDynamicObject("materialid").getString("name"), line.getDynamicObject("warehouseid").getString("name"),
                    line.getBigDecimal("qty").toPlainString(), line.getBigDecimal("avbqty").toPlainString(),
                    arrival == null ? "-" : day.format(arrival), line.getBigDecimal("canoversaleqty").toPlainString()));
        }

        // Clearing itemids and searching again takes the empty-selection path; the text printed is
        // element 1 of the latest notification.
        view.getModel().setValue("itemids", null);
        view.<Control>getControl("search").click();
        System.out.println("no items: " + view.getNotifications().get(view.getNotifications().size() - 1)[1]);
    }

    /**
     * Takes alternating field names and values, so an odd count fails when reading the last name's
     * value. The cast to Long needs the entity's primary key to be numeric.
     */
    private static long save(String entity, Object... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return (Long) object.getPkValue();
    }
}
