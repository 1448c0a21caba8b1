/*
 * Base plugin for mobile forms that wraps common reads and writes on the data model, listener
 * wiring for F7, tab and grid controls, client-side style actions and an edit lock per page. Most
 * helpers pass straight to getModel() or getView(), so field keys must exist on the bound form.
 * The edit lock spans two calls: createDataMutex takes the lock and records the object id, entity
 * and mobile lock record id in the page cache, and pageRelease later reads those same three cache
 * keys to release it. A subclass should take the lock first, so that releasing the page has
 * something to free.
 */
package kd.occ.ocbase.formplugin.base;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SessionManager;
import kd.occ.ocbase.business.helper.common.MobDataMutexHelper;
import kd.occ.ocbase.common.handler.UnitFormHandler;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 移动端表单插件基础类
 *
 */
public class OcbaseFormMobPlugin extends AbstractMobFormPlugin {
    /**
     * Shared BigDecimal constants that subclasses can use in amount arithmetic without qualifying
     * BigDecimal.
     */
    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal ONE = BigDecimal.ONE;

    /**
     * Page cache keys written by createDataMutex and read back by pageRelease; both methods must
     * use the same keys for the lock to be released.
     */
    private final static String MUTEX_OBJECT_ID = "mutex_objectid";
    private static final String MUTEX_ENTITY = "mutex_entity";
    private static final String MUTEXID = "mutexid";
    private static final Log baseMobLog = LogFactory.getLog(OcbaseFormMobPlugin.class);

    /**
     * Built on first use by getUnitFormHandler and kept for the life of this plugin instance.
     */
    private UnitFormHandler unitFormHandler = null;
    /**
     * Cached entity name, filled on the first getModelName call.
     */
    private String modelName;

    public String getModelName() {
        // Resolved once from the model's entity type; later calls return the cached name without
        // touching the model.
        if (modelName == null) {
            modelName = getModel().getDataEntityType().getName();
        }
        return modelName;
    }

    public UnitFormHandler getUnitFormHandler(){
        // Lazily created around this page's cache, so every caller in the same plugin instance
        // shares one handler.
        if(this.unitFormHandler == null){
            this.unitFormHandler = new UnitFormHandler(this.getPageCache());
        }
        return this.unitFormHandler;
    }

    /**
     * Set by the four-argument and three-argument setValue overloads just before the model write,
     * so a change handler can read it. It is true again once that write is done.
     */
    protected volatile boolean triggerChangeEvent = true;

    /**
     * 重新登录，刷新页面
     *
     * @param entityname
     */
    protected void logout(String entityname) {
        // The default target is the logout endpoint under the client's context path.
        String path = RequestContext.get().getClientFullContextPath();
        StringBuilder redirectUrl = new StringBuilder();

        redirectUrl.append(path).append("auth/logout.do");
        // With an entity name, the session is dropped and the target switches to the mobile login
        // page; for entity X the URL becomes path + "login-mobile.html?redirect=" + path +
        // "mobile.html?form%3dX", where %3d is the URL-encoded equals sign.
        if (!StringUtils.isEmpty(entityname)) {
            SessionManager.removeSession(RequestContext.get().getGlobalSessionId());
            redirectUrl = new StringBuilder();
            redirectUrl.append(path).append("login-mobile.html?redirect=").append(path).append("mobile.html?form%3d").append(entityname);
        }
        Map<String, String> mpURL = new HashMap<>(1);
        mpURL.put("url", redirectUrl.toString());

        // The redirect is not done on the server; an "openUrl" action carrying the single "url"
        // entry is queued for the client to run.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("openUrl", mpURL);
    }

