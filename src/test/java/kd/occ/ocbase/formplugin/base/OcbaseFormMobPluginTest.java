/*
 * Exercises the mobile form plugin base classes against test forms opened under a freshly saved
 * current user. The areas covered are logout, listener wiring, field and entry helpers, styles,
 * record locks, user and order panels, the cart badge and extension forms. The open helper passes
 * the custom parameter from=home and can hang a form under a parent view, which the parent-chain
 * and badge tests use to build home, order and child stacks. Several tests read the actions,
 * commands and notifications the view queued, so their indexes depend on the order of calls in
 * each test.
 */
package kd.occ.ocbase.formplugin.base;

import static kd.occ.ocbase.TestData.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.BadgeInfo;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SessionManager;

class OcbaseFormMobPluginTest {

    /** 移动端表单插件，记下属性变化时的 triggerChangeEvent。 */
    static class MobPlugin extends OcbaseFormMobBusinessPlugin {
        /**
         * Each entry is the field name, the triggerChangeEvent flag and the row index, which is -1
         * for header fields.
         */
        final List<Object> changes = new ArrayList<>();

        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            changes.add(e.getProperty().getName() + ":" + triggerChangeEvent + ":" + getRowIndex(e));
        }
    }

    private MobPlugin plugin;
    private FormView view;

    private static FormView open(String formId, IFormView parent, OcbaseFormMobPlugin plugin) {
        // A mobile show parameter opens the forms as mobile forms, and every one carries from=home
        // for getParameter to read back.
        FormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("from", "home");
        return plugin == null ? FormView.open(parameter, parent) : FormView.open(parameter, parent, plugin);
    }

    @BeforeEach
    void openMobileForm() {
        RequestContext context = new RequestContext();
        // This saved user supplies the name, phone and picture that initUser shows, and owns the
        // carts and channel links that later tests create.
        context.setCurrUserId(save("bos_user", "name", "张三", "phone", "13800000000", "picturefield", "/img/a.png"));
        RequestContext.set(context);
        plugin = new MobPlugin();
        view = open("ocbase_testmob", null, plugin);
    }

    @Test
    void logoutOpensTheLogoutOrLoginUrl() {
        // logout(null) queues a plain logout address. With a form id it queues openUrl to the
        // mobile login page, whose redirect returns to that form with the equals sign of the inner
        // query encoded. Either way the session is removed.
        plugin.logout(null);
        plugin.logout("ocbase_testmob");
        String path = RequestContext.get().getClientFullContextPath();
        assertEquals(path + "auth/logout.do", ((Map<?, ?>) view.getActions().get(0)[1]).get("url"));
        assertEquals(path + "login-mobile.html?redirect=" + path + "mobile.html?form%3docbase_testmob",
                ((Map<?, ?>) view.getActions().get(1)[1]).get("url"));
        assertEquals("openUrl", view.getActions().get(1)[0]);
        assertTrue(SessionManager.isRemoved(RequestContext.get().getGlobalSessionId()));
    }

    @Test
    void listenersReceiveTheControlsEvents() {
        List<Object> events = new ArrayList<>();
        // An F7 listener on a nonexistent field is skipped quietly, while a row-click listener on
        // a nonexistent grid throws NullPointerException.
        plugin.addF7Listener(e -> events.add(e.getProperty().getName()), "customer", "nosuchfield");
        plugin.addTabSelectListener(e -> events.add(e.getTabKey()), "tabap");
        plugin.addRowClickListener(e -> events.add(e.getRow()), "cartentry");
        view.<BasedataEdit>getControl("customer").click();
        view.<Tab>getControl("tabap").selectTab("tab2");
        view.<CardEntry>getControl("cartentry").rowClick(3);
        // Events arrive in the order the controls were used: field name, tab key, then row index.
        assertEquals(Arrays.asList("customer", "tab2", 3), events);
        assertThrows(NullPointerException.class, () -> plugin.addRowClickListener(e -> { }, "nosuchgrid"));
    }

    @Test
    void fieldHelpersReadAndWriteTheModel() {
        long channel = save("ocdbd_channel", "name", "门店");
        // setOwnerF7Value writes the salechannel field, which is why the change log starts with
        // salechannel.
        plugin.setOwnerF7Value(channel);
        assertEquals(channel, plugin.getOwnerF7PKValue());
        assertEquals("门店", plugin.getF7Value("salechannel", -1).getString("name"));
        plugin.setWareHouseF7Value(null);
        assertNull(plugin.getWareHouseF7PKValue());
        plugin.setTextFieldValue("remark", "备注");
        assertEquals("备注", plugin.getTextFieldValue("remark"));

        // Passing false suppresses triggerChangeEvent for that one call only; the plain model
        // change made later reports true again.
        plugin.setValue("billno", "M1", false);
        int row = view.getModel().createNewEntryRow("cartentry");
        plugin.setValue("qty", BigDecimal.TEN, row, true);
        plugin.setF7Value("item", save("ocdbd_iteminfo", "name", "水"), row);
        // Header changes report row -1, and the new entry row, the first in its grid, reports row
        // 0.
        assertEquals(Arrays.asList("salechannel:true:-1", "remark:true:-1", "billno:false:-1", "qty:true:0", "item:true:0"),
                plugin.changes);
        assertEquals(BigDecimal.TEN, plugin.getValue("qty", row));
        plugin.setValue("qty", BigDecimal.ONE, row, false);
        view.getModel().setValue("remark", "改");
        assertEquals(Arrays.asList("qty:false:0", "remark:true:-1"), plugin.changes.subList(5, 7));
        assertEquals("水", plugin.getEntryF7Value("cartentry", "item", row).getString("name"));
        assertEquals(0, plugin.getCurrentRowIndex("cartentry"));

        assertFalse(plugin.getBooleanValue("urgent"));
        // A non-boolean field is rejected with a business exception whose message starts with the
        // field key.
        KDBizException e = assertThrows(KDBizException.class, () -> plugin.getBooleanValue("remark"));
        assertEquals("remark:不是boolean类型字段！", e.getMessage());

        assertTrue(plugin.isNewCreate());
        // Saving assigns the key, so isNewCreate turns false and getId matches the stored primary
        // key.
        view.invokeOperation("save");
        assertFalse(plugin.isNewCreate());
        assertEquals(view.getModel().getDataEntity().getPkValue(), plugin.getId());
        assertEquals("home", plugin.getParameter("from"));
        // A form opened without a status counts as add-new, and not as edit, view or import.
        assertTrue(plugin.isAddNew() && !plugin.isEdit() && !plugin.isView() && !plugin.isFromImport());

        plugin.setUnEnable(row, "qty");
        plugin.setDisVisible("remark");
        plugin.setMustInput("billno", true);
        plugin.setF7Filter("customer", new QFilter("id", "=", channel));
        // Per-row enablement uses the field key with the row appended after #, here qty#0.
        assertFalse(view.isEnabled("qty#0"));
        assertFalse(view.isVisible("remark"));
        assertTrue(view.<FieldEdit>getControl("billno").isMustInput());
        assertEquals("id", view.<BasedataEdit>getControl("customer").getQFilter().getProperty());
        // The unit handler is created once and then reused.
        assertSame(plugin.getUnitFormHandler(), plugin.getUnitFormHandler());
    }

    @Test
    void cardEntryRowsSelectAllAndNone() {
        view.getModel().batchCreateNewEntryRow("cartentry", 3);
        plugin.selectAllEntry("cartentry");
        // Selecting all on three rows marks indexes 0 to 2; unselecting all leaves none.
        assertArrayEquals(new int[] {0, 1, 2}, view.<CardEntry>getControl("cartentry").getSelectRows());
        plugin.unSelectAllEntry("cartentry");
        assertArrayEquals(new int[0], view.<CardEntry>getControl("cartentry").getSelectRows());
    }

    @Test
    void mobileFormOpensFloatingWithParamsAndCallback() {
        plugin.showMobileForm("ocbase_testmobext", "id", 7L);
        FormShowParameter shown = view.getShownForms().get(0);
        // The child form floats, carries the given key and value, and calls back this plugin with
        // the form id as its action id.
        assertEquals(ShowType.Floating, shown.getOpenStyle().getShowType());
        assertEquals(7L, shown.getCustomParam("id"));
        assertEquals("ocbase_testmobext", shown.getCloseCallBack().getActionId());
        assertSame(plugin, shown.getCloseCallBack().getPlugin());
    }

    @Test
    void parentViewIsFoundAnywhereUpTheChain() {
        FormView home = open("ocdma_homeindex", null, null);
        MobPlugin child = new MobPlugin();
        // The child sits two levels below home, so the search must climb past its direct parent.
        open("ocbase_testmob", open("ocbase_testmobext", home, null), child);
        assertTrue(child.isHasParentView("ocdma_homeindex"));
        assertFalse(child.isHasParentView("ocdma_mallhomeindex"));
    }

    @Test
    void stylesGoToTheClientAndTheGrid() {
        plugin.setBorder("remark", "1px solid");
        plugin.setBackColor("remark", "#fff");
        plugin.setCellForeColor("cartentry", "qty", 2, "red");
        // Border and back colour go out as updateControlMetadata actions whose payload is the key
        // followed by a style map. The cell colour is set under fc in the grid's custom properties
        // for row 2.
        assertEquals("updateControlMetadata", view.getActions().get(0)[0]);
        List<?> border = (List<?>) view.getActions().get(0)[1];
        assertEquals("remark", border.get(0));
        assertEquals("1px solid", ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) border.get(1)).get("s")).get("b")).get("l"));
        assertEquals("#fff", ((Map<?, ?>) ((List<?>) view.getActions().get(1)[1]).get(1)).get("bc"));
        assertEquals("red", ((Map<?, ?>) view.<EntryGrid>getControl("cartentry").getCustomProperties(2).get("qty")).get("fc"));
    }

    @Test
    void bindingSetsTheCaption() {
        // Binding the form sends setCaption with the form's caption as its only argument.
        assertEquals("setCaption", view.getCommands().get(0)[0]);
        assertArrayEquals(new Object[] {"移动测试表单"}, (Object[]) view.getCommands().get(0)[1]);
    }

    /**
     * Takes the lock as another client and session, then restores this test's context so later
     * calls run as the original user.
     */
    private static void lockFrom(String client, String session, long objectId) {
        RequestContext mine = RequestContext.get();
        RequestContext other = new RequestContext();
        other.setClient(client);
        other.setGlobalSessionId(session);
        RequestContext.set(other);
        List<Map<String, Object>> items = new ArrayList<>();
        new OcbaseFormMobPlugin().createMetexInfo("ocbase_testbill", String.valueOf(objectId), items);
        DataMutex.create().batchrequire(items);
        RequestContext.set(mine);
    }

    @Test
    void recordLockIsTakenRefusedAndReleased() {
        // A successful lock writes one mutex record, and closing the view deletes it and releases
        // the platform lock. Object id 0 is refused.
        assertTrue(plugin.createDataMutex("ocbase_testbill", "B1", "501", true));
        assertEquals(1, ORM.create().count("", "ocbase_mobdatamutex", new QFilter("objectid", "=", 501L).toArray()));
        view.close();
        assertEquals(0, ORM.create().count("", "ocbase_mobdatamutex", new QFilter("objectid", "=", 501L).toArray()));
        assertTrue(DataMutex.create().getLockInfo("501", "default_netctrl", "ocbase_testbill").isEmpty());
        assertFalse(plugin.createDataMutex("ocbase_testbill", "B1", "0", true));

        lockFrom("web", "web-session", 502);
        MobPlugin second = new MobPlugin();
        FormView secondView = open("ocbase_testmob", null, second);
        // A lock held from the web client is refused with a notification naming the bill number,
        // and nothing is cached.
        assertFalse(second.createDataMutex("ocbase_testbill", "B2", "502", true));
        assertEquals("修改失败。单据B2:其他人正在编辑该记录，请稍后再试或联系系统管理员。", secondView.getNotifications().get(0)[1]);
        assertNull(secondView.getPageCache().get("mutex_objectid"));

        lockFrom("mobile", "phone-session", 503);
        // A lock held by another mobile session is refused too. With the last argument false no
        // notification is added, and closing this view leaves the other session's lock in place.
        assertFalse(second.createDataMutex("ocbase_testbill", "B3", "503", false));
        assertEquals(1, secondView.getNotifications().size());
        assertNull(secondView.getPageCache().get("mutex_objectid"));
        secondView.close();
        assertEquals("phone-session", DataMutex.create().getLockInfo("503", "default_netctrl", "ocbase_testbill").get("GLOBALSESSION"));
    }

    @Test
    void userPhotoNameAndPhoneAreShown() {
        plugin.initUser();
        // A relative picture path becomes a preview address under the client context path. An
        // absolute address is used as is, even with an upper-case scheme.
        assertEquals(RequestContext.get().getClientFullContextPath() + "attachment/preview.do?path=/img/a.png",
                view.<Image>getControl("userphoto").getUrl());
        assertEquals("张三", view.<Label>getControl("username").getText());
        assertEquals("13800000000", view.<Label>getControl("userphone").getText());
        RequestContext.get().setCurrUserId(save("bos_user", "name", "李四", "picturefield", "HTTPS://cdn/b.png"));
        plugin.initUser();
        assertEquals("HTTPS://cdn/b.png", view.<Image>getControl("userphoto").getUrl());
    }

    @Test
    void orderCountsCoverOnlyTheUsersChannels() {
        long channel = save("ocdbd_channel", "name", "我的渠道");
        long other = save("ocdbd_channel", "name", "别人的渠道");
        save("ocdbd_channeluser", "channel", channel, "user", RequestContext.get().getCurrUserId());
        // Each status is saved once for the user's channel and once for another channel. The
        // labels count only the user's channel, so b shows the two B orders and c the single C
        // order.
        for (String status : new String[] {"B", "B", "C", "D", "E", "A"}) {
            save("ocbsoc_saleorder", "billstatus", status, "orderchannel", channel);
            save("ocbsoc_saleorder", "billstatus", status, "orderchannel", other);
        }
        plugin.initOrder();
        assertEquals("2", view.<Label>getControl("b").getText());
        assertEquals("1", view.<Label>getControl("c").getText());
        assertEquals("2", view.<Label>getControl("d").getText());
    }

    @Test
    void cartBadgeGoesOnTheNearestHomeToolbar() {
        long user = RequestContext.get().getCurrUserId();
        // Two carts belong to the current user and one to another user, so the badge counts 2.
        save("ocepfp_cart", "user", user);
        save("ocepfp_cart", "user", user);
        save("ocepfp_cart", "user", save("bos_user", "name", "别人"));
        FormView home = open("ocdma_homeindex", null, null);
        FormView order = open("ocsaa_customerorder_add", home, null);
        MobPlugin child = new MobPlugin();
        FormView childView = open("ocbase_testmob", open("ocbase_testmobext", order, null), child);
        child.setCartBadgeInfo();
        // The badge goes on the nearest customer-order form above the child, with a 26px offset,
        // and home's toolbar is left untouched. Opened straight under home, the badge goes on
        // home's cart item with a 14px offset. A form with no parent sends nothing.
        BadgeInfo badge = order.<Toolbar>getControl("mtoolbarap").getBadgeInfo("cart_s");
        assertEquals(2, badge.getCount());
        assertArrayEquals(new String[] {"2px", "26px"}, badge.getOffset());
        assertNull(home.<Toolbar>getControl("mtoolbarap").getBadgeInfo("cart"));
        assertSame(order, childView.getSentActions().get(0));

        MobPlugin fromHome = new MobPlugin();
        open("ocbase_testmob", home, fromHome);
        fromHome.setCartBadgeInfo();
        assertArrayEquals(new String[] {"2px", "14px"}, home.<Toolbar>getControl("mtoolbarap").getBadgeInfo("cart").getOffset());
        plugin.setCartBadgeInfo();
        assertTrue(view.getSentActions().isEmpty());
    }

    /** 扩展表单插件：数据来自测试单据，带出单据头的 billno。 */
    static class ExtPlugin extends OcbaseFormMobExtPlugin {
        boolean initNew;

        @Override
        public String[] getPageHeadField() {
            return new String[] {"billno"};
        }

        @Override
        protected void initNewData() {
            initNew = true;
        }
    }

    @Test
    void extensionFormLoadsTheSourceBillOrStartsNew() {
        long customer = save("ocdbd_channel", "name", "客户");
        long bill = save("ocbase_testbill", "billno", "S-1", "remark", "源单备注", "customer", customer);
        FormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("ocbase_testmobext");
        parameter.setCustomParam("id", String.valueOf(bill));
        ExtPlugin ext = new ExtPlugin();
        ext.setSourceFormId("ocbase_testbill");
        FormView extView = FormView.open(parameter, null, ext);
        // With an id and a source form, header values come from the stored bill, getPkValue
        // returns its key and initNewData is not called. Without an id, initNewData runs and the
        // source form id comes back empty.
        assertEquals("S-1", extView.getModel().getValue("billno"));
        assertEquals("源单备注", extView.getModel().getValue("remark"));
        assertEquals(customer, extView.getModel().getDataEntity().getLong("customer"));
        assertEquals(bill, ext.getPkValue());
        assertFalse(ext.initNew);

        ExtPlugin fresh = new ExtPlugin();
        parameter.getCustomParams().remove("id");
        FormView.open(parameter, null, fresh);
        assertTrue(fresh.initNew);
        assertEquals("", fresh.getSourceFormId());
    }
}
