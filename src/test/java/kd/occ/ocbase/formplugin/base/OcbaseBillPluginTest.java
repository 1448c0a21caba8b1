/*
 * Drives a bill plugin subclass through an audited bill opened in view mode to check quick change:
 * entering it, saving, leaving unsaved and unauditing, plus the row and reload helpers. The
 * subclass fixes which toolbar keys hide and which fields lock in quick change. It also logs the
 * three quick-change extension hooks, so each test can see the order in which the base plugin
 * calls them. Every test starts from a freshly saved bill with one entry row.
 */
package kd.occ.ocbase.formplugin.base;

import static kd.occ.ocbase.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.FormView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class OcbaseBillPluginTest {

    /** 单据插件：加一组审核前后都隐藏的按钮、一组禁用字段，并记下快速变更扩展的调用。 */
    static class TestBillPlugin extends OcbaseBillPlugin {
        /**
         * Hook names in call order; the tests expect entries only for calls made while quick
         * change is active.
         */
        final List<String> hooks = new ArrayList<>();
        String saveOption;

        @Override
        public void registerListener(EventObject e) {
            this.<BasedataEdit>getControl("customer").addBeforeF7SelectListener(this);
        }

        @Override
        protected String[] getQuickChangeDisvisibleFieldIdArray2EditAndAudit() {
            // Includes an empty key, which the test expects to hide nothing: the control with the
            // empty key stays visible.
            return new String[] {"bar_unaudit", "", "bar_new"};
        }

        @Override
        protected String[] getQuickChangeUnenableFieldIdArray() {
            return new String[] {"customer"};
        }

        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs args) {
            // Read after super so it sees the quickchange option the base plugin puts on the
            // operation: false outside quick change, true inside.
            super.beforeDoOperation(args);
            saveOption = ((FormOperate) args.getSource()).getOption().getVariableValue("quickchange");
        }

        @Override
        protected void beforeF7Select2QuickChange(BeforeF7SelectEvent e) {
            hooks.add("f7");
        }

        @Override
        protected void propertyChanged2QuickChange(PropertyChangedArgs e) {
            hooks.add("changed:" + e.getProperty().getName());
        }

        @Override
        protected void beforeDoOperation2QuickChange(BeforeDoOperationEventArgs e) {
            hooks.add("op:" + ((FormOperate) e.getSource()).getOperateKey());
        }
    }

    private long billId;
    private TestBillPlugin plugin;
    private FormView view;

    @BeforeEach
    void openAuditedBill() {
        // Status C makes the bill audited, and the single entry row means a new row lands at index
        // 1.
        billId = save("ocbase_testbill", "billno", "B001", "billstatus", "C", "remark", "原值",
                "entryentity", new Object[][] {{"qty", BigDecimal.ONE}});
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ocbase_testbill");
        parameter.setPkId(billId);
        parameter.setStatus(OperationStatus.VIEW);
        plugin = new TestBillPlugin();
        view = FormView.open(parameter, null, plugin);
    }

    private BillModel model() {
        return (BillModel) view.getModel();
    }

    @Test
    void quickChangeEntersEditAndHidesTheGroups() {
        view.getModel().setValue("remark", "变更前");
        view.<Control>getControl("customer").click();
        // Before quick change, neither the field change nor the F7 click reaches the quick-change
        // hooks.
        assertTrue(plugin.hooks.isEmpty());

        view.invokeOperation("quickchange");
        assertEquals("true", view.getPageCache().get("quickchange"));
        assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
        for (String key : new String[] {"bar_unaudit", "bar_new", "bar_delete", "bar_saveandnew", "bar_submit"}) {
            assertFalse(view.isVisible(key), key);
        }
        assertTrue(view.isVisible(""));
        assertFalse(view.isEnabled("customer"));
        // The subclass's non-empty keys merged with the base's keys give five keys in total.
        assertEquals(new String[] {"bar_unaudit", "bar_new", "bar_delete", "bar_saveandnew", "bar_submit"}.length,
                plugin.getQuickChangeDisvisibleFieldIdArray().length);

        view.getModel().setValue("remark", "变更后");
        view.<Control>getControl("customer").click();
        // The quickchange operation itself reaches the operation hook first, then the field
        // change, then the F7 click.
        assertEquals(List.of("op:quickchange", "changed:remark", "f7"), plugin.hooks);
    }

    @Test
    void saveCarriesTheModeAndEndsQuickChangeOnlyWhenSaved() {
        view.invokeOperation("save");
        // Outside quick change the save operation still carries the option, as the text false.
        assertEquals("false", plugin.saveOption);

        view.invokeOperation("quickchange");
        // An empty billno made mandatory makes this save fail. Quick change must survive that
        // failure with the data still marked as changed.
        view.getModel().setValue("billno", "");
        view.<kd.bos.form.field.FieldEdit>getControl("billno").setMustInput(true);
        view.invokeOperation("save");
        assertEquals("true", plugin.saveOption);
        assertEquals("true", view.getPageCache().get("quickchange"));
        assertTrue(model().isDataChanged());

        view.getModel().setValue("billno", "B001-1");
        view.invokeOperation("save");
        // A save that succeeds removes the cache key, clears the changed flag and shows the
        // audited-state buttons again.
        assertNull(view.getPageCache().get("quickchange"));
        assertFalse(model().isDataChanged());
        assertTrue(view.isVisible("bar_unaudit"));
    }

    @Test
    void leavingQuickChangeUnsavedRestoresTheStoredBill() {
        // Closing outside quick change keeps edits, so the field still holds the value typed
        // before the second close.
        view.<Toolbar>getControl("tbmain").itemClick("bar_close");
        view.getModel().setValue("remark", "未进入变更");
        view.<Toolbar>getControl("tbmain").itemClick("bar_close");
        assertEquals("未进入变更", view.getModel().getValue("remark"));

        view.invokeOperation("quickchange");
        view.getModel().setValue("remark", "改了");
        // Closing during quick change reloads the stored bill, so the remark reverts to its saved
        // value; closing the whole view does the same.
        view.<Toolbar>getControl("tbmain").itemClick("bar_close");
        assertEquals("原值", view.getModel().getValue("remark"));
        assertFalse(model().isDataChanged());

        view.getModel().setValue("remark", "又改了");
        view.close();
        assertEquals("原值", view.getModel().getValue("remark"));
        assertFalse(model().isDataChanged());
    }

    @Test
    void unauditShowsTheEditGroupAndEnablesAgain() {
        view.invokeOperation("quickchange");
        // Unaudit leaves the audited state: the submit button shows, the locked field is enabled
        // again and the unaudit button hides.
        view.invokeOperation("unaudit");
        assertTrue(view.isVisible("bar_submit"));
        assertTrue(view.isEnabled("customer"));
        assertFalse(view.isVisible("bar_unaudit"));
    }

    @Test
    void newEntryRowGetsAnIdAndItsIndex() {
        int index = plugin.createNewEntryRow("entryentity");
        assertEquals(1, index);
        assertNotEquals(0L, view.getModel().getEntryRowEntity("entryentity", index).getLong("id"));
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("qty", index));
    }

    @Test
    void reloadBringsBackTheStoredBillOrSaysItIsGone() {
        // Reloading by id discards an unsaved remark. Once the bill is deleted, reloading without
        // an id raises a business exception with its no-longer-exists message.
        view.getModel().setValue("remark", "未保存");
        plugin.reLoadPage(billId);
        assertEquals("原值", view.getModel().getValue("remark"));

        DeleteServiceHelper.delete("ocbase_testbill", new QFilter("id", "=", billId).toArray());
        KDBizException e = assertThrows(KDBizException.class, () -> plugin.reLoadPage());
        assertEquals("数据已不存在，可能被其他人删除了", e.getMessage());
    }
}
