/*
 * Rescales the unit, quantity and prices of target bill rows once a bill-to-bill conversion has
 * built them. The destination unit comes either from a linked core bill row or from a unit field
 * on the row's material. afterConvert sorts target bills by their unit-source field and resolves
 * field names against target and core bill metadata into a per-thread CommonContext. It validates
 * those names, loads core bill units with one query and one unit load, and collects index-aligned
 * lists of rows, destination units and core bill rows. convertQtyAndPriceInfo then scales each
 * row's quantity by the material's conversion ratio, and its prices and per-unit discount by the
 * inverse ratio, using ratios from getMUConvFraction, which may keep them in a shared application
 * cache.
 */
package kd.occ.ocbase.formplugin.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.cache.BusinessAppCache;
import kd.bos.entity.cache.IBusinessAppCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * afterConvert is the single platform callback overridden here; isMuConvFromCache and
 * afterUnitConvert are protected hooks that a subclass can override to change ratio caching or
 * post-process each converted row.
 */
public class XBillUnitConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Decimal scale for every price, discount-rate and tax-price division or rounding in
     * convertQtyAndPriceInfo; quantities use the destination unit's own precision instead.
     */
    private static final int CUR_PRICEPRECISION = 10;
    /**
     * Regex for splitting a dotted field path such as material.baseunit in getBaseUnitValue; the
     * dot is escaped because String.split takes a regular expression.
     */
    private static final String SPLIT_DOT = "\\.";
    private static final Log log = LogFactory.getLog(XBillUnitConvertPlugin.class);

    /**
     * Property names read from each bd_measureunits record loaded in afterConvert; getPrecision
     * and getPrecisionType read the same names back from those records, so both must stay in the
     * load's field list.
     */
    public static final String UNIT_PRECISION = "precision";
    public static final String UNIT_PRECISIONTYPE = "precisionaccount";

    /**
     * Maps the base entity of the target's material field to the unit field on that entity.
     * afterConvert reads the BIZUNIT destination unit from that field, and skips every BIZUNIT row
     * when the material entity has no entry in this map.
     */
    public static Map<String, String> materialInfoMap = new HashMap<String, String>();

    /**
     * Both maps pair a target-side key from UnitConvertPluginConstant with a core-bill key from
     * UnitConvertPluginMainBillConstant; this one holds entry-level fields, the next header-level
     * ones. They drive the query selector in afterConvert and the copy step in
     * convertQtyAndPriceInfo, and are static and shared by every instance.
     */
    public static Map<String, String> mainBillToEntryFieldMapping = new HashMap<String, String>();
    public static Map<String, String> mainBillToBillFieldMapping = new HashMap<String, String>();

    static {
        materialInfoMap.put("bd_materialinventoryinfo", "inventoryunit");
        materialInfoMap.put("bd_materialmftinfo", "mftunit");
        materialInfoMap.put("bd_materialpurchaseinfo", "purchaseunit");
        materialInfoMap.put("bd_materialsalinfo", "salesunit");

        // 核心单据行字段映射
        mainBillToEntryFieldMapping.put(UnitConvertPluginConstant.PRICEKEY, UnitConvertPluginMainBillConstant.MAINBILL_PRICEKEY);
        mainBillToEntryFieldMapping.put(UnitConvertPluginConstant.TAXPRICEKEY, UnitConvertPluginMainBillConstant.MAINBILL_TAXPRICEKEY);
        mainBillToEntryFieldMapping.put(UnitConvertPluginConstant.DISCOUNTTYPEKEY, UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTTYPEKEY);
        mainBillToEntryFieldMapping.put(UnitConvertPluginConstant.DISCOUNTRATEKEY, UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTRATEKEY);
        mainBillToEntryFieldMapping.put(UnitConvertPluginConstant.TAXRATEIDKEY, UnitConvertPluginMainBillConstant.MAINBILL_TAXRATEID);
        mainBillToEntryFieldMapping.put(UnitConvertPluginConstant.TAXRATEKEY, UnitConvertPluginMainBillConstant.MAINBILL_TAXRATE);

        // 核心单据字段映射
        mainBillToBillFieldMapping.put(UnitConvertPluginConstant.ISTAXKEY, UnitConvertPluginMainBillConstant.MAINBILL_ISTAXKEY);
    }

    /**
     * Passed to every getMUConvFraction call: true routes ratio lookups through AppCacheUtils, so
     * a ratio is reused across conversions for its cache lifetime; a subclass returning false
     * queries the ratio each time.
     */
    protected boolean isMuConvFromCache() {
        return true;
    }

    /**
     * 单位主单位换算后
     *
     * @param afterConvertEntryInfo
     * @param muBaseConv
     * @param muConv
     * @param beforeUnit
     * @param convertUnit
     * @param mainBillEntryInfo
     */
    protected void afterUnitConvert(DynamicObject afterConvertEntryInfo, int[] muBaseConv, int[] muConv,
        DynamicObject beforeUnit, DynamicObject convertUnit, DynamicObject mainBillEntryInfo) {

    }

    /**
     * 单位换算插件根据相关属性处理上下文的定义
     */
    static class UnitConvertPluginConstant {
        /**
         * Keys into the CommonContext property mapping; the value under each key is the field name
         * resolved on the target bill, or a default or empty string when the target has none of
         * the candidates.
         */
        public static String MATERIALKEY = "MATERIAL";
        public static String QTYKEY = "QTY";
        public static String UNITKEY = "UNIT";
        public static String BASEQTYKEY = "BASEQTY";
        public static String BASEUNITKEY = "BASEUNIT";
        public static String MAINBILLENTITYKEY = "MAINBILLENTITY";
        public static String MAINBILLIDKEY = "MAINBILLID";
        public static String MAINBILLENTRYIDKEY = "MAINBILLENTRYID";
        public static String PRICEKEY = "PRICE";
        public static String TAXPRICEKEY = "TAXPRICE";
        public static String CURRENCYKEY = "CURRENCY";

        public static String ISTAXKEY = "ISTAX";
        public static String TAXRATEIDKEY = "TAXRATEID";
        public static String TAXRATEKEY = "TAXRATE";
        public static String DISCOUNTTYPEKEY = "DISCOUNTTYPE";
        public static String DISCOUNTRATEKEY = "DISCOUNTRATE";
    }

    static class UnitConvertPluginMainBillConstant {
        /**
         * Keys for core-bill field names, stored in the same mapping as the target keys; the
         * MAINBILL_ prefix keeps the two sets from overwriting each other.
         */
        public static String MAINBILL_UNITKEY = "MAINBILL_UNITKEY";
        public static String MAINBILL_PRICEKEY = "MAINBILL_PRICEKEY";
        public static String MAINBILL_TAXPRICEKEY = "MAINBILL_TAXPRICEKEY";

        public static String MAINBILL_ISTAXKEY = "MAINBILL_ISTAXKEY";
        public static String MAINBILL_TAXRATEID = "MAINBILL_TAXRATEID";
        public static String MAINBILL_TAXRATE = "MAINBILL_TAXRATE";
        public static String MAINBILL_DISCOUNTTYPEKEY = "MAINBILL_DISCOUNTTYPEKEY";
        public static String MAINBILL_DISCOUNTRATEKEY = "MAINBILL_DISCOUNTRATEKEY";
    }

    /**
     * Field names are resolved once per conversion and kept in the thread's CommonContext, which
     * afterConvert clears first. An entry is computed only while it is null, so a stored empty
     * string is kept and never probed again within the conversion.
     */
    protected CommonContext getCommonContext() {
        CommonContext commonContext = CommonContext.get();
        Map<String, String> propertyMapping = commonContext.getProperytMapping();

        // Each getter below inspects the target metadata; computing only on null keeps that to
        // once per key per conversion.
        if (propertyMapping.get(UnitConvertPluginConstant.MATERIALKEY) == null) {
            propertyMapping.put(UnitConvertPluginConstant.MATERIALKEY, getMaterial());
        }
        if (propertyMapping.get(UnitConvertPluginConstant.QTYKEY) == null) {
            propertyMapping.put(UnitConvertPluginConstant.QTYKEY, getQty());
        }
        if (propertyMapping.get(UnitConvertPluginConstant.UNITKEY) == null) {
            propertyMapping.put(UnitConvertPluginConstant.UNITKEY, getUnit());
        }
        if (propertyMapping.get(UnitConvertPluginConstant.BASEQTYKEY) == null) {
            propertyMapping.put(UnitConvertPluginConstant.BASEQTYKEY, getBaseQty());
        }
        if (propertyMapping.get(UnitConvertPluginConstant.BASEUNITKEY) == null) {
            propertyMapping.put(UnitConvertPluginConstant.BASEUNITKEY, getBaseUnit());
        }
        if (propertyMapping.get(UnitConvertPluginConstant.PRICEKEY) == null) {
            propertyMapping.put(UnitConvertPluginConstant.PRICEKEY, getPrice());
        }
        if (propertyMapping.get(UnitConvertPluginConstant.TAXPRICEKEY) == null) {
            propertyMapping.put(UnitConvertPluginConstant.TAXPRICEKEY, getTaxPrice());
        }
        if (propertyMapping.get(UnitConvertPluginConstant.CURRENCYKEY) == null) {
            propertyMapping.put(UnitConvertPluginConstant.CURRENCYKEY, getCurrency());
        }
        if (propertyMapping.get(UnitConvertPluginConstant.ISTAXKEY) == null) {
            propertyMapping.put(UnitConvertPluginConstant.ISTAXKEY, getIsTax());
        }
        if (propertyMapping.get(UnitConvertPluginConstant.TAXRATEIDKEY) == null) {
            propertyMapping.put(UnitConvertPluginConstant.TAXRATEIDKEY, getTaxRateID());
        }
        if (propertyMapping.get(UnitConvertPluginConstant.TAXRATEKEY) == null) {
            propertyMapping.put(UnitConvertPluginConstant.TAXRATEKEY, getTaxRate());
        }
        if (propertyMapping.get(UnitConvertPluginConstant.DISCOUNTTYPEKEY) == null) {
            propertyMapping.put(UnitConvertPluginConstant.DISCOUNTTYPEKEY, getDiscountType());
        }
        if (propertyMapping.get(UnitConvertPluginConstant.DISCOUNTRATEKEY) == null) {
            propertyMapping.put(UnitConvertPluginConstant.DISCOUNTRATEKEY, getDiscountRate());
        }
        // The three core-bill link names are resolved even for conversions that have no
        // MAINBILLUNIT bills; afterConvert checks them only when such bills exist.
        if (propertyMapping.get(UnitConvertPluginConstant.MAINBILLENTITYKEY) == null) {
            propertyMapping.put(UnitConvertPluginConstant.MAINBILLENTITYKEY, getMainBillEntity());
        }
        if (propertyMapping.get(UnitConvertPluginConstant.MAINBILLIDKEY) == null) {
            propertyMapping.put(UnitConvertPluginConstant.MAINBILLIDKEY, getMainBillID());
        }
        if (propertyMapping.get(UnitConvertPluginConstant.MAINBILLENTRYIDKEY) == null) {
            propertyMapping.put(UnitConvertPluginConstant.MAINBILLENTRYIDKEY, getMainBillEntryID());
        }
        return commonContext;
    }

    /**
     * Uses the same thread context as getCommonContext with separate keys. The first core bill
     * entity resolved in a conversion decides these field names.
     */
    protected CommonContext getMainBillContext(String mainBillEntity) {
        CommonContext commonContext = CommonContext.get();
        Map<String, String> propertyMapping = commonContext.getProperytMapping();

        // getMainBillUnitField throws when the core bill has no unit field, so this first call
        // fails the whole conversion for such a core bill.
        if (propertyMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_UNITKEY) == null) {
            propertyMapping.put(UnitConvertPluginMainBillConstant.MAINBILL_UNITKEY, getMainBillUnitField(mainBillEntity));
        }

        if (propertyMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_PRICEKEY) == null) {
            propertyMapping.put(UnitConvertPluginMainBillConstant.MAINBILL_PRICEKEY, getMainBillPriceField(mainBillEntity));
        }
        if (propertyMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_TAXPRICEKEY) == null) {
            propertyMapping.put(UnitConvertPluginMainBillConstant.MAINBILL_TAXPRICEKEY, getMainBillTaxPriceField(mainBillEntity));
        }
        if (propertyMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTTYPEKEY) == null) {
            propertyMapping.put(UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTTYPEKEY, getMainBillDiscountTypeField(mainBillEntity));
        }
        if (propertyMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTRATEKEY) == null) {
            propertyMapping.put(UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTRATEKEY, getMainBillDiscountRateField(mainBillEntity));
        }
        if (propertyMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_TAXRATEID) == null) {
            propertyMapping.put(UnitConvertPluginMainBillConstant.MAINBILL_TAXRATEID, getMainBillTaxRateIDField(mainBillEntity));
        }
        if (propertyMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_TAXRATE) == null) {
            propertyMapping.put(UnitConvertPluginMainBillConstant.MAINBILL_TAXRATE, getMainBillTaxRateField(mainBillEntity));
        }
        if (propertyMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_ISTAXKEY) == null) {
            propertyMapping.put(UnitConvertPluginMainBillConstant.MAINBILL_ISTAXKEY, getMainBillIsTaxField(mainBillEntity));
        }

        return commonContext;
    }

    /**
     * Name of the target header field whose value, MAINBILLUNIT or BIZUNIT, selects where each
     * bill's destination unit comes from.
     */
    private String getUnitSource() {
        return "unitsrctype";
    }

    /**
     * Candidates are tried in order and the first one present on the target wins; if none exists,
     * material is returned anyway so afterConvert's existence check can report it by name.
     */
    private String getMaterial() {
        BillEntityType tgtMainType =  getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("material"))
            return "material";
        if(tgtMainType.getAllFields().containsKey("e_material")) {
            return "e_material";
        }
        if(tgtMainType.getAllFields().containsKey("materialid")) {
            return "materialid";
        }
        if (tgtMainType.getAllFields().containsKey("materialmasterid"))
            return "materialmasterid";
        return "material";
    }

    /**
     * Returns empty when no candidate exists; afterConvert then rejects any conversion that
     * resolved a price or tax price field, because those require a currency field.
     */
    private String getCurrency() {
        BillEntityType tgtMainType =  getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("settlecurrency"))
            return "settlecurrency";
        if (tgtMainType.getAllFields().containsKey("currency"))
            return "currency";
        if (tgtMainType.getAllFields().containsKey("settlecurrencyid"))
            return "settlecurrencyid";
        if(tgtMainType.getAllFields().containsKey("curr")) {
            return "curr";
        }
        if(tgtMainType.getAllFields().containsKey("settlescurrency")) {
            return "settlescurrency";
        }
        return "";
    }

    /**
     * The field is read from the row's parent bill; an empty result disables the tax recalculation
     * in convertQtyAndPriceInfo, which needs this flag.
     */
    private String getIsTax() {
        BillEntityType tgtMainType =  getTgtMainType();
        if(tgtMainType.getAllFields().containsKey("istax")) {
            return "istax";
        }
        if(tgtMainType.getAllFields().containsKey("isincludetax")) {
            return "isincludetax";
        }
        return "";
    }

    /**
     * Field on the target entry holding the core bill's entity name; the default is returned when
     * absent so the MAINBILLUNIT check in afterConvert names it.
     */
    private String getMainBillEntity() {
        BillEntityType tgtMainType =  getTgtMainType();
        if(tgtMainType.getAllFields().containsKey("mainbillentity")) {
            return "mainbillentity";
        }
        if(tgtMainType.getAllFields().containsKey("e_corebilltype")) {
            return "e_corebilltype";
        }
        if(tgtMainType.getAllFields().containsKey("corebilltype")) {
            return "corebilltype";
        }
        return "mainbillentity";
    }

    /**
     * Field on the target entry holding the core bill's header ID; the collected IDs become the
     * filter of the core bill query.
     */
    private String getMainBillID() {
        BillEntityType tgtMainType =  getTgtMainType();
        if(tgtMainType.getAllFields().containsKey("mainbillid")) {
            return "mainbillid";
        }
        if(tgtMainType.getAllFields().containsKey("corebillid")) {
            return "corebillid";
        }
        if(tgtMainType.getAllFields().containsKey("e_corebillid")) {
            return "e_corebillid";
        }
        return "mainbillid";
    }

    private String getMainBillEntryID() {
        BillEntityType tgtMainType =  getTgtMainType();
        if(tgtMainType.getAllFields().containsKey("mainbillentryid")) {
            return "mainbillentryid";
        }
        if(tgtMainType.getAllFields().containsKey("corebillentryid")) {
            return "corebillentryid";
        }
        if(tgtMainType.getAllFields().containsKey("e_corebillentryid")) {
            return "e_corebillentryid";
        }
        // When none of the three candidates exists, the default "mainbillentryid" is returned, so
        // the check in afterConvert reports it by name.
        return "mainbillentryid";
    }

    /**
     * Same order-and-default pattern as getMaterial: qty is returned when no candidate exists, so
     * the quantity check names it.
     */
    private String getQty() {
        BillEntityType tgtMainType =  getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("qty"))
            return "qty";
        if (tgtMainType.getAllFields().containsKey("e_quantity"))
            return "e_quantity";
        if (tgtMainType.getAllFields().containsKey("reqqty"))
            return "reqqty";
        if (tgtMainType.getAllFields().containsKey("quantity"))
            return "quantity";
        return "qty";
    }

    /**
     * An empty result makes convertQtyAndPriceInfo start the quantity conversion from the row's
     * own unit and quantity rather than its base unit and base quantity.
     */
    private String getBaseQty() {
        BillEntityType tgtMainType =  getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("baseqty"))
            return "baseqty";
        if (tgtMainType.getAllFields().containsKey("e_baseunitqty"))
            return "e_baseunitqty";
        if (tgtMainType.getAllFields().containsKey("reqbaseqty"))
            return "reqbaseqty";
        if (tgtMainType.getAllFields().containsKey("basicqty"))
            return "basicqty";
        return "";
    }

    /**
     * Empty when the target has no price field; price scaling and tax recalculation are then
     * skipped, and no currency field is demanded for price.
     */
    private String getPrice() {
        BillEntityType tgtMainType =  getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("price"))
            return "price";
        if (tgtMainType.getAllFields().containsKey("e_unitprice"))
            return "e_unitprice";
        return "";
    }

    /**
     * The tax rate ID is only copied from a core bill; local tax recalculation uses the rate value
     * from getTaxRate.
     */
    private String getTaxRateID() {
        BillEntityType tgtMainType =  getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("taxrateid"))
            return "taxrateid";
        return "";
    }

    private String getTaxRate() {
        BillEntityType tgtMainType =  getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("taxrate"))
            return "taxrate";
        return "";
    }

    /**
     * Four candidate names are checked in order; an empty result skips tax price scaling and the
     * tax recalculation.
     */
    private String getTaxPrice() {
        BillEntityType tgtMainType =  getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("priceandtax"))
            return "priceandtax";
        if (tgtMainType.getAllFields().containsKey("taxprice"))
            return "taxprice";
        if (tgtMainType.getAllFields().containsKey("e_taxunitprice"))
            return "e_taxunitprice";
        if (tgtMainType.getAllFields().containsKey("pricetax"))
            return "pricetax";
        return "";
    }

    /**
     * With no discount type field, the per-unit discount rate is never rescaled, even if a
     * discount rate field exists.
     */
    private String getDiscountType() {
        BillEntityType tgtMainType =  getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("discounttype"))
            return "discounttype";
        if (tgtMainType.getAllFields().containsKey("e_discountmode"))
            return "e_discountmode";
        return "";
    }

    private String getDiscountRate() {
        BillEntityType tgtMainType =  getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("discountrate"))
            return "discountrate";
        if (tgtMainType.getAllFields().containsKey("e_discountrate"))
            return "e_discountrate";
        return "";
    }

    /**
     * Same pattern as getMaterial: unit is returned when no candidate exists, so the unit check in
     * afterConvert names it.
     */
    private String getUnit() {
        BillEntityType tgtMainType =  getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("unit"))
            return "unit";
        if (tgtMainType.getAllFields().containsKey("e_measureunit"))
            return "e_measureunit";
        if (tgtMainType.getAllFields().containsKey("measureunit"))
            return "measureunit";
        return "unit";
    }

    /**
     * After the direct candidates it falls back to a path through the material: when the material
     * field refers to bd_material the result is, for example, material.baseunit, which
     * getBaseUnitValue resolves in two steps. Otherwise it returns empty and no base unit is used.
     */
    private String getBaseUnit() {
        BillEntityType tgtMainType =  getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("baseunit"))
            return "baseunit";
        if (tgtMainType.getAllFields().containsKey("e_baseunit"))
            return "e_baseunit";
        if (tgtMainType.getAllFields().containsKey("basicunit"))
            return "basicunit";
        BasedataProp materialProp = (BasedataProp)tgtMainType.getAllFields().get(getMaterial());
        String materialInfoEntity = materialProp.getBaseEntityId();
        if ("bd_material".equals(materialInfoEntity)) {
            return new StringBuilder(getMaterial()).append(".baseunit").toString();
        }
        return "";
    }

    /**
     * Name of the entry entity that owns the material field; every row loop in afterConvert reads
     * this collection from each bill. afterConvert checks that the material field exists before
     * any loop calls this.
     */
    private String getBillEntry() {
        String materialField = getCommonContext().getProperytMapping().get(UnitConvertPluginConstant.MATERIALKEY);
        BillEntityType tgtMainType =  getTgtMainType();
        if (tgtMainType.getAllFields().containsKey(materialField)) {
            return tgtMainType.getAllFields().get(materialField).getParent().getName();
        }
        return null;
    }




    /**
     * Core bills must carry a field named unit; its absence throws a localized KDBizException. The
     * field's parent entity also defines the core bill's entry entity in getMainBillEntry.
     */
    private String getMainBillUnitField(String mainBillEntity) {
        MainEntityType mainBillType = EntityMetadataCache.getDataEntityType(mainBillEntity);
        if(mainBillType.getAllFields().containsKey("unit")) {
            return "unit";
        } else {
            String mainBillUnitExistsMsg =
                String.format(ResManager.loadKDString("核心单据%1$s：标识%2$s不存在，请确认对应的字段标识。",
                    "XBillUnitConvertPlugin_0", "occ-ocbase-formplugin"), mainBillType.getName(), "unit");
            throw new KDBizException(mainBillUnitExistsMsg);
        }
    }

    /**
     * This and the later core-bill getters return empty when the field is missing;
     * convertQtyAndPriceInfo skips copying any pair whose core-bill side is empty.
     */
    private String getMainBillPriceField(String mainBillEntity) {
        MainEntityType mainBillType = EntityMetadataCache.getDataEntityType(mainBillEntity);
        if(mainBillType.getAllFields().containsKey("price")) {
            return "price";
        } else {
            return "";
        }
    }

    private String getMainBillTaxPriceField(String mainBillEntity) {
        MainEntityType mainBillType = EntityMetadataCache.getDataEntityType(mainBillEntity);
        if(mainBillType.getAllFields().containsKey("priceandtax")) {
            return "priceandtax";
        } else {
            return "";
        }
    }

    private String getMainBillDiscountTypeField(String mainBillEntity) {
        MainEntityType mainBillType = EntityMetadataCache.getDataEntityType(mainBillEntity);
        if(mainBillType.getAllFields().containsKey("discounttype")) {
            return "discounttype";
        } else {
            return "";
        }
    }

    private String getMainBillDiscountRateField(String mainBillEntity) {
        MainEntityType mainBillType = EntityMetadataCache.getDataEntityType(mainBillEntity);
        if(mainBillType.getAllFields().containsKey("discountrate")) {
            return "discountrate";
        } else {
            return "";
        }
    }

    private String getMainBillTaxRateIDField(String mainBillEntity) {
        MainEntityType mainBillType = EntityMetadataCache.getDataEntityType(mainBillEntity);
        if(mainBillType.getAllFields().containsKey("taxrateid")) {
            return "taxrateid";
        } else {
            return "";
        }
    }

    private String getMainBillTaxRateField(String mainBillEntity) {
        MainEntityType mainBillType = EntityMetadataCache.getDataEntityType(mainBillEntity);
        if(mainBillType.getAllFields().containsKey("taxrate")) {
            return "taxrate";
        } else {
            return "";
        }
    }

    private String getMainBillIsTaxField(String mainBillEntity) {
        MainEntityType mainBillType = EntityMetadataCache.getDataEntityType(mainBillEntity);
        if(mainBillType.getAllFields().containsKey("istax")) {
            return "istax";
        } else {
            return "";
        }
    }

    /**
     * Entry entity of the core bill, taken as the parent of its unit field; getMainBillSelectField
     * prefixes every entry-level query field with this name. It returns null when that field is
     * absent from the metadata.
     */
    private String getMainBillEntry(String mainBillEntity) {
        String mainUnitField = getMainBillContext(mainBillEntity).getProperytMapping().get(UnitConvertPluginMainBillConstant.MAINBILL_UNITKEY);
        MainEntityType mainBillType = EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey(mainUnitField)) {
            return mainBillType.getAllFields().get(mainUnitField).getParent().getName();
        }
        return null;
    }

    /**
     * Runs once the target bills exist. It buckets bills by unit source, validates the resolved
     * field names, loads core bill units with one query and one unit load, and then converts each
     * collected row.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // 每次转换重新解析字段标识
        CommonContext.get().getProperytMapping().clear();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Target bills of the main entity type, looked up by the type's string form.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        BillEntityType tgtMainType =  getTgtMainType();
        String tgtTypeName = tgtMainType.getName();
        log.info(getLogMsg("切换单位开始"));
        // These three lists are index-aligned: position i holds a row, its destination unit and
        // its core bill query row (null for BIZUNIT rows), and the final loops read all three by
        // the same index.
        List<DynamicObject> convertEntryInfos = new ArrayList<>();
        List<DynamicObject> convertUnitInfos = new ArrayList<>();
        List<DynamicObject> mainBillInfos = new ArrayList<>();
        List<DynamicObject> fromMainBillRecs = new ArrayList<>();
        List<DynamicObject> fromCurAppRecs = new ArrayList<>();
        // Bills with an empty or NULL unit source, or any value other than the two known ones, are
        // left untouched.
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            String unitSource = bill.getString(getUnitSource());
            if (StringUtils.isEmpty(unitSource) || "NULL".equals(unitSource)) {
                continue;
            }
            if ("MAINBILLUNIT".equals(unitSource)) {
                fromMainBillRecs.add(bill);
            } else if ("BIZUNIT".equals(unitSource)) {
                fromCurAppRecs.add(bill);
            }
        }
        // Returning here means none of the field checks below run when no bill asks for a unit
        // change.
        if(fromMainBillRecs.size() == 0 && fromCurAppRecs.size() == 0) {
            return;
        }

        // Resolves every target field name for this conversion into the mapping cleared above.
        Map<String, String> propertyMapping = getCommonContext().getProperytMapping();
        String materialField = propertyMapping.get(UnitConvertPluginConstant.MATERIALKEY);
        String baseUnitField = propertyMapping.get(UnitConvertPluginConstant.BASEUNITKEY);
        String baseQtyField = propertyMapping.get(UnitConvertPluginConstant.BASEQTYKEY);

        // Each check below throws a KDBizException with a localized message naming the target type
        // and the missing field, which aborts the conversion for every bill, not just the
        // offending one.
        if(!tgtMainType.getAllFields().containsKey(getUnitSource())) {
            String unitSourceExistsMsg =
                String.format(ResManager.loadKDString("%1$s：“计量单位来源”标识%2$s不存在，请确认对应的字段标识。", "XBillUnitConvertPlugin_1", "occ-ocbase-formplugin"), tgtTypeName, getUnitSource());
            throw new KDBizException(unitSourceExistsMsg);
        }
        if(!tgtMainType.getAllFields().containsKey(materialField)) {
            String materialExistsMsg =
                String.format(ResManager.loadKDString("%1$s：“物料”标识%2$s不存在，请确认对应的字段标识。", "XBillUnitConvertPlugin_2", "occ-ocbase-formplugin"), tgtTypeName, materialField);
            throw new KDBizException(materialExistsMsg);
        }
        if(!tgtMainType.getAllFields().containsKey(propertyMapping.get(UnitConvertPluginConstant.UNITKEY))) {
            String unitExistsMsg = String.format(ResManager.loadKDString("%1$s：“计量单位”标识%2$s不存在，请确认对应的字段标识。", "XBillUnitConvertPlugin_3", "occ-ocbase-formplugin"), tgtTypeName, propertyMapping.get(UnitConvertPluginConstant.UNITKEY));
            throw new KDBizException(unitExistsMsg);
        }
        if(!tgtMainType.getAllFields().containsKey(propertyMapping.get(UnitConvertPluginConstant.QTYKEY))) {
            String qtyExistsMsg = String.format(ResManager.loadKDString("%1$s：“数量”标识%2$s不存在，请确认对应的字段标识。", "XBillUnitConvertPlugin_4", "occ-ocbase-formplugin"), tgtTypeName, propertyMapping.get(UnitConvertPluginConstant.QTYKEY));
            throw new KDBizException(qtyExistsMsg);
        }
        // A resolved price field must exist and must come with a resolved currency field; the same
        // rule follows for the tax price.
        if (StringUtils.isNotEmpty(propertyMapping.get(UnitConvertPluginConstant.PRICEKEY))) {
            if (!tgtMainType.getAllFields().containsKey(propertyMapping.get(UnitConvertPluginConstant.PRICEKEY))) {
                String priceExistsMsg = String.format(ResManager.loadKDString("%1$s：“单价”标识%2$s不存在，请确认对应的字段标识。", "XBillUnitConvertPlugin_5", "occ-ocbase-formplugin"), tgtTypeName, propertyMapping.get(UnitConvertPluginConstant.PRICEKEY));
                throw new KDBizException(priceExistsMsg);
            }
            if (StringUtils.isEmpty(propertyMapping.get(UnitConvertPluginConstant.CURRENCYKEY))) {
                String taxPriceExistsMsg = String.format(ResManager.loadKDString("%1$s：“币别”标识未被设置。", "XBillUnitConvertPlugin_6", "occ-ocbase-formplugin"), tgtTypeName);
                throw new KDBizException(taxPriceExistsMsg);
            }
        }
        if (StringUtils.isNotEmpty(propertyMapping.get(UnitConvertPluginConstant.TAXPRICEKEY))) {
            if (!tgtMainType.getAllFields().containsKey(propertyMapping.get(UnitConvertPluginConstant.TAXPRICEKEY))) {
                String taxPriceExistsMsg = String.format(ResManager.loadKDString("%1$s：“含税单价”标识%2$s不存在，请确认对应的字段标识。", "XBillUnitConvertPlugin_7", "occ-ocbase-formplugin"), tgtTypeName, propertyMapping.get(UnitConvertPluginConstant.TAXPRICEKEY));
                throw new KDBizException(taxPriceExistsMsg);
            }
            if (StringUtils.isEmpty(propertyMapping.get(UnitConvertPluginConstant.CURRENCYKEY))) {
                String taxPriceExistsMsg = String.format(ResManager.loadKDString("%1$s：“币别”标识未被设置。", "XBillUnitConvertPlugin_6", "occ-ocbase-formplugin"), tgtTypeName);
                throw new KDBizException(taxPriceExistsMsg);
            }
        }
        // The currency field is only checked for existence here; its value is not read later in
        // this class.
        if (StringUtils.isNotEmpty(propertyMapping.get(UnitConvertPluginConstant.CURRENCYKEY))) {
            if (!tgtMainType.getAllFields().containsKey(propertyMapping.get(UnitConvertPluginConstant.CURRENCYKEY))) {
                String currencyExistsMsg = String.format(ResManager.loadKDString("%1$s：“币别”标识%2$s不存在，请确认对应的字段标识。", "XBillUnitConvertPlugin_8", "occ-ocbase-formplugin"), tgtTypeName, propertyMapping.get(UnitConvertPluginConstant.CURRENCYKEY));
                throw new KDBizException(currencyExistsMsg);
            }
        }

        if (StringUtils.isNotEmpty(propertyMapping.get(UnitConvertPluginConstant.DISCOUNTTYPEKEY))) {
            if (!tgtMainType.getAllFields().containsKey(propertyMapping.get(UnitConvertPluginConstant.DISCOUNTTYPEKEY))) {
                String discountTypeExistsMsg = String.format(ResManager.loadKDString("%1$s：“折扣方式”标识%2$s不存在，请确认对应的字段标识。", "XBillUnitConvertPlugin_9", "occ-ocbase-formplugin"), tgtTypeName, propertyMapping.get(UnitConvertPluginConstant.DISCOUNTTYPEKEY));
                throw new KDBizException(discountTypeExistsMsg);
            }
        }

        if (StringUtils.isNotEmpty(propertyMapping.get(UnitConvertPluginConstant.DISCOUNTRATEKEY))) {
            if (!tgtMainType.getAllFields().containsKey(propertyMapping.get(UnitConvertPluginConstant.DISCOUNTRATEKEY))) {
                String discountRateExistsMsg = String.format(ResManager.loadKDString("%1$s：“单位折扣”标识%2$s不存在，请确认对应的字段标识。", "XBillUnitConvertPlugin_10", "occ-ocbase-formplugin"), tgtTypeName, propertyMapping.get(UnitConvertPluginConstant.DISCOUNTRATEKEY));
                throw new KDBizException(discountRateExistsMsg);
            }
        }


        log.info(getLogMsg("来源为核心单据记录条数为") + fromMainBillRecs.size());
        log.info(getLogMsg("来源为核心单据记录获取单位开始"));
        // Core bill header IDs from every MAINBILLUNIT row; a set, so an ID shared by several rows
        // is queried once.
        Set<Object> mainBillSet = new HashSet<Object>(16);
        String mainBillEntity = "";
        if (fromMainBillRecs.size() > 0) {
            // The three link fields are checked only when at least one bill takes its unit from a
            // core bill.
            if (!tgtMainType.getAllFields().containsKey(propertyMapping.get(UnitConvertPluginConstant.MAINBILLENTITYKEY))) {
                String mainbillEntityExistsMsg = String.format(ResManager.loadKDString("%1$s：“核心单据实体”标识%2$s不存在，请确认对应的字段标识。", "XBillUnitConvertPlugin_11", "occ-ocbase-formplugin"), tgtTypeName, propertyMapping.get(UnitConvertPluginConstant.MAINBILLENTITYKEY));
                throw new KDBizException(mainbillEntityExistsMsg);
            }
            if (!tgtMainType.getAllFields().containsKey(propertyMapping.get(UnitConvertPluginConstant.MAINBILLIDKEY))) {
                String mainbillIDExistsMsg = String.format(ResManager.loadKDString("%1$s：“核心单据实体”标识%2$s不存在，请确认对应的字段标识。", "XBillUnitConvertPlugin_11", "occ-ocbase-formplugin"), tgtTypeName, propertyMapping.get(UnitConvertPluginConstant.MAINBILLIDKEY));
                throw new KDBizException(mainbillIDExistsMsg);
            }
            if (!tgtMainType.getAllFields().containsKey(propertyMapping.get(UnitConvertPluginConstant.MAINBILLENTRYIDKEY))) {
                String mainbillEntryIDExistsMsg = String.format(ResManager.loadKDString("%1$s：“核心单据实体”标识%2$s不存在，请确认对应的字段标识。", "XBillUnitConvertPlugin_11", "occ-ocbase-formplugin"), tgtTypeName, propertyMapping.get(UnitConvertPluginConstant.MAINBILLENTRYIDKEY));
                throw new KDBizException(mainbillEntryIDExistsMsg);
            }
            // 获取核心单据对应的ID
            for (DynamicObject bill : fromMainBillRecs) {
                DynamicObjectCollection entryColl = bill.getDynamicObjectCollection(getBillEntry());
                if (entryColl != null) {
                    for (DynamicObject entryInfo : entryColl) {
                        // 核心单据ID
                        Object mainbillID = entryInfo.get(propertyMapping.get(UnitConvertPluginConstant.MAINBILLIDKEY));
                        // mainBillEntity keeps the value from the last row that names a core bill.
                        // That single entity is used for the query, the map keys and the lookups below.
                        String rowMainBillEntity = entryInfo.getString(propertyMapping.get(UnitConvertPluginConstant.MAINBILLENTITYKEY));
                        // Rows with no entity name, or a null or zero ID, are treated as not
                        // linked to a core bill and are skipped.
                        if (StringUtils.isNotEmpty(rowMainBillEntity) && mainbillID != null && !Long.valueOf(0L).equals(mainbillID)) {
                            mainBillEntity = rowMainBillEntity;
                            mainBillSet.add(mainbillID);
                        }
                    }
                }
            }
        }
        // 通过核心单据获取核心单据的单位
        Map<String, DynamicObject> mainBillUnitMap = new HashMap<String, DynamicObject>();
        // Both maps are keyed by entity name plus core bill entry ID via generateMainUnitKey: one
        // holds the entry's unit record, the other the whole query row that field copying reads.
        Map<String, DynamicObject> mainBillInfoMap = new HashMap<String, DynamicObject>();
        if (mainBillSet.size() > 0) {
            Set<String> selector = new HashSet<String>(16);
            Map<String, String> mainbillPropertyMapping = getMainBillContext(mainBillEntity).getProperytMapping();
            // Selecting the entry ID as entry.id makes each query row one core bill entry; the
            // header id is selected too, and the filter matches header IDs, so every entry of each
            // listed core bill is returned.
            String mainbillentryIDSelect = getMainBillSelectField(mainBillEntity, "id");
            selector.add(mainbillentryIDSelect);
            String mainbillentryUnitSelect = getMainBillSelectField(mainBillEntity,
                mainbillPropertyMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_UNITKEY));
            selector.add(mainbillentryUnitSelect);
            selector.add("id");
            // Price-related core bill fields join the selector only when isPriceInfoFromMainBill
            // returns true; header-level fields are added without an entry prefix.
            if (isPriceInfoFromMainBill()) {
                Set<Map.Entry<String, String>> entryFields = mainBillToEntryFieldMapping.entrySet();
                Iterator<Map.Entry<String, String>> entryFieldsIt = entryFields.iterator();
                while (entryFieldsIt.hasNext()) {
                    selector.add(getMainBillSelectField(mainBillEntity,
                            mainbillPropertyMapping.get(entryFieldsIt.next().getValue())));
                }
                Set<Map.Entry<String, String>> billFields = mainBillToBillFieldMapping.entrySet();
                Iterator<Map.Entry<String, String>> billFieldsIt = billFields.iterator();
                while (billFieldsIt.hasNext()) {
                    selector.add(mainbillPropertyMapping.get(billFieldsIt.next().getValue()));
                }
            }
            // The set removes duplicate field names before they are joined into the
            // comma-separated select list.
            String selectFields = String.join(",", selector);
            DynamicObjectCollection mainBillColl =
                QueryServiceHelper.query(mainBillEntity, selectFields, new QFilter[] {new QFilter("id", "in", mainBillSet)});
            // Distinct unit IDs of all returned core bill entries, so every unit record is loaded
            // once.
            Set<Long> mainUnitIDS = new HashSet<Long>(16);
            for (DynamicObject mainBill : mainBillColl) {
                mainUnitIDS.add(mainBill.getLong(mainbillentryUnitSelect));
            }
            // Every unit is loaded in one call with ID, precision and rounding code, and the rows
            // below look it up by the unit ID read from each row.
            Map<Object, DynamicObject> unitsCache =
                BusinessDataServiceHelper.loadFromCache("bd_measureunits", "id," + UNIT_PRECISION + "," + UNIT_PRECISIONTYPE,
                    new QFilter[] {new QFilter("id", "in", mainUnitIDS)});

            // Each query row maps its entry to its unit record; an entry whose unit ID was not
            // among the loaded units maps to null and is skipped below.
            for (DynamicObject mainBill : mainBillColl) {
                Object mainEntryID = mainBill.get(mainbillentryIDSelect);
                mainBillUnitMap.put(generateMainUnitKey(mainBillEntity, mainEntryID),
                    unitsCache.get(mainBill.getLong(mainbillentryUnitSelect)));
                mainBillInfoMap.put(generateMainUnitKey(mainBillEntity, mainEntryID), mainBill);
            }
        }

        log.info(getLogMsg("来源为核心单据记录获取单位结束"));
        log.info(getLogMsg("来源为核心单据记录设置单位开始"));

        // 设置核心单据来源的单位信息
        for (DynamicObject bill : fromMainBillRecs) {
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection(getBillEntry());
            if (entryColl != null) {
                for (DynamicObject entryInfo : entryColl) {
                    // 核心单据行ID
                    Object mainbillEntryID = entryInfo.get(propertyMapping.get(UnitConvertPluginConstant.MAINBILLENTRYIDKEY));
                    // mainBillEntity stays empty when no row named a core bill, and then no row in
                    // this loop is converted.
                    if (StringUtils.isNotEmpty(mainBillEntity) && mainbillEntryID != null && !Long.valueOf(0L).equals(mainbillEntryID)) {
                        DynamicObject convertUnit =
                            mainBillUnitMap.get(generateMainUnitKey(mainBillEntity, mainbillEntryID));
                        // Rows whose entry was not returned by the query, or that have no
                        // material, keep their unit, quantity and price unchanged.
                        if (convertUnit != null && entryInfo.getDynamicObject(materialField) != null) {
                            convertEntryInfos.add(entryInfo);
                            convertUnitInfos.add(convertUnit);
                            mainBillInfos.add(mainBillInfoMap.get(generateMainUnitKey(mainBillEntity, mainbillEntryID)));
                        }
                    }
                }
            }
        }

        log.info(getLogMsg("来源为核心单据记录设置单位结束"));
        log.info(getLogMsg("来源为当前应用单据记录为") + fromCurAppRecs.size());
        log.info(getLogMsg("来源为当前应用设置单位开始"));
        // The material field's base entity decides both the BIZUNIT unit field and, further down,
        // how the material master is reached.
        BasedataProp materialProp = (BasedataProp)tgtMainType.getAllFields().get(materialField);
        String materialInfoEntity = materialProp.getBaseEntityId();
        if (materialInfoMap.get(materialInfoEntity) != null) {
            for (DynamicObject bill : fromCurAppRecs) {
                DynamicObjectCollection entryColl = bill.getDynamicObjectCollection(getBillEntry());
                if (entryColl != null) {
                    for (DynamicObject entryInfo : entryColl) {
                        DynamicObject materialInfo = entryInfo.getDynamicObject(materialField);
                        if (materialInfo != null) {
                            // 物料对应的单位
                            DynamicObject convertUnit = materialInfo.getDynamicObject(materialInfoMap.get(materialInfoEntity));
                            if (convertUnit != null) {
                                convertEntryInfos.add(entryInfo);
                                convertUnitInfos.add(convertUnit);
                                // Adding null keeps mainBillInfos aligned with the other two lists
                                // and sends the row to the local price-scaling branch.
                                mainBillInfos.add(null);
                            }
                        }
                    }
                }
            }
        }

        log.info(getLogMsg("来源为当前应用设置单位结束"));

        if ("bd_material".equals(materialInfoEntity)) { // 使用老基础资料方式
            for (int i = 0; i < convertEntryInfos.size(); i++) {
                DynamicObject entryInfo = convertEntryInfos.get(i);
                // Under bd_material the row's material object is itself passed as the master whose
                // key getMUConvFraction uses.
                DynamicObject materialMaster = entryInfo.getDynamicObject(materialField);
                convertQtyAndPriceInfo(entryInfo, materialMaster, convertUnitInfos.get(i), mainBillInfos.get(i));
            }
        } else { // 使用基础资料方式进行开发,material为基础资料单据用MASTERID成员变量
            for (int i = 0; i < convertEntryInfos.size(); i++) {
                DynamicObject entryInfo = convertEntryInfos.get(i);
                DynamicObject material = entryInfo.getDynamicObject(materialField);
                // Here the material refers to a different base entity, so its masterid reference
                // supplies the key used for ratio lookups.
                DynamicObject materialMaster = material.getDynamicObject("masterid");
                convertQtyAndPriceInfo(entryInfo, materialMaster, convertUnitInfos.get(i), mainBillInfos.get(i));
            }
        }
    }

    /**
     * Converts one row to convertUnit. The quantity step scales by numerator over denominator at
     * the destination unit's precision; the price step scales by the inverse ratio taken from the
     * row's original unit. Example: 12 of a unit with ratio 1/12 to the destination become 12 × 1
     * / 12 = 1, and a price of 5 becomes 5 × 12 / 1 = 60, so 12 × 5 and 1 × 60 give the same
     * amount.
     */
    private void convertQtyAndPriceInfo(DynamicObject entryInfo, DynamicObject materialMaster,
        DynamicObject convertUnit, DynamicObject mainBillEntryInfo) {
        Map<String, String> propertyMapping = this.getCommonContext().getProperytMapping();
        // Read before the quantity step replaces the unit field, so the price ratio below is based
        // on the row's original unit.
        DynamicObject beforeUnit = entryInfo.getDynamicObject(propertyMapping.get(UnitConvertPluginConstant.UNITKEY));
        BigDecimal beforeQty = entryInfo.getBigDecimal(propertyMapping.get(UnitConvertPluginConstant.QTYKEY));

        // Null when no base unit field was resolved, when the field is empty on the row, or when
        // the path has more than two segments.
        DynamicObject baseUnit = getBaseUnitValue(entryInfo, propertyMapping.get(UnitConvertPluginConstant.BASEUNITKEY));
        int[] muBaseConv = null;
        int[] muConv = null;
        DynamicObject actualBeforeUnit = null;
        BigDecimal actualBeforeQty = BigDecimal.ZERO;
        // 优先判断基本单位
        if (baseUnit != null
            && StringUtils.isNotEmpty(propertyMapping.get(UnitConvertPluginConstant.BASEQTYKEY))) {
            // The base unit wins only when a base quantity field was also resolved; the base
            // quantity is then the amount converted into the destination unit.
            BigDecimal baseQty = entryInfo.getBigDecimal(propertyMapping.get(UnitConvertPluginConstant.BASEQTYKEY));
            actualBeforeUnit = baseUnit;
            actualBeforeQty = baseQty;
        } else if (beforeUnit != null) { // 判断单位
            actualBeforeUnit = beforeUnit;
            actualBeforeQty = beforeQty;
        }
        if (actualBeforeUnit != null) {
            int[] muQtyConv = this.getMUConvFraction((Long)materialMaster.getPkValue(),
                (Long)actualBeforeUnit.getPkValue(), (Long)convertUnit.getPkValue(), isMuConvFromCache());
            // muBaseConv receives the quantity ratio whenever the row has a base unit, whichever
            // unit the quantity actually started from; it is only passed to afterUnitConvert.
            if (baseUnit != null) {
                muBaseConv = muQtyConv;
            }
            if (muQtyConv != null) {
                int numerator = muQtyConv[0];
                int denominator = muQtyConv[1];
                // 如果转换率不为0
                if (denominator != 0) {
                    entryInfo.set(propertyMapping.get(UnitConvertPluginConstant.UNITKEY), convertUnit);
                    // divide takes the int rounding code from getPrecisionType. Example: 10 × 1 /
                    // 3 at precision 2 gives 3.33 under code 4 or 1, and 3.34 under code 0.
                    BigDecimal qty =
                        actualBeforeQty.multiply(new BigDecimal(numerator))
                            .divide(new BigDecimal(denominator), getPrecision(convertUnit), getPrecisionType(convertUnit));
                    entryInfo.set(propertyMapping.get(UnitConvertPluginConstant.QTYKEY), qty);
                } else {
                    // A zero denominator leaves both unit and quantity unchanged, and the message
                    // is only logged.
                    log.info(getLogMsg("物料:" + materialMaster.getString("number") + "基本单位转换率不存在。"));
                }
            }
        }
        // Price conversion looks up its own ratio from the original unit, independent of the
        // base-unit quantity path above.
        if (beforeUnit != null) {
            muConv = this.getMUConvFraction((Long)materialMaster.getPkValue(), (Long)beforeUnit.getPkValue(),
                (Long)convertUnit.getPkValue(), isMuConvFromCache());
            if (muConv != null) {
                int numerator = muConv[0];
                int denominator = muConv[1];
                // With a core bill row and copying enabled, price, tax and discount values are
                // taken from the core bill instead of being rescaled.
                if (mainBillEntryInfo != null && isPriceInfoFromMainBill()) {
                    // 单据字段的信息来源于核心单据行

                    mainBillToEntryFieldMapping.forEach((k, v) -> {
                        // A pair is copied only when both the target and core-bill field names
                        // resolved; the core-bill value is read with the same entry prefix used
                        // when the query selector was built.
                        String pField = propertyMapping.get(k);
                        String vField = propertyMapping.get(v);
                        if (StringUtils.isNotEmpty(pField) && StringUtils.isNotEmpty(vField)) {
                            if(UnitConvertPluginConstant.DISCOUNTTYPEKEY.equals(k)) {
                                Object discounttype = mainBillEntryInfo
                                    .get(getMainBillSelectField(entryInfo.getString(propertyMapping.get(UnitConvertPluginConstant.MAINBILLENTITYKEY)), vField));
                                // Core bill discount type codes A and B are renamed for some
                                // target types before being stored.
                                discounttype = transferDiscountTypeValue(discounttype);
                                entryInfo.set(pField, discounttype);
                            } else {
                                entryInfo.set(pField, mainBillEntryInfo
                                    .get(getMainBillSelectField(entryInfo.getString(propertyMapping.get(UnitConvertPluginConstant.MAINBILLENTITYKEY)), vField)));
                            }
                        }
                    });

                    mainBillToBillFieldMapping.forEach((k, v) -> {
                        String pField = propertyMapping.get(k);
                        String vField = propertyMapping.get(v);
                        // Header-level values go onto the row's parent bill and are read from the
                        // query row without a prefix, as they were selected.
                        if (StringUtils.isNotEmpty(pField) && StringUtils.isNotEmpty(vField)) {
                            ((DynamicObject)entryInfo.getParent()).set(pField, mainBillEntryInfo.get(vField));
                        }
                    });
                } else {
                    String priceField = propertyMapping.get(UnitConvertPluginConstant.PRICEKEY);
                    String taxPriceField = propertyMapping.get(UnitConvertPluginConstant.TAXPRICEKEY);
                    String discountTypeField = propertyMapping.get(UnitConvertPluginConstant.DISCOUNTTYPEKEY);
                    String discountRateField = propertyMapping.get(UnitConvertPluginConstant.DISCOUNTRATEKEY);
                    if (StringUtils.isNotEmpty(priceField)) {
                        // A null price counts as zero, so the row ends with an explicit zero price
                        // at scale 10.
                        BigDecimal beforePrice = entryInfo.getBigDecimal(priceField) == null ? BigDecimal.ZERO
                            : entryInfo.getBigDecimal(priceField);
                        // Prices scale by denominator over numerator, the inverse of the quantity
                        // ratio, which keeps the line amount; the result has 10 decimals, rounded
                        // half-up.
                        BigDecimal afterPrice = beforePrice.multiply(new BigDecimal(denominator))
                            .divide(new BigDecimal(numerator), CUR_PRICEPRECISION, RoundingMode.HALF_UP);
                        entryInfo.set(priceField, afterPrice);
                    }
                    if (StringUtils.isNotEmpty(taxPriceField)) {
                        BigDecimal beforeTaxPrice = entryInfo.getBigDecimal(taxPriceField) == null ? BigDecimal.ZERO
                            : entryInfo.getBigDecimal(taxPriceField);
                        BigDecimal afterTaxPrice = beforeTaxPrice.multiply(new BigDecimal(denominator))
                            .divide(new BigDecimal(numerator), CUR_PRICEPRECISION, RoundingMode.HALF_UP);
                        entryInfo.set(taxPriceField, afterTaxPrice);
                    }
                    if (StringUtils.isNotEmpty(discountTypeField)) {
                        String discountType = entryInfo.getString(discountTypeField);
                        // Only per-unit discounts, B or PERUNIT, are rescaled like a price; other
                        // types, such as a percentage, do not depend on the unit and are left as
                        // they are.
                        if ("B".equals(discountType) || "PERUNIT".equals(discountType)) {
                            if (StringUtils.isNotEmpty(discountRateField)) {
                                BigDecimal beforeDiscountRate = entryInfo.getBigDecimal(discountRateField) == null
                                    ? BigDecimal.ZERO : entryInfo.getBigDecimal(discountRateField);
                                BigDecimal afterDiscountRate =
                                    beforeDiscountRate.multiply(new BigDecimal(denominator)).divide(new BigDecimal(numerator),
                                        CUR_PRICEPRECISION, RoundingMode.HALF_UP);
                                entryInfo.set(discountRateField, afterDiscountRate);
                            }
                        }
                    }

                    // 重新计算单价以及含税单价
                    String isTaxField = propertyMapping.get(UnitConvertPluginConstant.ISTAXKEY);
                    String taxRateField = propertyMapping.get(UnitConvertPluginConstant.TAXRATEKEY);
                    // Recalculation needs all four field names. The header's tax flag sets the
                    // direction: with tax included, price = tax price / (1 + rate / 100);
                    // otherwise tax price = price × (1 + rate / 100). Example: rate 13 and tax
                    // price 113 give a price of 100.0000000000.
                    if (StringUtils.isNotEmpty(priceField) && StringUtils.isNotEmpty(taxPriceField)
                        && StringUtils.isNotEmpty(taxRateField) && StringUtils.isNotEmpty(isTaxField)) {
                        // The tax flag is read from the row's parent bill, so every row of one
                        // bill is recalculated in the same direction.
                        boolean isTax = ((DynamicObject)entryInfo.getParent()).getBoolean(isTaxField);
                        BigDecimal afterPrice = entryInfo.getBigDecimal(priceField);
                        BigDecimal afterTaxPrice = entryInfo.getBigDecimal(taxPriceField);
                        BigDecimal taxRate = entryInfo.getBigDecimal(taxRateField) == null ? BigDecimal.ZERO
                            : entryInfo.getBigDecimal(taxRateField);
                        if (isTax) {
                            // movePointLeft(2) turns a percentage rate into a fraction, for
                            // example 13 into 0.13, so the divisor becomes 1.13.
                            afterPrice = afterTaxPrice.divide(BigDecimal.ONE.add(taxRate.movePointLeft(2)),
                                CUR_PRICEPRECISION, RoundingMode.HALF_UP);
                            entryInfo.set(priceField, afterPrice);
                        } else {
                            afterTaxPrice = afterPrice.multiply(BigDecimal.ONE.add(taxRate.movePointLeft(2))).setScale(
                                CUR_PRICEPRECISION, RoundingMode.HALF_UP);
                            entryInfo.set(taxPriceField, afterTaxPrice);
                        }
                    }
                }
            } else {
                // With no ratio, prices stay as they were, though the quantity step may still have
                // changed the unit and quantity.
                log.info(getLogMsg("物料:" + materialMaster.getString("number") + "转换率不存在。"));
            }
        }
        // Runs for every row passed in, converted or not; muBaseConv and muConv may be null, and
        // beforeUnit is the unit the row had on entry.
        this.afterUnitConvert(entryInfo, muBaseConv, muConv, beforeUnit, convertUnit, mainBillEntryInfo);
    }

    /**
     * For the five target entity names listed, A becomes PERCENT and B becomes PERUNIT; any other
     * value, and any other target, passes through unchanged.
     */
    private Object transferDiscountTypeValue(Object discounttype) {
        BillEntityType tgtMainType =  getTgtMainType();
        String tgtMainName = tgtMainType.getName();
        if("ap_finapbill".equals(tgtMainName) || "ar_finarbill".equals(tgtMainName) || "ar_busbill".equals(tgtMainName)
             || "ap_busbill".equals(tgtMainName) || "ar_revcfmbill".equals(tgtMainName)) {
            if("A".equals(discounttype)) {
                discounttype = "PERCENT";
            } else if("B".equals(discounttype)) {
                discounttype = "PERUNIT";
            }
        }
        return discounttype;
    }

    /**
     * 单据字段信息是否来源于核心单据-单位以另外方式获取
     */
    private boolean isPriceInfoFromMainBill() {
        // With false, core bill rows still supply the unit, but prices are rescaled locally and
        // core bill price fields are not queried.
        return false;
    }

    private String getLogMsg(String msg) {
        // Prefixes every log message with convertUnit= so that all lines from this plugin share a
        // marker.
        return new StringBuilder("convertUnit=").append(msg).toString();
    }

    private String generateMainUnitKey(String k, Object billentryID) {
        // Joins without a separator, for example entity X and ID 42 give X42; afterConvert always
        // passes the same entity within one conversion, so keys differ only by ID.
        return new StringBuilder(k).append(billentryID).toString();
    }

    private String getMainBillSelectField(String mainBillEntity, String field) {
        // Example: field unit on core bill entry entity e gives e.unit; the entry name is derived
        // again on each call through getMainBillEntry.
        return new StringBuilder(getMainBillEntry(mainBillEntity)).append(".").append(field).toString();
    }

    /**
     * 获取基本单位值
     *
     * @param entryInfo 分录行
     * @param baseUnitField 基本单位字段标识，可为"物料.baseunit"形式
     */
    private DynamicObject getBaseUnitValue(DynamicObject entryInfo, String baseUnitField) {
        if (StringUtils.isNotEmpty(baseUnitField)) {
            // A single segment is read straight off the row; two segments read the first as a
            // reference and the second from it, so material.baseunit gives the material's base
            // unit. Three or more segments give null.
            String[] fields = baseUnitField.split(SPLIT_DOT);
            if (fields.length == 1) {
                return entryInfo.getDynamicObject(baseUnitField);
            } else if (fields.length == 2) {
                return entryInfo.getDynamicObject(fields[0]).getDynamicObject(fields[1]);
            }
        }
        return null;
    }

    /**
     * Per-thread holder for field-name mappings and custom values. afterConvert, getCommonContext
     * and getMainBillContext all reach it through get(), so the resolved names are shared across
     * those calls on one thread.
     */
    public static class CommonContext {
        private CommonContext() {
        }

        /**
         * 获取自定义内容
         *
         * @return
         */
        public Map<String, Object> getCustVariable() {
            // Created lazily, so callers never get null and can put values straight into the
            // returned map.
            if (custVariable == null) {
                custVariable = new HashMap<String, Object>();
            }
            return custVariable;
        }

        /**
         * 获取实体ID
         *
         * @return
         */
        public String getEntityId() {
            return entityId;
        }

        /**
         * 赋值实体ID
         *
         * @param entityId
         */
        public void setEntityId(String entityId) {
            this.entityId = entityId;
        }

        /**
         * 获取字段标识映射
         *
         * @return
         */
        public Map<String, String> getProperytMapping() {
            // Created lazily on first access; afterConvert clears this map rather than replacing
            // it, so the same instance lives for the thread's lifetime.
            if (propertyMapping == null) {
                propertyMapping = new HashMap<String, String>();
            }
            return propertyMapping;
        }

        /**
         * Each thread gets its own context on first use; afterConvert clears its mappings at the
         * start of each conversion.
         */
        private static ThreadLocal<CommonContext> current = new ThreadLocal<CommonContext>();

        /**
         * 获取当前线程的上下文对象
         *
         * @return
         */
        public static XBillUnitConvertPlugin.CommonContext get() {
            // The first call on a thread creates and stores the context; later calls on that
            // thread return the same object.
            XBillUnitConvertPlugin.CommonContext commonContext = current.get();
            if (commonContext == null) {
                commonContext = new XBillUnitConvertPlugin.CommonContext();
                current.set(commonContext);
            }
            return commonContext;
        }

        private String entityId;
        private Map<String, String> propertyMapping;
        private Map<String, Object> custVariable;
    }

    /**
     * 获取主辅转换关系
     *
     * @param materialId
     * @param srcUnit
     * @param desUnit
     * @param fromCache 是否从缓存中获取
     * @return
     */
    private int[] getMUConvFraction(Long materialId, Long srcUnit, Long desUnit, boolean fromCache) {
        // A null or zero material or unit ID yields null, which makes convertQtyAndPriceInfo skip
        // the corresponding quantity or price step.
        if (materialId == null || Long.valueOf("0").equals(materialId) || srcUnit == null
            || Long.valueOf("0").equals(srcUnit) || desUnit == null || Long.valueOf("0").equals(desUnit)) {
            return null;
        } else if (srcUnit.equals(desUnit)) {
            // The same source and destination unit give 1/1 with no lookup; the quantity is still
            // divided by 1 at the destination precision, so it may be rounded.
            return new int[] {1, 1};
        } else {
            Map<String, Integer> timelyMuConv = null;
            if (fromCache) {
                // One key per material and unit pair in a fixed order, for example material 100
                // from unit 7 to unit 8 gives getMUConv_100_7_8; the reverse direction is a
                // separate entry.
                String cacheKey = "getMUConv_" + materialId + "_" + srcUnit + "_" + desUnit;
                Object cached = AppCacheUtils.get(cacheKey, Map.class);
                // The instanceof test also handles a missing entry, since null is not a Map, and
                // falls through to the database lookup.
                if (cached instanceof Map) {
                    timelyMuConv = (Map<String, Integer>)cached;
                } else {
                    DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
                    // Only initialized records are cached, as a numerator and denominator map
                    // stored for the default timeout of 300 seconds.
                    if (muConv != null && muConv.isInitialized()) {
                        timelyMuConv = new HashMap<>(16);
                        timelyMuConv.put("numerator", muConv.getInt("numerator"));
                        timelyMuConv.put("denominator", muConv.getInt("denominator"));
                        AppCacheUtils.put(cacheKey, timelyMuConv);
                    }
                }
            } else {
                // The uncached path builds the same two-entry map but does not put it into the
                // cache.
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
                if (muConv != null) {
                    timelyMuConv = new HashMap<>(16);
                    timelyMuConv.put("numerator", muConv.getInt("numerator"));
                    timelyMuConv.put("denominator", muConv.getInt("denominator"));
                }
            }
            if (timelyMuConv != null) {
                // The result is numerator first, denominator second; a quantity is multiplied by
                // the first and divided by the second.
                int numerator = timelyMuConv.get("numerator").intValue();
                int denominator = timelyMuConv.get("denominator").intValue();
                return new int[] {numerator, denominator};
            }
        }
        return null;
    }

    /**
     * 获取单位精度
     *
     * @param unit
     * @return
     */
    private int getPrecision(DynamicObject unit) {
        // Precision 10 is used only when no unit record is available; otherwise the unit's stored
        // precision is the scale of the converted quantity.
        int precision = 10;
        if (unit != null) {
            precision = unit.getInt(UNIT_PRECISION);
        }
        return precision;
    }

    /**
     * 获取精度类型
     *
     * @param unit
     * @return BigDecimal舍入方式：精度计算方式为1时返回4（ROUND_HALF_UP，四舍五入），为2时返回1（ROUND_DOWN，直接舍弃），
     *         为3时返回0（ROUND_UP，自动进一），其余返回4
     */
    private int getPrecisionType(DynamicObject unit) {
        int precisionType = 4;
        // A blank rounding setting, or a value other than 1, 2 or 3, keeps the half-up default of
        // 4.
        if (unit != null && kd.bos.dataentity.utils.StringUtils.isNotBlank(unit.get(UNIT_PRECISIONTYPE))) {
            String precisionAccount = unit.getString(UNIT_PRECISIONTYPE);
            switch (precisionAccount) {
                case "1":
                    precisionType = 4;
                    break;
                case "2":
                    precisionType = 1;
                    break;
                case "3":
                    precisionType = 0;
                    break;
            }
        }
        return precisionType;
    }

    public static class AppCacheUtils {
        /**
         * Every method works on one shared application cache obtained by the fixed name shown, so
         * entries are visible to all callers that use this class.
         */
        private static IBusinessAppCache cache = BusinessAppCache.get("msbd");
        /**
         * Lifetime in seconds applied by the two-argument put, which is the one getMUConvFraction
         * uses.
         */
        public static final int timeout = 300;
        public static final int timeout_short = 180;// 3分钟

        public static void put(String key, Object value) {
            cache.put(key, value, timeout);
        }

        /**
         * Stores the value for the given number of seconds instead of the default lifetime.
         */
        public static void put(String key, Object value, int seconds) {
            cache.put(key, value, seconds);// 保存多少秒
        }

        public static <T> T get(String key, Class<T> type) {
            return cache.get(key, type);
        }

        public static void remove(String key) {
            cache.remove(key);
        }

        public static void clear() {
            cache.clear();
        }
    }
}
