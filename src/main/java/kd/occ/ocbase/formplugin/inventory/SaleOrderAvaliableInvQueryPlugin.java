/*
 * Lists the stock available for the chosen sale-order items in one inventory organisation,
 * optionally one warehouse, matched against active over-sale policies for the sale channel. The
 * form is seeded from the caller's custom parameters, and query checks the input before refreshing
 * the view. The list's data provider then calls fillData, which calls getData. getData joins three
 * datasets: the selected items with their materials, inventory totals from the supply-chain
 * inventory service grouped by ten stock dimensions, and matching over-sale policy lines. fillData
 * regroups the joined rows by the same dimensions, and the item, stock organisation and warehouse
 * pickers are narrowed by filters built here.
 */
package kd.occ.ocbase.formplugin.inventory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.business.helper.ItemSaleContentHelper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;

/**
 * @description: 销售订单可用库存查询
 */
public class SaleOrderAvaliableInvQueryPlugin extends AbstractListPlugin implements ClickListener, BeforeF7SelectListener, CreateListDataProviderListener, BeforeBindDataListener {

    /**
     * Logger under the "ocdbd" category; queryAvailableInventory writes the inventory service
     * request and response to it as JSON.
     */
    private Log log = LogFactory.getLog(SaleOrderAvaliableInvQueryPlugin.class, "ocdbd");

    /**
     * Basedata fields whose F7 pickers registerListener hooks, so that beforeF7Select can attach a
     * filter; the switch there has one case for each entry.
     */
    private static final String[] F7_SELECT_FIELDS = {"itemids", "stockorg", "stock"};

    /**
     * Key of the bill list control whose rows come from the custom data provider built in
     * createListDataProvider.
     */
    private static final String AP_BILL_LIST = "billlistap";

    /**
     * Key of the button that click maps to query.
     */
    private static final String BTN_SEARCH = "search";

    private static final String KEY_HASALLPERMORGS = "hasAllPermOrgs";

    private static final String KEY_HASPERMORGS = "hasPermOrgs";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Every form value is seeded from the caller's custom parameters; where a key is absent,
        // 0L is passed as the id.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();


        //销售渠道
        Object channelId = customParams.getOrDefault("owner", 0L);
        // The sale organisation is read from the channel's saleorg reference, so the channel must
        // be set before saleorgid can be derived.
        this.getModel().setItemValueByID("salechannelid", channelId);
        DynamicObject saleChannel = (DynamicObject) this.getModel().getValue("salechannelid");
        long saleOrgId = DynamicObjectUtils.getPkValue(saleChannel, "saleorg");
        this.getModel().setItemValueByID("saleorgid", saleOrgId);

        //币别
        Object currencyId = customParams.getOrDefault("currency", 0L);
        this.getModel().setItemValueByID("currency", currencyId);

        //商品
        Object itemIds = customParams.getOrDefault("itemIdSet", null);
        // Items are taken only when the parameter is a fastjson JSONArray; its elements are set
        // directly as the multi-select value.
        if (!ObjectUtils.isEmpty(itemIds) && itemIds instanceof JSONArray) {
            this.getModel().setValue("itemids", ((JSONArray) itemIds).toArray());
        }

        //库存组织
        Object stockOrgId = customParams.getOrDefault("stockOrgId", 0L);
        this.getModel().setItemValueByID("stockorg", stockOrgId);