    /**
     * 为f7添加选择前监听
     *
     * @param form
     * @param f7Name
     */
    protected void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        int len = f7Name.length;
        // Keys with no matching control are skipped, so one listener can be attached to a list
        // that mixes present and absent fields.
        for (int i = 0; i < len; i++) {
            f7 = this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * 为tab添加监听
     *
     * @param form
     * @param tabName
     */
    public void addTabSelectListener(TabSelectListener form, String... tabName) {
        Tab tab = null;
        int len = tabName.length;
        // As with the F7 helper, missing tab keys are skipped.
        for (int i = 0; i < len; i++) {
            tab = this.getControl(tabName[i]);
            if (tab != null) {
                tab.addTabSelectListener(form);
            }
        }
    }

    public void addRowClickListener(RowClickEventListener form, String... listName) {
        AbstractGrid grid = null;
        // Every key here must name a grid control, because the result of getControl is used
        // without a null check.
        for (int i = 0; i < listName.length; i++) {
            grid = this.getControl(listName[i]);
            grid.addRowClickListener(form);
        }
    }

    /**
     * 批量隐藏控件
     *
     * @param fieldName
     */
    public void setDisVisible(String... fieldName) {
        this.getView().setVisible(Boolean.FALSE, fieldName);
    }

    /**
     * 批量显示控件
     *
     * @param fieldName
     */
    public void setVisible(String... fieldName) {
        this.getView().setVisible(Boolean.TRUE, fieldName);
    }

    /**
     * setvalue
     *
     * @param key
     * @param value
     */
    protected void setValue(String key, Object value) {
        // These four accessors write and read through the model, so the write follows the model's
        // normal value-setting path; the int overloads address an entry row by index.
        getModel().setValue(key, value);
    }

    protected Object getValue(String key) {
        return getModel().getValue(key);
    }

    protected void setValue(String key, Object value, int i) {
        getModel().setValue(key, value, i);
    }

    protected Object getValue(String key, int i) {
        return getModel().getValue(key, i);
    }

    /**
     * 设置有过滤条件的F7字段过滤
     *
     * @param f7Name
     * @param filter
     */
    protected void setF7Filter(String f7Name, QFilter filter) {
        // The filter replaces whatever QFilter the F7 control held before; the key must name a
        // basedata control for the cast to succeed.
        BasedataEdit f7 = (BasedataEdit) this.getView().getControl(f7Name);
        f7.setQFilter(filter);
    }

    /**
     * 设置F7的值
     *
     * @param f7Name
     * @param pk
     */
    protected void setF7Value(String f7Name, Object pk) {
        getModel().setValue(f7Name, pk);
    }

    /**
     * 设置分录行F7的值
     *
     * @param f7Name
     * @param pk
     * @param index
     */
    protected void setF7Value(String f7Name, Object pk, int index) {
        getModel().setValue(f7Name, pk, index);
    }

    /**
     * 设置区域字段的默认值
     *
     * @param pk
     */
    protected void setRegionF7Value(Object pk) {
        // The fixed-key setters below all pass the primary key to the model under one hard-coded
        // field name, so the bound form must contain that field.
        getModel().setValue("region", pk);
    }

    /**
     * 设置 仓库 字段的默认值
     *
     * @param pk
     */
    protected void setWareHouseF7Value(Object pk) {
        getModel().setValue("warehouse", pk);
    }

    /**
     * 设置所属渠道F7字段的默认值
     */
    protected void setOwnerF7Value(Object pk) {
        getModel().setValue("salechannel", pk);
    }

    /**
     * 设置分销商F7字段的默认值
     */
    protected void setCustomerF7Value(Object pk) {
        getModel().setValue("orderchannel", pk);
    }

    /**
     * 设置业务员F7字段的默认值
     */
    protected void setSalerF7Value(Object pk) {
        getModel().setValue("saler", pk);
    }

    /**
     * 设置收货人F7字段的默认值
     */
    protected void setReceiptF7Value(Object pk) {
        getModel().setValue("receipt", pk);
    }

    /**
     * 设置收货地址F7字段的默认值
     */
    protected void setConsigneeAddressF7Value(Object pk) {
        getModel().setValue("consigneeaddress", pk);
    }

    /**
     * 获取主表的F7子段的主键值
     *
     * @param f7Name
     * @return
     */
    protected Object getF7PKValue(String f7Name) {
        // Returns null when the field is empty; otherwise returns the "id" property of the
        // referenced object.
        DynamicObject val = getF7Value(f7Name);
        if (val == null) {
            return null;
        }
        return val.get("id");
    }

    public Object getF7PKValue(String f7Name, int i) {
        // A negative row index reads the header field; for example, i = -1 goes through
        // getF7Value(f7Name).
        DynamicObject val = getF7Value(f7Name, i);
        if (val == null) {
            return null;
        }
        return val.get("id");
    }

    /**
     * 获取区域字段值的主键值
     *
     * @return
     */
    protected Object getRegionF7PKValue() {
        return getF7PKValue("region");
    }

    /**
     * 获取收货人F7值的主键值
     *
     * @return
     */
    protected Object getReceiptF7PKValue() {
        return getF7PKValue("receipt");
    }

    /**
     * 获取所属渠道字段值的主键值
     *
     * @return
     */
    protected Object getOwnerF7PKValue() {
        return getF7PKValue("salechannel");
    }

    /**
     * 获取分销商字段值的主键值
     *
     * @return
     */
    protected Object getCustomerF7PKValue() {
        return getF7PKValue("orderchannel");
    }

    /**
     * 获取 仓库 字段的主键值
     *
     * @return
     */
    protected Object getWareHouseF7PKValue() {
        return getF7PKValue("warehouse");
    }

    /**
     * 获取业务员字段值的主键值
     *
     * @return
     */
    protected Object getSalerF7PKValue() {
        return getF7PKValue("saler");
    }

    /**
     * 获取收货地址F7值的主键值
     *
     * @return
     */
    protected Object getConsigneeAddressF7PKValue() {
        return getF7PKValue("consigneeaddress");
    }

    /**
     * 获取F7字段值
     *
     * @param f7Name
     * @return
     */
    protected DynamicObject getF7Value(String f7Name) {
        // Reads straight from the data entity rather than through getModel().getValue, and so
        // returns the stored object for the key.
        return getModel().getDataEntity().getDynamicObject(f7Name);
    }

    public DynamicObject getF7Value(String f7Name, int i) {
        // A non-negative i reads that entry row; any value that is not a DynamicObject, including
        // null, gives null.
        Object value = i >= 0 ? getValue(f7Name, i) : getF7Value(f7Name);
        if (value instanceof DynamicObject) return (DynamicObject) value;
        return null;
    }

    protected String getTextFieldValue(String fieldname) {
        // The text and date getters read the header data entity, so they do not address entry
        // rows.
        return getModel().getDataEntity().getString(fieldname);
    }

    protected Date getDateFieldValue(String fieldname) {
        return getModel().getDataEntity().getDate(fieldname);
    }

    protected void setDateFieldValue(String fieldname, Date value) {
        getModel().setValue(fieldname, value);
    }

    protected void setTextFieldValue(String fieldname, String value) {
        getModel().setValue(fieldname, value);
    }

    /**
     * 获取区域字段值
     *
     * @return
     */
    protected DynamicObject getRegionF7Value() {
        return getF7Value("region");
    }

    /**
     * 获取所属渠道字段值
     *
     * @return
     */
    protected DynamicObject getOwnerF7Value() {
        return getF7Value("salechannel");
    }

    /**
     * 获取收货人字段值
     *
     * @return
     */
    protected DynamicObject getReceiptF7Value() {
        return getF7Value("receipt");
    }

    /**
     * 获取 仓库 字段值
     *
     * @return
     */
    protected DynamicObject getWarHouseF7Value() {
        return getF7Value("warehouse");
    }

    /**
     * 获取分销商字段值
     *
     * @return
     */
    protected DynamicObject getCustomerF7Value() {
        return getF7Value("orderchannel");
    }

    /**
     * 获取业务员字段值
     *
     * @return
     */
    protected DynamicObject getSalerF7Value() {
        return getF7Value("saler");
    }

    /**
     * 获取收货地址字段值
     *
     * @return
     */
    protected DynamicObject getConsigneeAddressF7Value() {
        return getF7Value("consigneeaddress");
    }

    /**
     * 获取分录行的F7字段值
     *
     * @return
     */
    protected DynamicObject getEntryF7Value(String entryTB, String f7Name, int index) {
        // Reads the row entity of the named entry and takes the F7 object from it; the index must
        // be a valid row of that entry.
        return this.getRowInfo(entryTB, index).getDynamicObject(f7Name);
    }

    /**
     * 获取行信息
     *
     * @param entryTB
     * @param index
     * @return
     */
    protected DynamicObject getRowInfo(String entryTB, int index) {
        return getModel().getEntryRowEntity(entryTB, index);
    }

    /**
     * 获取分录行的F7字段值的 主键值
     *
     * @return
     */
    protected Object getEntryF7PKValue(String entryTB, String f7Name, int index) {
        DynamicObject val = getEntryF7Value(entryTB, f7Name, index);
        if (val == null) {
            return null;
        }
        // Like the header version, an empty F7 cell gives null and otherwise the object's "id".
        return val.get("id");
    }

    /**
     * 获取该次改变的行号
     *
     * @param e
     * @return
     */
    protected int getRowIndex(PropertyChangedArgs e) {
        // Only the first change in the set is looked at; when one event carries several changed
        // rows, the others are ignored, and an empty change set would throw
        // ArrayIndexOutOfBoundsException.
        return e.getChangeSet()[0].getRowIndex();
    }

    /**
     * 获取分录当前行的行号
     */
    protected int getCurrentRowIndex(String tbName) {
        // Returns the row the model holds as current for this entry.
        return getModel().getEntryCurrentRowIndex(tbName);
    }

    /**
     * 批量设置控件不可编辑
     *
     * @param fieldName
     */
    protected void setUnEnable(String... fieldName) {
        this.getView().setEnable(Boolean.FALSE, fieldName);

    }

    /**
     * 批量设置控件可以编辑
     *
     * @param fieldName
     */
    protected void setEnable(String... fieldName) {
        this.getView().setEnable(Boolean.TRUE, fieldName);
    }

    /**
     * 批量设置控件不可编辑
     *
     * @param fieldName
     */
    protected void setUnEnable(int rowIndex, String... fieldName) {
        // The row overloads change editability for one entry row only, unlike the overloads
        // without a row, which act on whole controls.
        this.getView().setEnable(Boolean.FALSE, rowIndex, fieldName);

    }

    /**
     * 批量设置控件可以编辑
     *
     * @param fieldName
     */
    protected void setEnable(int rowIndex, String... fieldName) {
        this.getView().setEnable(Boolean.TRUE, rowIndex, fieldName);
    }

    /**
     * 设置行值
     *
     * @param colName
     * @param value
     * @param rowIndex
     */
    protected void setRowValue(String colName, Object value, int rowIndex) {
        getModel().setValue(colName, value, rowIndex);
    }

    /**
     * 是否新增
     *
     * @return
     */
    protected boolean isNewCreate() {
        // Asks the data entity itself, unlike isAddNew, which looks at the status the form was
        // opened with.
        return DynamicObjectUtils.isNewCreate(getModel().getDataEntity());
    }


    /**
     * 获得ID
     */
    protected Long getId() {
        // Reads the header "id" as a Long straight from the data entity.
        return getModel().getDataEntity().getLong("id");
    }

    protected Object getParameter(Object value) {
        FormShowParameter fsp = getView().getFormShowParameter();
        // Looks the key up in the custom parameters the form was opened with; a missing key gives
        // null.
        Map<String, Object> customParams = fsp.getCustomParams();
        return customParams.get(value);
    }

    /**
     * 是否查看状态
     *
     * @return
     */
    public boolean isView() {
        // These three checks compare the status in the show parameter, so they reflect how the
        // form was opened, not later edits to the data.
        return OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus());
    }

