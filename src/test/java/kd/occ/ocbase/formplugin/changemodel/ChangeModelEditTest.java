/*
 * Exercises the change-model edit form through an in-memory FormView. Tests pick a source bill and
 * a change bill, then drive toolbar items, field clicks, close callbacks and hyperlinks, and read
 * back the mappingentity rows, notifications and shown forms. A BeforeAll step saves five form
 * metadata records, whose inheritpath and istemplate values decide which bills are offered as
 * change bills. Each test opens a new view with a fresh plugin, so entry rows never carry over
 * between tests. The saved metadata and the change-model cache region are shared.
 */
package kd.occ.ocbase.formplugin.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.BusinessAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ChangeModelEditTest {
    private FormView view;
    private BillModel model;
    private ChangeModelEdit plugin;

    /**
     * Id and number are set to the same string, so lookups by id, such as the picker's offered
     * list, return these numbers.
     */
    private static void formMeta(String number, String inheritPath, boolean template) {
        DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        meta.set("id", number);
        meta.set("number", number);
        meta.set("inheritpath", inheritPath);
        meta.set("istemplate", template);
        SaveServiceHelper.save(new DynamicObject[] {meta});
    }

    @BeforeAll
    static void bills() {
        formMeta("ocbase_testsrc", "", false);
        // ocbase_testx and ocbase_testxbad carry inheritance paths, and ocbase_testxtpl is a
        // template. The picker test expects only the first two to be offered for ocbase_testsrc,
        // and none for ocbase_testbill.
        formMeta("ocbase_testx", "BASE01,SRCMETA01", false);
        formMeta("ocbase_testxbad", "SRCMETA01", false);
        formMeta("ocbase_testxtpl", "SRCMETA01", true);
        formMeta("ocbase_testbill", "", false);
    }

    @BeforeEach
    void open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ocbase_changemodel");
        plugin = new ChangeModelEdit();
        view = FormView.open(parameter, null, plugin);
        model = (BillModel) view.getModel();
    }

    /**
     * Collects one field across all mapping rows in row order, and the assertions compare it as a
     * whole list.
     */
    private List<String> column(String field) {
        return model.getEntryEntity("mappingentity").stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    private void callBack(String actionId, Object data) {
        plugin.closedCallBack(new ClosedCallBackEvent(view, actionId, data));
    }

    /**
     * Each notification is an array whose second element is the message text. Only the latest one
     * is checked.
     */
    private String lastNotification() {
        return view.getNotifications().get(view.getNotifications().size() - 1)[1];
    }

    @Test
    void choosingTheChangeBillBuildsTheMappingRows() {
        model.setValue("srcbill", "ocbase_testsrc");
        model.setValue("xbill", "ocbase_testx");
        // Selecting both bills fills one row per change-bill field, header fields first and then
        // billentry fields. Display names join the entity caption and the field caption with a
        // dot, and every row's clear link starts as "clear".
        assertEquals(Arrays.asList("billno", "changer", "changedate", "remark", "customer", "material", "qty", "changetype", "srcentryid"),
                column("targetfield"));
        assertEquals("单据头.备注", column("targetfieldname").get(3));
        assertEquals("明细.物料", column("targetfieldname").get(5));
        assertTrue(column("clearsourcefield").stream().allMatch("clear"::equals));

        model.deleteEntryData("mappingentity");
        model.batchCreateNewEntryRow("mappingentity", 1);
        // Refresh keeps the rows already present and appends the missing ones. Starting from one
        // remark row, it ends with 9 rows, and remark stays first.
        model.setValue("targetfield", "remark", 0);
        view.<Toolbar>getControl("tbar_mappingentity").itemClick("btn_entry_refresh");
        assertEquals(9, column("targetfield").size());
        assertEquals("remark", column("targetfield").get(0));

        // Switching to ocbase_testxbad rebuilds the list from that bill, which yields only four
        // header fields.
        model.setValue("xbill", "ocbase_testxbad");
        assertEquals(Arrays.asList("billno", "changer", "changedate", "changetype"), column("targetfield"));

        // Clearing the source bill also clears the change bill and the mapping rows, after which
        // refresh only warns.
        model.setValue("srcbill", null);
        assertNull(model.getValue("xbill"));
        assertEquals(0, model.getEntryRowCount("mappingentity"));
        view.<Toolbar>getControl("tbar_mappingentity").itemClick("btn_entry_refresh");
        assertEquals("请先选择变更单", lastNotification());
    }

    @Test
    void changeBillPickerOffersOnlyInheritingBills() {
        // Without a source bill, the change-bill picker opens nothing and notifies instead. The
        // same happens when the chosen source has no bill offered for it.
        view.<Control>getControl("xbill").click();
        assertEquals("选择变更单前，请先选择源单", lastNotification());
        assertTrue(view.getShownForms().isEmpty());

        model.setValue("srcbill", "ocbase_testbill");
        view.<Control>getControl("xbill").click();
        assertEquals("没有可用的变更单，请先选择正确的源单", lastNotification());
        assertTrue(view.getShownForms().isEmpty());

        model.setValue("srcbill", "ocbase_testsrc");
        view.<Control>getControl("xbill").click();
        ListShowParameter picker = (ListShowParameter) view.getShownForms().get(0);
        // The picker's own QFilters are run against bos_formmeta to see which ids it would list.
        // The template ocbase_testxtpl must be absent.
        List<Object> offered = QueryServiceHelper.query("bos_formmeta", "id",
                picker.getListFilterParameter().getQFilters().toArray(new kd.bos.orm.query.QFilter[0]))
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(Arrays.asList("ocbase_testx", "ocbase_testxbad"), offered);
    }

    @Test
    void fieldPickersOpenTheTreeAndFillTheRow() {
        // With a row but no change bill, clicking the target field only notifies.
        model.createNewEntryRow("mappingentity");
        view.<Control>getControl("targetfield").click();
        assertEquals("请选择变更单", lastNotification());
        model.deleteEntryData("mappingentity");
        model.setValue("srcbill", "ocbase_testsrc");
        model.setValue("xbill", "ocbase_testx");
        // Row 3 holds remark, so picking remark again is reported as a duplicate rather than
        // written.
        model.setEntryCurrentRowIndex("mappingentity", 3);
        view.<Control>getControl("targetfield").click();
        FormShowParameter picker = view.getShownForms().get(0);
        assertEquals("botp_selectfield", picker.getFormId());
        assertEquals(ShowType.Modal, picker.getOpenStyle().getShowType());
        assertTrue(((String) picker.getCustomParam("treenodes")).contains("\"id\":\"remark\""));

        callBack("targetfieldcallback", "remark");
        assertEquals("标识:remark，名称:单据头.备注已存在，不能重复添加", lastNotification());
        // An entry field path gets the entry key prefixed, giving billentry.material.name, and its
        // name gets the entry caption. material.masterid.name would go one level deeper and is
        // refused with the level-limit message.
        callBack("targetfieldcallback", "material.name");
        assertEquals("billentry.material.name", model.getValue("targetfield", 3));
        assertEquals("明细.物料.name", model.getValue("targetfieldname", 3));
        callBack("targetfieldcallback", "material.masterid.name");
        assertEquals("选择的属性层级不能超过3级", lastNotification());

        model.setEntryCurrentRowIndex("mappingentity", 0);
        // The source field picker opens as the second shown form. Its callback writes the key and
        // the header-prefixed name to the current row 0.
        view.<Control>getControl("sourcefieldname").click();
        assertEquals(2, view.getShownForms().size());
        callBack("sourcefieldcallback", "customer");
        assertEquals("customer", model.getValue("sourcefield", 0));
        assertEquals("单据头.客户", model.getValue("sourcefieldname", 0));
    }

    @Test
    void autoMatchFillsRowsWithoutSourceAndHyperlinkClears() {
        model.setValue("srcbill", "ocbase_testsrc");
        model.setValue("xbill", "ocbase_testx");
        // Row 0 already has a source field. Auto-match must leave it and fill each row that lacks
        // one by matching keys in the source bill. changetype and srcentryid have no match and
        // stay empty; the list compares them as null.
        model.setValue("sourcefield", "billno", 0);
        view.<Toolbar>getControl("tbar_mappingentity").itemClick("btn_automatchfield");
        assertEquals(Arrays.asList("billno", "changer", "changedate", "remark", "customer", "material", "qty", null, null),
                column("sourcefield").stream().map(s -> "".equals(s) ? null : s).collect(Collectors.toList()));
        assertEquals("明细.数量", model.getValue("sourcefieldname", 6));
        // Row 6 (qty) is expected with canwriteback true, and row 0 (billno) with canlog false.
        assertEquals(true, model.getValue("canwriteback", 6));
        assertEquals(false, model.getValue("canlog", 0));

        // The clear hyperlink empties both the source key and its name on that row.
        view.<EntryGrid>getControl("mappingentity").hyperLinkClick("clearsourcefield", 6);
        assertEquals("", model.getValue("sourcefield", 6));
        assertEquals("", model.getValue("sourcefieldname", 6));
    }

    /**
     * Adds one xbillentryentity row naming a change-bill entry together with its change-type and
     * source-id fields. The check reads these rows.
     */
    private void registerEntry(String entry, String changeType, String srcId) {
        int row = model.createNewEntryRow("xbillentryentity");
        model.setValue("xbillentry", entry, row);
        model.setValue("changetypefield", changeType, row);
        model.setValue("srcidfield", srcId, row);
    }

    @Test
    void checkPassesForAGoodPairAndListsEachFault() {
        model.setValue("srcbill", "ocbase_testsrc");
        model.setValue("xbill", "ocbase_testx");
        registerEntry("billentry", "changetype", "srcentryid");
        registerEntry("billentry_lk", "lkchangetype", "lksrcid");
        // The matching pair passes with a single success notification.
        view.<Toolbar>getControl("toolbarap").itemClick("bar_check");
        assertEquals("检测配置通过", lastNotification());

        // For ocbase_testxbad, the check gathers every fault into one shown result instead of
        // stopping at the first. The order is: the save-operation plugin, the bizvalid operation,
        // the header validstatus property, then the billentry srcentryid property.
        model.setValue("xbill", "ocbase_testxbad");
        view.<Toolbar>getControl("toolbarap").itemClick("bar_check");
        List<String> errors = view.getShownResult().getAllErrorInfo().stream().map(e -> e.getMessage()).collect(Collectors.toList());
        assertEquals(Arrays.asList("ocbase_testxbad单据的save操作未配置kd.occ.ocbase.opplugin.changemodel.XBillSaveOp插件",
                "ocbase_testxbad单据的bizvalid操作未配置", "ocbase_testxbad单据单据头validstatus属性未配置",
                "ocbase_testxbad单据billentry单据体srcentryid属性未配置"), errors);
        assertEquals("检测配置未通过", view.getShownResult().getMessage());
    }

    @Test
    void pluginRowsAreAddedAndModified() {
        // Script plugins are not supported, so this button only notifies.
        view.<Toolbar>getControl("tbar_plugin").itemClick("baraddjsplugin");
        assertEquals("暂时没有支持脚本插件，请留步...", lastNotification());
        view.<Toolbar>getControl("tbar_plugin").itemClick("baraddplugin");
        assertEquals("ide_registerplugin", view.getShownForms().get(0).getFormId());
        Map<String, Object> added = new HashMap<>();
        added.put("ClassName", "kd.occ.demo.DemoPlugin");
        added.put("Enabled", true);
        // The registration form returns a map with ClassName and Enabled. The new plugin row gets
        // the class name and plugintype "0".
        callBack("addplugincallback", added);
        assertEquals("kd.occ.demo.DemoPlugin", model.getValue("classname", 0));
        assertEquals("0", model.getValue("plugintype", 0));

        // Modify opens a second form that carries the current row key and that row's plugin as a
        // map. Its callback updates pluginenable and the stored JSON, which holds the flag under
        // the key enabled.
        view.<Toolbar>getControl("tbar_plugin").itemClick("barmodifyplugin");
        FormShowParameter modify = view.getShownForms().get(1);
        assertEquals(0, modify.getCustomParam("rowKey"));
        assertEquals("kd.occ.demo.DemoPlugin", ((Map<?, ?>) modify.getCustomParam("plugin")).get("ClassName"));
        added.put("Enabled", false);
        callBack("modifyplugincallback", added);
        assertEquals(false, model.getValue("pluginenable", 0));
        assertTrue(((String) model.getValue("pluginjson", 0)).contains("\"enabled\":false"));
    }

    @Test
    void saveClearsTheChangeModelCache() {
        // Seeds an entry keyed by the change-bill number. Saving the form must remove it from the
        // ocbase_changemodel cache region.
        BusinessAppCache.get("ocbase_changemodel").put("ocbase_testx", "model", 300);
        view.invokeOperation("save");
        assertNull(BusinessAppCache.get("ocbase_changemodel").get("ocbase_testx", String.class));
    }
}