        //仓库
        Object warehouseId = customParams.getOrDefault("warehouseId", 0L);
        this.getModel().setItemValueByID("stock", warehouseId);
        // Queries at once only when the channel yields a sale organisation and items were passed;
        // query still requires a stock organisation and shows a tip without one.
        if (saleOrgId != 0L && !ObjectUtils.isEmpty(itemIds)) {
            this.query();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The list must route both data creation and binding to this plugin, or fillData is never
        // reached.
        BillList list = this.getView().getControl(AP_BILL_LIST);
        list.addCreateListDataProviderListener(this);
        list.addBeforeBindDataListener(this);
        // One F7 listener per entry of F7_SELECT_FIELDS; getControl is expected to return a
        // BasedataEdit for each key.
        for (String fieldKey : F7_SELECT_FIELDS) {
            BasedataEdit bdEdit = this.getView().getControl(fieldKey);
            bdEdit.addBeforeF7SelectListener(this);
        }

        this.addClickListeners(BTN_SEARCH);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Picks the filter by the property name; an unlisted field leaves the filter null, which
        // is still passed to F7Utils.
        String key = e.getProperty().getName();
        QFilter filter;
        switch (key) {
            case "itemids":
                filter = this.getItemsFilter();
                break;
            case "stockorg":
                filter = this.getStockOrgFilter();
                break;
            case "stock":
                filter = this.getStockFilter();
                break;
            default:
                filter = null;
        }

        if (StringUtils.equals(key, "itemids")) {
            // Only the item picker also receives the custom parameter isFromPos set to "1" for the
            // selection form.
            e.getFormShowParameter().setCustomParam("isFromPos", "1");
        }

        F7Utils.addCustomF7Filter(e, filter);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        // Only the search button triggers a query; other controls fall through after super.click.
        if (StringUtils.equals(ctrl.getKey(), BTN_SEARCH)) {
            this.query();
        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
        this.getModel().getDataEntity(true);
        ListDataProvider provider = new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(final int start, final int limit) {
                // super.getData is called only to obtain a collection bound to the list's row
                // type. Its rows are cleared and every computed row is added, so start and limit
                // do not page the result.
                DynamicObjectCollection rows = super.getData(start, limit);
                rows.clear();
                SaleOrderAvaliableInvQueryPlugin.this.fillData(rows);
                return rows;
            }
        };
        e.setListDataProvider(provider);
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent e) {
    }