    /**
     * 是否编辑状态
     *
     * @return
     */
    public boolean isEdit() {
        return OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus());
    }

    /**
     * 是否新增状态
     *
     * @return
     */
    public boolean isAddNew() {
        return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
    }

    /**
     * 获取boolean字段的值
     */
    public boolean getBooleanValue(String key) {
        // Passing -1 makes the two-argument version read the header field.
        return getBooleanValue(key, -1);
    }

    /**
     * 获取boolean字段的值
     */
    public boolean getBooleanValue(String key, int i) {
        // A negative row reads the header; a value that is not a Boolean, null included, raises a
        // KDBizException that names the key instead of returning false.
        Object value = i >= 0 ? getValue(key, i) : getValue(key);
        if (value instanceof Boolean)
            return (boolean) value;
        throw new KDBizException(String.format(ResManager.loadKDString("%1$s:不是boolean类型字段！", "OcbaseFormMobPlugin_0", "occ-ocbase-formplugin"), key));
    }

    protected String getKeyFromEvent(EventObject e) {
        // The event source must be a Control, or the cast fails.
        return ((Control) e.getSource()).getKey();
    }

    /**
     * 单据记录改变字段赋值
     *
     * @param key
     * @param value
     * @param isTriggerChangeEvent 是否触发changeEvent
     */
    public void setValue(String key, Object value, boolean isTriggerChangeEvent) {
        // Sets the flag before the write so handlers that run during the write can see it, then
        // sets it back to true so writes made later through other paths see the default.
        triggerChangeEvent = isTriggerChangeEvent;
        getModel().setValue(key, value);
        triggerChangeEvent = true;
    }

    /**
     * 分录赋值
     *
     * @param key
     * @param value
     * @param i
     * @param isTriggerChangeEvent
     */
    public void setValue(String key, Object value, int i, boolean isTriggerChangeEvent) {
        // Same sequence as the header overload, but for row i of an entry.
        triggerChangeEvent = isTriggerChangeEvent;
        getModel().setValue(key, value, i);
        triggerChangeEvent = true;
    }

    /**
     * 分录全部勾选
     *
     * @param entryKey
     */
    protected void selectAllEntry(String entryKey) {
        DynamicObjectCollection cartEntrys = getModel().getEntryEntity(entryKey);
        // Fills an array with every row index, so three rows give {0, 1, 2}, and selects them all
        // on the card entry in one call.
        int[] rowIndexes = new int[cartEntrys.size()];//构造一个约定长度的对象来暂存选中行的索引
        for (int i = 0; i < cartEntrys.size(); i++) {
            rowIndexes[i] = i;//维护选中行的索引
        }
        CardEntry cardEntry = (CardEntry) this.getView().getControl(entryKey);
        cardEntry.selectRows(rowIndexes, 0);
    }

    /**
     * 分录全不勾选
     *
     * @param entryKey
     */
    protected void unSelectAllEntry(String entryKey) {
        CardEntry cardEntry = (CardEntry) this.getView().getControl(entryKey);
        // Passes -1 to the card entry's selectRows; the key must name a CardEntry control.
        cardEntry.selectRows(-1);
    }

    /**
     * 显示移动端表单
     *
     * @param formId
     * @param customKey
     * @param customValue
     */
    protected void showMobileForm(String formId, String customKey, Object customValue) {
        Map<String, Object> customParam = new HashMap<>();
        // Wraps the single pair in a map and uses the map version, so both overloads open the form
        // the same way.
        customParam.put(customKey, customValue);
        showMobileForm(formId, customParam);
    }

    /**
     * 显示移动端表单
     *
     * @param formId
     * @param customParam
     */
    protected void showMobileForm(String formId, Map<String, Object> customParam) {
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        // Opens as a floating form, copying each map entry as a custom parameter.
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setFormId(formId);
        for (Map.Entry<String, Object> entry : customParam.entrySet()) {
            mobileFormShowParameter.setCustomParam(entry.getKey(), entry.getValue());
        }
        // This plugin is registered as the close callback, with formId as the action key, so a
        // close handler can tell which child form returned.
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
        this.getView().showForm(mobileFormShowParameter);
    }

    /**
     * 判断是否由其他的视图打开来的
     *
     * @param viewName
     * @return
     */
    protected Boolean isHasParentView(String viewName) {
        boolean isHasParentView = false;
        IFormView view = getView().getParentView();
        // Walks the whole chain of ancestor views, not only the immediate parent, and stops at the
        // first whose entity id matches.
        while (view != null) {
            if (viewName.equals(view.getEntityId())) {
                isHasParentView = true;
                break;
            }
            view = view.getParentView();
        }
        return isHasParentView;
    }

    /**
     * 判断是否是导入的数据，只有单据才有导入的作用
     *
     * @return
     */
    public boolean isFromImport() {
        IDataModel model = getModel();
        // Only bill models track import; any other model type reports false.
        if (model instanceof IBillModel) {
            return ((IBillModel) model).isFromImport();
        }
        return false;
    }

    /*
     * 设置字段是否必录
     * */
    public void setMustInput(String fieldName, boolean isMustInput) {
        FieldEdit fieldEdit = getFieldEdit(fieldName);
        // A key with no control is ignored, so this can run on forms that lack the field.
        if (fieldEdit != null) {
            fieldEdit.setMustInput(isMustInput);
        }
    }

    private FieldEdit getFieldEdit(String key) {
        return getView().getControl(key);
    }

    /**
     * 设置边框
     *
     * @param key
     * @param style
     */
    public void setBorder(String key, String style) {
        // Puts the same style value under the four keys "b", "l", "r" and "t", nests that under
        // "b" and then under "s", and sends the result through setStyle.
        Map<String, Object> dataMap = new HashMap<>();
        Map<String, Object> b = new HashMap<>();
        b.put("b", style);
        b.put("l", style);
        b.put("r", style);
        b.put("t", style);
        Map<String, Object> s = new HashMap<>();
        s.put("b", b);
        dataMap.put("s", s);
        setStyle(key, dataMap);
    }

    /**
     * 设置前景色
     *
     * @param key
     */
    public void setForeColor(String key, String color) {
        Map<String, Object> dataMap = new HashMap<>();
        // The colour is sent under the single key "fc"; setBackColor uses "bc" in the same way.
        dataMap.put("fc", color);
        setStyle(key, dataMap);
    }

    /**
     * 设置背景色
     *
     * @param key
     */
    public void setBackColor(String key, String color) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("bc", color);
        setStyle(key, dataMap);
    }

    /**
     * 设置样式
     *
     * @param key
     */
    public void setStyle(String key, Map<String, Object> dataMap) {
        // All control style helpers end here; the client receives an "updateControlMetadata"
        // action whose payload is the list [key, dataMap].
        List<Object> list = new ArrayList<>();
        list.add(key);
        list.add(dataMap);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("updateControlMetadata", list);
    }

    /**
     * 设置单元格前景色
     *
     * @param entry
     * @param control
     * @param rowIndex
     * @param color
     */
    public void setCellForeColor(String entry, String control, int rowIndex, String color) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("fc", color);
        setCellStyle(entry, control, rowIndex, dataMap);
    }

    /**
     * 设置单元格背景色
     *
     * @param entry
     * @param control
     * @param rowIndex
     * @param color
     */
    public void setCellBackColor(String entry, String control, int rowIndex, String color) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("bc", color);
        setCellStyle(entry, control, rowIndex, dataMap);
    }

    /**
     * 设置单元格样式
     *
     * @param entry
     * @param control
     * @param rowIndex
     * @param dataMap
     */
    public void setCellStyle(String entry, String control, int rowIndex, Map<String, Object> dataMap) {
        EntryGrid cardEntry = getControl(entry);
        // The style map is keyed by the column's control key and applied to one row of the grid,
        // using the grid's own key.
        Map<String, Object> propMap = new HashMap<>(1);
        propMap.put(control, dataMap);
        cardEntry.setCustomProperties(cardEntry.getKey(), rowIndex, propMap);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Before the base binding runs, the client caption is set to the form name from the show
        // parameter; this is skipped when the view or its show parameter is absent.
        if (this.getView() != null && this.getView().getFormShowParameter() != null) {
            getView().executeClientCommand("setCaption", new Object[]{getView().getFormShowParameter().getFormName()});
        }
        super.afterBindData(e);
    }

    protected boolean createDataMutex(String entityId, String billNo, String objectId, boolean isShowMsg) {
        // An empty or zero object id means there is no stored record to lock, so no lock is
        // attempted; the id must be numeric text, or Long.parseLong throws.
        if (StringUtils.isNull(objectId) || Long.parseLong(objectId) == 0)
            return false;
        String mutexObjectId = this.getView().getPageCache().get(MUTEX_OBJECT_ID);
        // Once this page has cached a locked object id, later calls return true without contacting
        // the mutex service again.
        if (StringUtils.isNotNull(mutexObjectId))
            return true;
        List<Map<String, Object>> mutexData = new ArrayList<>();
        // Builds the single "modify" lock request that pageRelease later rebuilds in the same way
        // for the release.
        createMetexInfo(entityId, objectId, mutexData);
        StringBuilder sb = new StringBuilder();
        try (DataMutex dataMutex = DataMutex.create()) {
            // When nobody holds the lock, getLockInfo returns an empty map, so "client" is null,
            // the "web" test is false and the flow goes on to batchrequire.
            Map<String, String> lockInfo = getLockInfo(dataMutex, objectId, entityId, "modify");
            // An existing lock held from a "web" client refuses the request before batchrequire is
            // tried. This early return, and the one on a failed item below, happen whatever
            // isShowMsg says; isShowMsg only decides whether the message is shown.
            if ("web".equals(lockInfo.get("client"))) {
                if (isShowMsg) {
                    sb.append(String.format(ResManager.loadKDString("单据%s:其他人正在编辑该记录，请稍后再试或联系系统管理员。",
                            "OcbaseFormMobPlugin_1", "occ-ocbase-formplugin"), billNo));
                    this.getView().showErrorNotification(ResManager.loadKDString("修改失败。",
                            "OcbaseFormMobPlugin_2", "occ-ocbase-formplugin").concat(sb.toString()));
                }
                return false;
            } else {
                // The batch holds one request, so one FALSE entry means the lock is held elsewhere
                // and the method returns false.
                Map<String, Boolean> dataMap = dataMutex.batchrequire(mutexData);
                for (Map.Entry<String, Boolean> mutexItem : dataMap.entrySet()) {
                    if (Boolean.FALSE.equals(mutexItem.getValue())) {
                        if (isShowMsg) {
                            sb.append(String.format(ResManager.loadKDString("单据%s:其他人正在编辑该记录，请稍后再试或联系系统管理员。",
                                    "OcbaseFormMobPlugin_1", "occ-ocbase-formplugin"), billNo));
                            this.getView().showErrorNotification(ResManager.loadKDString("修改失败。",
                                    "OcbaseFormMobPlugin_2", "occ-ocbase-formplugin").concat(sb.toString()));
                        }
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            // An IOException is only logged; control then falls through to the caching steps
            // below.
            baseMobLog.error(e.getMessage(), e);
        }
        // The entity and object id are cached so pageRelease can rebuild the same release request.
        this.getView().getPageCache().put(MUTEX_OBJECT_ID, objectId);
        this.getView().getPageCache().put(MUTEX_ENTITY, entityId);
        //记录移动端锁信息
        long mobDataMutexId = MobDataMutexHelper.saveMobDataMutex(entityId, Long.parseLong(objectId));
        // The mobile lock record id is cached only when the save returns a non-zero id, so
        // pageRelease deletes a record only when one was stored.
        if (mobDataMutexId != 0) {
            this.getView().getPageCache().put(MUTEXID, mobDataMutexId + "");
        }

        return true;
    }

    protected Map<String, String> getLockInfo(DataMutex dataMutex, String objectId, String entityKey, String operationKey) {
        Map<String, String> lockInfo = new HashMap<>();
        // The group id is worked out from entity and operation, and only user id, global session
        // id and client are copied out; with no lock found, an empty map is returned.
        String groupId = MutexHelper.getMutexGroupId(entityKey, operationKey);
        Map<String, String> info = dataMutex.getLockInfo(objectId, groupId, entityKey);
        if (info != null && !info.isEmpty()) {
            lockInfo.put("userid", info.get("userid"));
            lockInfo.put("sessionid", info.get("GLOBALSESSION"));
            lockInfo.put("client", info.get("client"));
        }
        return lockInfo;
    }

    protected void createMetexInfo(String formId, String objectId, List<Map<String, Object>> mutexData) {
        // Describes one non-strict "modify" lock in group "default_netctrl" for the given object;
        // both acquiring and releasing use this shape so their requests match.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("dataObjId", objectId);
        dataMap.put("entityKey", formId);
        dataMap.put("operationKey", "modify");
        dataMap.put("groupId", "default_netctrl");
        dataMap.put("isStrict", false);
        mutexData.add(dataMap);
    }

    @Override
    public void pageRelease(EventObject evt) {
        String mutexObjectId = this.getView().getPageCache().get(MUTEX_OBJECT_ID);
        String mutexEntity = this.getView().getPageCache().get(MUTEX_ENTITY);
        // Release is attempted only when createDataMutex has cached both the object id and the
        // entity; otherwise the page closes without touching the mutex service.
        if ((!StringUtils.isNull(mutexObjectId)) && (!StringUtils.isNull(mutexEntity))) {
            List<Map<String, Object>> mutexData = new ArrayList<>();
            createMetexInfo(mutexEntity, mutexObjectId, mutexData);
            try (DataMutex dataMutex = DataMutex.create()) {
                dataMutex.batchRelease(mutexData);
                // After the batch release, the mobile lock record is removed if its id was cached.
                String mutexId = this.getView().getPageCache().get(MUTEXID);
                if (StringUtils.isNotNull(mutexId))
                    MobDataMutexHelper.deleteMobDataMutex(Long.parseLong(mutexId));

            } catch (IOException e) {
                baseMobLog.error(e.getMessage(), e);
            }
        }
        // The base release runs in every case, after any lock cleanup.
        super.pageRelease(evt);
    }
}
