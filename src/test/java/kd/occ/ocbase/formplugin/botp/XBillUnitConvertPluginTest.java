/*
 * Drives the unit-switch conversion plugin the way a bill push would. Each test builds target
 * bills in memory, wraps them in an ExtendedDataEntitySet and calls afterConvert, then reads back
 * the units, quantities and prices on the rows. Setup saves two units with precision 0 and a
 * material whose sales info converts pieces to boxes at 1/12, so most expected values are
 * multiples or fractions of 12. A subclass records each afterUnitConvert callback, so tests can
 * count converted rows or see a null rate. One test depends on the plugin's application cache
 * keeping a rate after its database rows are deleted.
 */
package kd.occ.ocbase.formplugin.botp;

import static kd.occ.ocbase.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class XBillUnitConvertPluginTest {

    /** 单位切换插件，记下每行的换算后回调。 */
    static class CountingPlugin extends XBillUnitConvertPlugin {
        final List<int[]> converted = new ArrayList<>();

        @Override
        protected void afterUnitConvert(DynamicObject row, int[] muBaseConv, int[] muConv, DynamicObject beforeUnit,
                DynamicObject convertUnit, DynamicObject mainBillEntryInfo) {
            converted.add(muConv);
        }
    }

    private long piece;
    private long box;
    private long material;

    @BeforeEach
    void units() {
        // Both units use precision 0. 30 pieces at 1/12 give 2.5, and the first test expects this
        // back as 3 boxes.
        piece = save("bd_measureunits", "name", "件", "precision", 0, "precisionaccount", "1");
        box = save("bd_measureunits", "name", "箱", "precision", 0, "precisionaccount", "3");
        material = salesInfo(piece, box, box);
    }

    /** 物料及其销售信息，带从 from 到 to 的 1/12 换算率。 */
    private long salesInfo(long from, long to, long salesUnit) {
        long master = save("bd_material", "name", "物料", "baseunit", piece);
        save("bd_measureunitconv", "material", master, "srcunit", from, "desunit", to, "numerator", 1, "denominator", 12);
        return save("bd_materialsalinfo", "masterid", master, "salesunit", salesUnit);
    }

    /**
     * Each row array is read as alternating field name and value, so it must have even length. The
     * entry collection is "entry" when the type declares it and "billentry" otherwise, which
     * matches the two target layouts used below.
     */
    private static DynamicObject bill(String type, String unitSource, Object[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(type);
        bill.set("unitsrctype", unitSource);
        String entry = bill.containsProperty("entry") ? "entry" : "billentry";
        for (Object[] row : rows) {
            DynamicObject line = bill.getDynamicObjectCollection(entry).addNew();
            for (int i = 0; i < row.length; i += 2) {
                line.set((String) row[i], row[i + 1]);
            }
        }
        return bill;
    }

    /**
     * Each call uses a fresh plugin, typed with the target metadata, which receives every bill as
     * one batch under that type key. The returned plugin exposes the recorded callbacks.
     */
    private static CountingPlugin convert(String type, DynamicObject... bills) {
        CountingPlugin plugin = new CountingPlugin();
        plugin.setTgtMainType((BillEntityType) EntityMetadataCache.getDataEntityType(type));
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<ExtendedDataEntity> entities = new ArrayList<>();
        for (DynamicObject bill : bills) {
            entities.add(new ExtendedDataEntity(bill));
        }
        set.AddExtendedDataEntities(type, entities);
        plugin.afterConvert(new AfterConvertEventArgs(set));
        return plugin;
    }

    /**
     * Reads from "billentry" only, so it suits the ocbase_testtgt layout. toPlainString keeps the
     * scale, which is why expected strings carry the trailing zeros the plugin produced.
     */
    private static String value(DynamicObject bill, String field, int row) {
        return bill.getDynamicObjectCollection("billentry").get(row).getBigDecimal(field).toPlainString();
    }

    @Test
    void bizUnitRowsTakeTheSalesUnitWithQtyAndPricesConverted() {
        DynamicObject taxIncluded = bill("ocbase_testtgt", "BIZUNIT",
                new Object[] {"material", material, "unit", piece, "qty", new BigDecimal("30"), "price", BigDecimal.TEN,
                        "priceandtax", new BigDecimal("12"), "taxrate", new BigDecimal("13"), "discounttype", "B", "discountrate", BigDecimal.ONE},
                new Object[] {"material", material, "unit", piece, "qty", new BigDecimal("24"), "discounttype", "A", "discountrate", new BigDecimal("5")});
        // With istax set, the net price is derived from the tax-inclusive one: priceandtax 12 × 12
        // = 144, and 144 / 1.13 = 127.4336283186 at scale 10. The type B discount scales the same
        // way (1 becomes 12), while the type A rate of 5 on the second row stays 5.
        taxIncluded.set("istax", true);
        // This row is already in boxes, and its quantity is rebuilt from baseqty: 36 pieces / 12 =
        // 3. The bill is not tax-inclusive, so price 10 is kept and priceandtax becomes 10 × 1.13
        // = 11.3.
        DynamicObject taxExcluded = bill("ocbase_testtgt", "BIZUNIT",
                new Object[] {"material", material, "unit", box, "qty", BigDecimal.ONE, "baseunit", piece, "baseqty", new BigDecimal("36"),
                        "price", BigDecimal.TEN, "taxrate", new BigDecimal("13")});
        CountingPlugin plugin = convert("ocbase_testtgt", taxIncluded, taxExcluded);

        assertEquals(box, taxIncluded.getDynamicObjectCollection("billentry").get(0).getLong("unit"));
        assertEquals("3", value(taxIncluded, "qty", 0));
        assertEquals("144.0000000000", value(taxIncluded, "priceandtax", 0));
        assertEquals("127.4336283186", value(taxIncluded, "price", 0));
        assertEquals("12.0000000000", value(taxIncluded, "discountrate", 0));
        assertEquals("2", value(taxIncluded, "qty", 1));
        assertEquals("5", value(taxIncluded, "discountrate", 1));
        assertEquals("3", value(taxExcluded, "qty", 0));
        assertEquals("10.0000000000", value(taxExcluded, "price", 0));
        assertEquals("11.3000000000", value(taxExcluded, "priceandtax", 0));
        // Three rows across both bills give three callbacks, including the row whose unit was
        // already the sales unit.
        assertEquals(3, plugin.converted.size());
    }

    @Test
    void mainBillRowsTakeTheCoreBillUnitWithItsRounding() {
        // This unit has precision 2. 11 / 12 = 0.9166… is expected as 0.91, so this unit's
        // settings, not the sales unit's, decide the result.
        long coreUnit = save("bd_measureunits", "name", "盒", "precision", 2, "precisionaccount", "2");
        // The sales unit here is box, yet the main-bill unit mode must pick the core entry's unit
        // instead.
        long info = salesInfo(piece, coreUnit, box);
        long core = save("ocbase_testcore", "billno", "C1", "coreentry", new Object[][] {{"unit", coreUnit, "qty", BigDecimal.ONE}});
        // The entry id exists only after saving, so it is read back to link the bill rows to that
        // core entry.
        long coreEntry = ORM.load("ocbase_testcore", core).getDynamicObjectCollection("coreentry").get(0).getLong("id");
        // Row 0 has both a material and a core link. Row 1 has the link but no material, so it
        // must keep piece and 11. Row 2 has no core link and is not asserted.
        DynamicObject bill = bill("ocbase_testtgt", "MAINBILLUNIT", new Object[] {"material", info, "unit", piece,
                "qty", new BigDecimal("11"), "mainbillentity", "ocbase_testcore", "mainbillid", core, "mainbillentryid", coreEntry},
                new Object[] {"unit", piece, "qty", new BigDecimal("11"), "mainbillentity", "ocbase_testcore", "mainbillid", core, "mainbillentryid", coreEntry},
                new Object[] {"material", info, "unit", piece, "qty", new BigDecimal("11")});
        convert("ocbase_testtgt", bill);
        assertEquals(coreUnit, bill.getDynamicObjectCollection("billentry").get(0).getLong("unit"));
        assertEquals("0.91", value(bill, "qty", 0));
        assertEquals(piece, bill.getDynamicObjectCollection("billentry").get(1).getLong("unit"));
        assertEquals("11", value(bill, "qty", 1));
    }

    @Test
    void fieldNamesFollowEachConversionsTargetType() {
        // Two target types are converted one after another on separate plugin instances. This
        // checks that field keys (qty versus e_quantity, price versus e_unitprice) come from each
        // call's own type: the second bill gets 24 → 2 and unit price 1 → 12, while the first
        // still reads 12 / 12 = 1.
        DynamicObject first = bill("ocbase_testtgt", "BIZUNIT", new Object[] {"material", material, "unit", piece, "qty", new BigDecimal("12")});
        convert("ocbase_testtgt", first);
        DynamicObject second = bill("ocbase_testtgt2", "BIZUNIT", new Object[] {"e_material", material, "e_measureunit", piece,
                "e_quantity", new BigDecimal("24"), "e_unitprice", BigDecimal.ONE});
        convert("ocbase_testtgt2", second);
        DynamicObject row = second.getDynamicObjectCollection("entry").get(0);
        assertEquals("2", row.getBigDecimal("e_quantity").toPlainString());
        assertEquals("12.0000000000", row.getBigDecimal("e_unitprice").toPlainString());
        assertEquals("1", value(first, "qty", 0));
    }

    @Test
    void checksRaiseTheirMessageAndMissingRatesLeaveTheRow() {
        // An empty unit source type leaves the row alone and fires no callback.
        DynamicObject untouched = bill("ocbase_testtgt3", "", new Object[] {"material", material, "unit", piece});
        assertEquals(0, convert("ocbase_testtgt3", untouched).converted.size());
        assertEquals(piece, untouched.getDynamicObjectCollection("billentry").get(0).getLong("unit"));

        // Each malformed target type is rejected with a KDBizException whose message names the
        // type and the faulty field. The bills here have no rows, so the field check runs before
        // any row work.
        assertEquals("ocbase_testtgt3：“数量”标识qty不存在，请确认对应的字段标识。", assertThrows(KDBizException.class,
                () -> convert("ocbase_testtgt3", bill("ocbase_testtgt3", "BIZUNIT"))).getMessage());
        assertEquals("ocbase_testtgt4：“币别”标识未被设置。", assertThrows(KDBizException.class,
                () -> convert("ocbase_testtgt4", bill("ocbase_testtgt4", "BIZUNIT"))).getMessage());
        assertEquals("ocbase_testtgt5：“核心单据实体”标识mainbillentryid不存在，请确认对应的字段标识。", assertThrows(KDBizException.class,
                () -> convert("ocbase_testtgt5", bill("ocbase_testtgt5", "MAINBILLUNIT"))).getMessage());

        // A material with no conversion record still gets a callback, with a null muConv, and
        // keeps its unit and quantity.
        long noRate = save("bd_materialsalinfo", "masterid", save("bd_material", "name", "无换算"), "salesunit", box);
        DynamicObject bill = bill("ocbase_testtgt", "BIZUNIT", new Object[] {"material", noRate, "unit", piece, "qty", BigDecimal.TEN});
        assertEquals(null, convert("ocbase_testtgt", bill).converted.get(0));
        assertEquals(piece, bill.getDynamicObjectCollection("billentry").get(0).getLong("unit"));
        assertEquals("10", value(bill, "qty", 0));
    }

    @Test
    void ratesAreReadOnceThenFromTheCache() {
        // The cache key is built from the material master id, not the sales-info id, followed by
        // the source and target unit ids.
        long master = ORM.load("bd_materialsalinfo", material).getLong("masterid");
        convert("ocbase_testtgt", bill("ocbase_testtgt", "BIZUNIT", new Object[] {"material", material, "unit", piece, "qty", BigDecimal.TEN}));
        assertNotNull(XBillUnitConvertPlugin.AppCacheUtils.get("getMUConv_" + master + "_" + piece + "_" + box, Map.class));
        // Deleting the conversion rows shows that the second run uses the cached 1/12 rate: 48 /
        // 12 = 4.
        DeleteServiceHelper.delete("bd_measureunitconv", new QFilter("material", "=", master).toArray());
        DynamicObject bill = bill("ocbase_testtgt", "BIZUNIT", new Object[] {"material", material, "unit", piece, "qty", new BigDecimal("48")});
        convert("ocbase_testtgt", bill);
        assertEquals("4", value(bill, "qty", 0));
    }
}