    /**
     * Checks items first, then the stock organisation, stopping with a tip at the first one
     * missing. On success, the bill list listener is registered again and the view is updated so
     * that the list reloads through the provider.
     */
    private void query() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection items = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"itemids");

        if (CollectionUtils.isEmpty(items)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择商品。", "SaleOrderAvaliableInvQueryPlugin_5", "occ-ocbase-formplugin"));
            return;
        }

        long stockOrgId = DynamicObjectUtils.getPkValue(dataEntity,"stockorg");
        if (stockOrgId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择库存组织。", "SaleOrderAvaliableInvQueryPlugin_6", "occ-ocbase-formplugin"));
            return;
        }

        BillList list = this.getView().getControl(AP_BILL_LIST);
        list.addCreateListDataProviderListener(this);
        this.getView().updateView();

    }

    /**
     * Turns the joined rows from getData into list rows. An empty result leaves the collection
     * empty, so the list shows no rows.
     */
    private void fillData(DynamicObjectCollection rows) {
        List<Map<String, Object>> data = this.getData();
        if (CollectionUtils.isEmpty(data)) {
            return;
        }

        //按 组织、仓库、物料、辅助属性、库存类型、单位、保管者、货主 分组
        Map<String, List<Map<String, Object>>> map = data.stream().collect(Collectors.groupingBy(x -> {
            // The group key joins the ten stock dimensions from getGroupFields with '_'. It is the
            // same key getAvailableInvData sums by, so each group holds one inventory total and
            // can repeat it once per matched policy line.
            return StringUtils.join(this.getGroupFields(x), '_');
        }));
        for (Map.Entry<String, List<Map<String, Object>>> entry : map.entrySet()) {

            List<Map<String, Object>> value = entry.getValue();

            //小的优先
            int index = 0;
            // Within a group, rows are ordered by expected arrival date, earliest first, so the
            // earliest over-sale entry is the one that carries the stock quantities; rows without a
            // date go last.
            value.sort(Comparator.comparing(x -> getDate(x.get("exparrdate")), Comparator.nullsLast(Comparator.naturalOrder())));

            // index counts rows within the current group only; after the sort, index 0 is the row
            // with the earliest arrival date.
            for (Map<String, Object> item : value) {
                // Ids come from the running row count, so they run 0, 1, 2 and so on across all
                // groups in the order the rows are added.
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.set("id", rows.size());
                row.set("itemid_id", this.getLongValue(item.getOrDefault("itemid", 0L)));
                row.set("materialid_id", this.getLongValue(item.getOrDefault("material", 0L)));
                row.set("auxptyid_id", this.getLongValue(item.getOrDefault("auxpty", 0L)));
                row.set("invtypeid_id", this.getLongValue(item.getOrDefault("invtype", 0L)));
                row.set("stockorgid_id", this.getLongValue(item.getOrDefault("org", 0L)));
                row.set("warehouseid_id", this.getLongValue(item.getOrDefault("warehouse", 0L)));
                row.set("unitid_id", this.getLongValue(item.getOrDefault("unit", 0L)));

                Date exparrDate = getDate(item.get("exparrdate"));

                BigDecimal qty;
                BigDecimal reserveQty;
                BigDecimal avbQty;
                // The stock quantities are shown only once per group. Example: a total of qty 100
                // joined to policy lines dated the 5th and the 10th yields two rows; the 5th shows
                // 100, the 10th shows 0, and each keeps its own canoversaleqty.
                if (index == 0) {
                    qty = BigDecimalUtil.toBigDecimal(item.getOrDefault("qty", BigDecimal.ZERO));
                    reserveQty = BigDecimalUtil.toBigDecimal(item.getOrDefault("reserveqty", BigDecimal.ZERO));
                    // The joined column is named avbbqty, while the list property is avbqty.
                    avbQty = BigDecimalUtil.toBigDecimal(item.getOrDefault("avbbqty", BigDecimal.ZERO));
                } else {
                    qty = BigDecimal.ZERO;
                    reserveQty = BigDecimal.ZERO;
                    avbQty = BigDecimal.ZERO;
                }
                row.set("qty", qty);
                row.set("reserveqty", reserveQty);
                row.set("avbqty", avbQty);
                // Unlike the stock quantities, the over-sale quantity belongs to the policy line,
                // so it is set on every row.
                row.set("canoversaleqty", BigDecimalUtil.toBigDecimal(item.getOrDefault("canoversaleqty", BigDecimal.ZERO)));

                row.set("exparrdate", exparrDate);
                // The "bos_org" default applies only when the key is absent from the map, not when
                // its value is null.
                row.set("keepertype", String.valueOf(item.getOrDefault("keepertype", "bos_org")));
                row.set("keeper_id", this.getLongValue(item.getOrDefault("keeper", 0L)));
                row.set("ownertype", String.valueOf(item.getOrDefault("ownertype", "bos_org")));
                row.set("owner_id", this.getLongValue(item.getOrDefault("owner", 0L)));
                // Loads the referenced basedata objects named by the *_id values just set, so the
                // list can display them.
                BusinessDataServiceHelper.loadRefence(new Object[]{row}, rows.getDynamicObjectType());
                rows.add(row);
                index++;
            }
        }

    }

    /**
     * Empty values map to null, which fillData's comparator sorts last; anything else is turned
     * into text and parsed by DateUtil.getDateFormat.
     */
    private Date getDate(Object data) {
        if (!ObjectUtils.isEmpty(data)) {
            return DateUtil.getDateFormat(String.valueOf(data));
        }

        return null;
    }

    /**
     * Converts through the text form, so the value must print as a decimal long; a null becomes
     * the text null, and Long.valueOf then throws NumberFormatException.
     */
    private Long getLongValue(Object data) {
        return Long.valueOf(String.valueOf(data));
    }

    /**
     * Limits the item picker to the goods the sale channel may sell in the chosen currency, as
     * returned by ItemSaleContentHelper under the key goodsid.
     */
    private QFilter getItemsFilter() {
        DynamicObject saleBranch = (DynamicObject) this.getModel().getValue("salechannelid");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // 获取可售商品范围
        if (!ObjectUtils.isEmpty(saleBranch) && !ObjectUtils.isEmpty(currency)) {
            long branchId = DynamicObjectUtils.getPkValue(saleBranch);
            long currencyId = DynamicObjectUtils.getPkValue(currency);

            List<Map<String, Long>> saleContent = ItemSaleContentHelper.getItemSaleContent(branchId, currencyId);

            List<Long> itemIds = new ArrayList<>();
            if (!CollectionUtils.isEmpty(saleContent)) {
                saleContent.forEach(x -> {
                    itemIds.add(x.get("goodsid"));
                });
            }

            // An empty sale-content list still produces an "in" filter, with an empty id list.
            return new QFilter("id", QCP.in, itemIds);
        }

        // Without both a channel and a currency, the user gets a tip, and a filter that matches
        // nothing keeps the picker empty.
        this.getView().showTipNotification(ResManager.loadKDString("销售门店或结算币别信息异常。", "SaleOrderAvaliableInvQueryPlugin_7", "occ-ocbase-formplugin"));
        return F7Utils.getEveFalseFilter();
    }

    private QFilter getStockOrgFilter() {
        // The supply-chain service supplies the inventory organisations that have been started; a
        // null or empty result yields a filter that matches nothing.
        Long[] startedInvOrgs = (Long[]) DispatchServiceHelper.invokeBizService("scmc", "im", "IStorageOrgService", "getStartedInvOrgIDs");
        if (startedInvOrgs != null && startedInvOrgs.length > 0) {
            QFilter filter = new QFilter("fisinventory", QCP.equals, Boolean.TRUE);
            long userId = UserServiceHelper.getCurrentUserId();
            HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(userId);
            // A null permission result is treated like full permission and falls to the else
            // branch.
            if (userHasPermOrgs != null && !userHasPermOrgs.hasAllOrgPerm()) {
                List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
                // retainAll changes the list returned by the permission result in place, keeping
                // only permitted organisations that are also started. Example: permitted 1, 2, 3
                // and started 2, 3, 4 leave 2 and 3.
                hasPermOrgs.retainAll(Arrays.asList(startedInvOrgs));
                filter.and("id", QCP.in, hasPermOrgs.stream().distinct().collect(Collectors.toList()));
            } else {
                // With full organisation permission, every started organisation is offered, with
                // duplicates removed.
                filter.and("id", QCP.in, Arrays.stream(startedInvOrgs).distinct().collect(Collectors.toList()));
            }

            return filter;
        } else {
            return F7Utils.getEveFalseFilter();
        }
    }

    private QFilter getStockFilter() {
        // Warehouses depend on the stock organisation, so it must be picked first; otherwise the
        // user gets a tip and an empty picker.
        DynamicObject stockOrg = (DynamicObject) this.getModel().getValue("stockorg");
        long stockOrgId = DynamicObjectUtils.getPkValue(stockOrg);
        if (stockOrgId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入库存组织信息。", "SaleOrderAvaliableInvQueryPlugin_8", "occ-ocbase-formplugin"));
            return F7Utils.getEveFalseFilter();
        } else {
            // Asks the supply-chain warehouse service for the warehouses set up under that single
            // organisation, and limits the picker to those ids.
            List<Long> lstStockId = (List) DispatchServiceHelper.invokeBizService("scmc", "im", "IWareHouseService", "getAllSetupWarehouseIDs", new Object[]{Collections.singletonList(stockOrgId)});
            return new QFilter("id", QCP.in, lstStockId);
        }
    }


    /**
     * Matches policies whose shopscope is "0", or whose shop scope entries include the given
     * branch id.
     */
    private QFilter getPolicyBranchFilter(long branchId) {
        QFilter filter = new QFilter("shopscope", QCP.equals, "0");
        filter.or("shopscopeentity.shopid.id", QCP.equals, branchId);
        return filter;
    }

    private List<Map<String, Object>> getData() {

        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // Builds three datasets. Inventory is right-joined to the items on material, so every
        // inventory row is kept and gains the itemid of each item sharing that material. The
        // result is then left-joined to the policy lines on material, org, warehouse, invtype and
        // unit, so one inventory row becomes one row per matching policy line, or one row with
        // null exparrdate and canoversaleqty when none match.
        DataSet baseData = this.getBaseData(dataEntity);
        DataSet availableInvData = this.getAvailableInvData(dataEntity);
        DataSet overSalePolicyData = this.getOverSalePolicyData(dataEntity);

        // right join
        DataSet matchInvData = baseData.rightJoin(availableInvData).on("material", "material")
                .select(this.getSelectFieldsAboutBase(), this.getSelectFieldsAboutInv()).finish();

        //left join overSalePolicyData
        DataSet matchData = matchInvData.leftJoin(overSalePolicyData).on("material", "material")
                .on("org", "org").on("warehouse", "warehouse").on("invtype", "invtype")
                .on("unit", "unit")
                .select(getSelectFields(), this.getSelectFieldsAboutOverSale())
                .finish();

        // Copies each joined row into a HashMap keyed by field name and closes the dataset once it
        // is read; null column values are stored as nulls.
        if (matchData != null) {
            String[] fieldNames = matchData.getRowMeta().getFieldNames();
            //过滤后的库存数据
            List<Map<String, Object>> list = new ArrayList<>(20);
            while (matchData.hasNext()) {
                Row row = matchData.next();
                Map<String, Object> map = new HashMap<>(16);
                for (String fieldName : fieldNames) {
                    map.put(fieldName, row.get(fieldName));
                }
                list.add(map);
            }
            matchData.close();

            return list;
        }
        return new ArrayList<>();



    }

    /**
     * One row per selected item: the stock organisation, the item id and the item's material id.
     * Only itemid is taken from this side in the join.
     */
    private DataSet getBaseData(DynamicObject dataEntity) {
        DataSetBuilder dataSetBuilder = this.buildBaseDataSet();
        DynamicObjectCollection items = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"itemids");
        Set<DynamicObject> itemSet = items.stream().map(x -> DynamicObjectUtils.getDynamicObject(x, "fbasedataid")).collect(Collectors.toSet());
        // With no items, an empty dataset that still has the schema is returned, so the joins in
        // getData can still run.
        if (CollectionUtils.isEmpty(itemSet)) {
            return dataSetBuilder.build();
        }
        long stockOrgId = DynamicObjectUtils.getPkValue(dataEntity,"stockorg");

        for (DynamicObject item : itemSet) {
            dataSetBuilder.append(stockOrgId, DynamicObjectUtils.getPkValue(item), DynamicObjectUtils.getPkValue(item, "material"));
        }
        return dataSetBuilder.build();

    }

    /**
     * Loads the over-sale policy lines that apply to the sale channel now. The policy's resource
     * stock organisation and warehouse become org and warehouse, so they can be joined to
     * inventory.
     */
    private DataSet getOverSalePolicyData(DynamicObject dataEntity) {
        long branchId = DynamicObjectUtils.getPkValue(dataEntity,"salechannelid");
        long stockOrgId = DynamicObjectUtils.getPkValue(dataEntity,"stockorg");
        long stockId = DynamicObjectUtils.getPkValue(dataEntity,"stock");
        DynamicObjectCollection items = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"itemids");
        Set<Long> itemIds = items.stream().map(x -> DynamicObjectUtils.getPkValue(x, "fbasedataid")).collect(Collectors.toSet());

        String selectFields = "id, resoustockid.stockorg.id as org, resoustockid.stock.id as warehouse, policyentity.material.id as material, policyentity.unit.id as unit, policyentity.invtype.id as invtype, policyentity.exparrdate as exparrdate, policyentity.canoversaleqty as canoversaleqty";
        // Besides the common status filter and the branch scope, only policies of oversaletype "1"
        // qualify, with line iscontrol true and rowenable "1".
        QFilter filter = F7Utils.getCommonStatusFilter();
        filter.and(this.getPolicyBranchFilter(branchId));
        filter.and("oversaletype", QCP.equals, "1");
        filter.and("policyentity.iscontrol", QCP.equals, Boolean.TRUE);
        filter.and("policyentity.rowenable", QCP.equals, "1");
        // The current time must fall within the line's begindt and enddt, both ends inclusive.
        filter.and("policyentity.begindt", "<=", TimeServiceHelper.now());
        filter.and("policyentity.enddt", ">=", TimeServiceHelper.now());
        // Rows are ordered by exparrdate, although fillData sorts each group again after the
        // joins.
        return QueryServiceHelper.queryDataSet("OverSaleData", "ococic_oversalepolicy", selectFields, filter.toArray(), "policyentity.exparrdate");
    }

    /**
     * Calls the inventory service and collapses its entries into one row per ten-dimension key. An
     * empty response returns an empty dataset that still has the schema.
     */
    private DataSet getAvailableInvData(DynamicObject dataEntity) {
        DataSetBuilder dataSetBuilder = this.buildAvailableInvDataSet();

        // 调用供应链现货(可用量)
        List<Map<String, Object>> availableInvData = this.queryAvailableInventory(dataEntity);
        if (CollectionUtils.isEmpty(availableInvData)) {
            return dataSetBuilder.build();
        }

        // 按 组织、仓库、物料、辅助属性、库存类型、单位、保管者、货主 分组
        Map<String, List<Map<String, Object>>> availableInvMap = availableInvData.stream().collect(Collectors.groupingBy(x -> {
            return StringUtils.join(this.getGroupFields(x), '_');
        }));
        for (Map.Entry<String, List<Map<String, Object>>> availableInvEntry : availableInvMap.entrySet()) {
            List<Map<String, Object>> value = availableInvEntry.getValue();
            // The dimension values are taken from the group's first entry; they are equal across
            // the group because they form the key.
            Map<String, Object> availableInvItem = value.get(0);

            // Quantities are summed within the group. Example: two entries for the same key with
            // qty 30 and 20 become one row with qty 50; avbbqty and reserveqty are summed the same
            // way.
            BigDecimal sumQty = value.stream().map(x -> BigDecimalUtil.toBigDecimal(x.get("qty"))).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal sumAvbQty = value.stream().map(x -> BigDecimalUtil.toBigDecimal(x.get("avbbqty"))).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal sumReserveQty = value.stream().map(x -> BigDecimalUtil.toBigDecimal(x.get("reserveqty"))).reduce(BigDecimal.ZERO, BigDecimal::add);
            // The append order must match the field order in buildAvailableInvDataSet.
            dataSetBuilder.append(availableInvItem.get("org"), availableInvItem.get("warehouse"), availableInvItem.get("material"), availableInvItem.get("auxpty"),
                    availableInvItem.get("invtype"), availableInvItem.get("unit"), availableInvItem.get("keepertype"), availableInvItem.get("keeper"),
                    availableInvItem.get("ownertype"), availableInvItem.get("owner"), sumQty, sumAvbQty, sumReserveQty);
        }

        return dataSetBuilder.build();
    }

    /**
     * Schema of the summed inventory rows; the names must match getSelectFieldsAboutInv and the
     * keys read in fillData.
     */
    private DataSetBuilder buildAvailableInvDataSet() {

        List<Field> fieldList = new ArrayList<>();
        fieldList.add(new Field("org", DataType.LongType));
        fieldList.add(new Field("warehouse", DataType.LongType));
        fieldList.add(new Field("material", DataType.LongType));
        fieldList.add(new Field("auxpty", DataType.LongType));
        fieldList.add(new Field("invtype", DataType.LongType));
        fieldList.add(new Field("unit", DataType.LongType));
        fieldList.add(new Field("keepertype", DataType.StringType));
        fieldList.add(new Field("keeper", DataType.LongType));
        fieldList.add(new Field("ownertype", DataType.StringType));
        fieldList.add(new Field("owner", DataType.LongType));
        fieldList.add(new Field("qty", DataType.BigDecimalType));
        fieldList.add(new Field("avbbqty", DataType.BigDecimalType));
        fieldList.add(new Field("reserveqty", DataType.BigDecimalType));
        RowMeta rowMeta = new RowMeta(fieldList.toArray(new Field[0]));
        return Algo.create("invAccQueryData").createDataSetBuilder(rowMeta);
    }

    /**
     * Schema for getBaseData, whose append calls pass org, item id and material in this order.
     */
    private DataSetBuilder buildBaseDataSet() {

        List<Field> fieldList = new ArrayList<>();
        fieldList.add(new Field("org", DataType.LongType));
        fieldList.add(new Field("itemid", DataType.LongType));
        fieldList.add(new Field("material", DataType.LongType));
        RowMeta rowMeta = new RowMeta(fieldList.toArray(new Field[0]));
        return Algo.create("baseData").createDataSetBuilder(rowMeta);
    }

    /**
     * Builds the inventory request as {data: {org: {id: [org]}, warehouse: {id: [warehouse]},
     * material: {id: [materials]}}}. The entries are LinkedHashMaps, so keys keep this order in
     * the logged JSON.
     */
    private List<Map<String, Object>> queryAvailableInventory(DynamicObject dataEntity) {

        LinkedHashMap<String, Object> paramData = new LinkedHashMap<>(3);

        // 库存组织
        LinkedHashMap<String, Object> stockOrgData = new LinkedHashMap<>(1);
        long stockOrgId = DynamicObjectUtils.getPkValue(dataEntity,"stockorg");
        stockOrgData.put("id", Collections.singleton(stockOrgId));
        paramData.put("org", stockOrgData);

        // 仓库
        LinkedHashMap<String, Object> stockData = new LinkedHashMap<>(1);
        long stockId = DynamicObjectUtils.getPkValue(dataEntity,"stock");
        // The warehouse key is sent only when a warehouse id above 0 is selected.
        if (stockId > 0) {
            stockData.put("id", Collections.singleton(stockId));
            paramData.put("warehouse", stockData);
        }
        // 商品
        LinkedHashMap<String, Object> itemsData = new LinkedHashMap<>(1);
        DynamicObjectCollection items = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"itemids");
        // Items are translated to their material ids, and a set removes repeats when several items
        // share one material.
        Set<Long> materialIds = items.stream().map(x -> DynamicObjectUtils.getPkValue(DynamicObjectUtils.getDynamicObject(x, "fbasedataid"), "material")).collect(Collectors.toSet());

        itemsData.put("id", materialIds);
        paramData.put("material", itemsData);

        Map<String, Object> params = new HashMap<>();
        params.put("data", paramData);

        log.info("供应链库存传参：" + JSONObject.toJSONString(params));

        // The returned list's maps are expected to carry the ten dimension keys plus qty, avbbqty
        // and reserveqty, which getAvailableInvData reads.
        List<Map<String, Object>> invAccQueryDataList = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "im", "InvAccQueryService", "invAccQueryExtForInner", new Object[]{params});
        log.info("供应链库存回参：" + JSONObject.toJSONString(invAccQueryDataList));
        return invAccQueryDataList;
    }

    /**
     * Ten stock dimensions in a fixed order. Example: org 1, warehouse 2, material 3, auxpty 0,
     * invtype 4, unit 5, keepertype bos_org, keeper 1, ownertype bos_org, owner 1 give the key
     * 1_2_3_0_4_5_bos_org_1_bos_org_1.
     */
    private Object[] getGroupFields(Map<String, Object> data) {
        return new Object[]{data.get("org"), data.get("warehouse"), data.get("material"),
                data.get("auxpty"), data.get("invtype"), data.get("unit"),
                data.get("keepertype"), data.get("keeper"), data.get("ownertype"), data.get("owner")};
    }

    /**
     * Columns kept from the items side of the first join.
     */
    private String[] getSelectFieldsAboutBase() {
        return new String[]{"itemid"};
    }

    /**
     * Columns kept from the inventory side of the first join.
     */
    private String[] getSelectFieldsAboutInv() {
        return new String[]{"org", "warehouse", "material", "auxpty",
                "invtype", "unit", "keepertype", "keeper", "ownertype", "owner", "qty", "avbbqty", "reserveqty"};
    }

    /**
     * After the first join, the columns are itemid followed by the inventory columns, so this
     * combined list is the left-side selection of the second join.
     */
    private String[] getSelectFields() {
        List<String> list = new ArrayList<>();
        list.addAll(Arrays.asList(this.getSelectFieldsAboutBase()));
        list.addAll(Arrays.asList(this.getSelectFieldsAboutInv()));
        return list.toArray(new String[list.size()]);
    }

    /**
     * Columns added from the policy side of the second join.
     */
    private String[] getSelectFieldsAboutOverSale() {
        return new String[]{"exparrdate", "canoversaleqty"};
    }

}
