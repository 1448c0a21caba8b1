/*
 * Backs an edit form that configures a change model: a source bill (srcbill), a change bill
 * (xbill), a field-mapping entry (mappingentity) and a plugin entry (pluginentity). Choosing the
 * change bill fills the mapping entry with one row per change-bill field through
 * createMappingEntity. Cell clicks open a modal field picker, and the picked field comes back
 * through closedCallBack, routed by the callback action id. checkConfig collects metadata problems
 * for both bills into one OperationResult and shows it. The plugin toolbar keeps each plugin as
 * serialized CRPlugin JSON in a grid row, and a save clears the cached change model data held by
 * ChangeModelHelper.
 */
package kd.occ.ocbase.formplugin.changemodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.changemodel.BillTypeHelper;
import kd.occ.ocbase.business.helper.changemodel.ChangeModelHelper;
import kd.occ.ocbase.common.util.CommonUtils;

/**
 * Listens in three ways: F7 opening on the change bill field, toolbar item clicks, and hyperlink
 * clicks in the mapping grid; plain cell clicks come through the inherited click handler.
 */
public class ChangeModelEdit extends AbstractFormPlugin implements BeforeF7SelectListener, ItemClickListener, HyperLinkClickListener {
    /**
     * Form ids of the field picker and plugin registration dialogs; the picker receives its field
     * tree as JSON under the custom param key below.
     */
    private static final String FORMID_SELECTFIELD = "botp_selectfield";
    private static final String FORMID_REGISTERPLUGIN = "ide_registerplugin";
    private static final String CUSTPARAM_TREENODES = "treenodes";
    // 工具栏
    private static final String TBAR_TITLEPANEL = "titlepanel";
    /**
     * Toolbar item keys compared in itemClick; keys with no case there do nothing when clicked.
     */
    private static final String TBAR_MAPPINGENTITY = "tbar_mappingentity";
    private static final String BTN_AUTOMATCHFIELD = "btn_automatchfield";
    private static final String BTN_ENTRY_REFRESH = "btn_entry_refresh";
    private static final String BTN_CHECKFIELD = "bar_check";
    private static final String TBAR_PLUGIN = "tbar_plugin";
    public static final String BARADDPLUGIN = "baraddplugin";
    public static final String BARADDJSPLUGIN = "baraddjsplugin";
    public static final String BARMODIFYPLUGIN = "barmodifyplugin";
    public static final String BARDELPLUGIN = "bardelplugin";
    public static final String BARUPPLUGIN = "barupplugin";
    public static final String BARDOWNPLUGIN = "bardownplugin";
    /**
     * Map keys shared by convertToParams and convertToPlugin, so the map sent to the registration
     * dialog and the map read back from it use the same names.
     */
    private static final String PLUGINPARAM_CLASSNAME = "ClassName";
    private static final String PLUGINPARAM_ENABLED = "Enabled";
    // 回调
    private static final String CALLBACK_SOURCEFIELD = "sourcefieldcallback";
    private static final String CALLBACK_TARGETFIELD = "targetfieldcallback";
    private static final String CALLBACK_ADDPLUGIN = "addplugincallback";
    private static final String CALLBACK_MODIFYPLUGIN = "modifyplugincallback";
    /**
     * Custom param keys that carry the row index and the plugin parameter map into the
     * registration dialog when a plugin is modified.
     */
    private static final String CUSTPARAM_ROWKEY = "rowKey";
    private static final String CUSTPARAM_PLUGIN = "plugin";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        for (int i = 0; i < valueSet.length; i++) {
            if (CommonUtils.isRealChanged(valueSet[i])) {
                Object newValue = valueSet[i].getNewValue();
                IDataModel model = this.getView().getModel();
                switch (fieldName) {
                    // 根据变更单，带出被变更的单据的字段
                    case "xbill":
                        if (newValue == null) {
                            // 清空映射集合
                            getModel().deleteEntryData("mappingentity");
                            // Returning here leaves the method, so any later entries in the same
                            // change set are not processed.
                            return;
                        }
                        // 提示先选择源单
                        Object srcBill = model.getValue("srcbill");
                        // The tip does not stop the rebuild: the mappings are still built from the
                        // change bill alone.
                        if (CommonUtils.isNull(srcBill)) {
                            this.getView().showTipNotification(ResManager.loadKDString("选择变更单前，请先选择源单", "ChangeModelEdit_0", "occ-ocbase-formplugin"));
                        }
                        // 构建映射集合，先清空上一张变更单的映射
                        getModel().deleteEntryData("mappingentity");
                        // The change bill's primary key is used directly as its entity number for
                        // the metadata lookup.
                        createMappingEntity((String) ((DynamicObject) newValue).getPkValue());
                        break;
                    case "srcbill":
                        if (newValue == null) {
                            // Keeps a change bill from staying selected once its source bill is
                            // gone.
                            model.setValue("xbill", null);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("save".equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())) {
            // 保存后清除缓存
            ChangeModelHelper.clearChangeModelCache();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit xBillEdit = this.getView().getControl("xbill");
        if (xBillEdit != null) {
            xBillEdit.addBeforeF7SelectListener(this);
        }
        this.addClickListeners("sourcefieldname", "targetfield");
        this.addItemClickListeners(TBAR_MAPPINGENTITY);
        this.addItemClickListeners(BTN_ENTRY_REFRESH);
        this.addItemClickListeners(TBAR_PLUGIN);
        this.addItemClickListeners("toolbarap");

        EntryGrid entryGrid = this.getView().getControl("mappingentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "targetfield":
                openTargetFieldList();
                break;
            case "sourcefieldname":
                openSrcFieldList();
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String barItemKey = evt.getItemKey();
        switch (barItemKey) {
            case BTN_AUTOMATCHFIELD:
                this.autoMatchFields();
                break;
            case BTN_ENTRY_REFRESH:
                entryRefresh();
                break;
            case BTN_CHECKFIELD:
                checkConfig();
                break;
            case BARADDPLUGIN:
                this.showAddPlugForm();
                break;
            case BARADDJSPLUGIN:
                this.showAddJSPlugForm();
                break;
            case BARMODIFYPLUGIN:
                this.showModifyPlugForm();
        }
    }

    /**
     * Unlike an xbill change, this does not clear the entry first. excludeField drops fields that
     * already have a row, so a refresh only appends rows for change-bill fields not yet mapped.
     */
    private void entryRefresh() {
        Object xBill = getModel().getValue("xbill");
        if (CommonUtils.isNull(xBill)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择变更单", "ChangeModelEdit_1", "occ-ocbase-formplugin"));
            return;
        }
        // 构建映射集合
        createMappingEntity((String) ((DynamicObject) xBill).getPkValue());
    }

    /**
     *  检测配置
     */
    private void checkConfig() {
        // Both bills are required. If either is missing the check ends with no message at all.
        Object srcBill = getModel().getValue("srcbill");
        Object xBill = getModel().getValue("xbill");
        if (srcBill == null || xBill == null) {
            return;
        }
        String srcBillId = ((DynamicObject) srcBill).getPkValue().toString();
        String xBillId = ((DynamicObject) xBill).getPkValue().toString();
        // Every validate call below appends its errors to this one result, so all problems are
        // reported together rather than stopping at the first.
        OperationResult result = new OperationResult();
        // 源单编辑插件
        validateFormPlugin(srcBillId, false, "kd.occ.ocbase.formplugin.changemodel.SrcBillChangeEdit", result);
        // 源单列表插件
        validateFormPlugin(srcBillId, true, "kd.occ.ocbase.formplugin.changemodel.SrcBillChangeList", result);
        // 变更单编辑插件
        validateFormPlugin(xBillId, false, "kd.occ.ocbase.formplugin.changemodel.XBillChangeEdit", result);
        // 变更单编辑功能插件
        validateFormPlugin(xBillId, false, "kd.occ.ocbase.formplugin.changemodel.XBillLogShowChangeEdit", result);
        // 变更单列表插件
        validateFormPlugin(xBillId, true, "kd.occ.ocbase.formplugin.changemodel.XBillChangeList", result);
        // 源单业务变更操作插件
        validateOpPlugin(srcBillId, "bizchange", "kd.occ.ocbase.opplugin.changemodel.SrcBillBizChangeOp", result);
        // 源单业务变更日志查询
        validateOpPlugin(srcBillId, "bizchangelog", "", result);
        // 变更单业务变更日志查询
        validateOpPlugin(xBillId, "bizchangelog", "", result);
        // 变更单，删除操作插件
        validateOpPlugin(xBillId, "delete", "kd.occ.ocbase.opplugin.changemodel.XBillDeleteOp", result);
        // 变更单，保存操作插件
        validateOpPlugin(xBillId, "save", "kd.occ.ocbase.opplugin.changemodel.XBillSaveOp", result);
        // 变更单，提交操作插件
        validateOpPlugin(xBillId, "submit", "kd.occ.ocbase.opplugin.changemodel.XBillSaveOp", result);
        // Submit is checked twice, once for each class, so both plugins must be registered on that
        // operation.
        validateOpPlugin(xBillId, "submit", "kd.occ.ocbase.opplugin.changemodel.XBillSubmitOp", result);
        // 变更单审核
        validateOpPlugin(xBillId, "audit", "kd.occ.ocbase.opplugin.changemodel.XBillAuditOp", result);
        // 变更单业务生效
        validateOpPlugin(xBillId, "bizvalid", "kd.occ.ocbase.opplugin.changemodel.XBillBizValidOp", result);
        // 校验源单头字段
        validateHeadField(srcBillId, "changestatus", result);
        validateHeadField(srcBillId, "changer", result);
        validateHeadField(srcBillId, "changedate", result);
        validateHeadField(srcBillId, "version", result);
        // 校验变更单头字段
        validateHeadField(xBillId, "changestatus", result);
        validateHeadField(xBillId, "changer", result);
        validateHeadField(xBillId, "changedate", result);
        validateHeadField(xBillId, "version", result);
        validateHeadField(xBillId, "validstatus", result);
        validateHeadField(xBillId, "changebillno", result);
        validateHeadField(xBillId, "changebizdate", result);
        validateHeadField(xBillId, "sourcebillid", result);
        validateHeadField(xBillId, "billno", result);
        // 校验变更单单据体字段
        validateEntryField(xBillId, result);
        // 是否检测配置
        if (CollectionUtils.isEmpty(result.getAllErrorInfo())) {
            getView().showSuccessNotification(ResManager.loadKDString("检测配置通过", "ChangeModelEdit_2", "occ-ocbase-formplugin"));
        } else {
            // 异常
            result.setBillCount(1);
            result.setMessage(ResManager.loadKDString("检测配置未通过", "ChangeModelEdit_3", "occ-ocbase-formplugin"));
            result.setSuccess(false);
            result.setSuccessPkIds(new ArrayList<>());
            getView().showOperationResult(result);
        }
    }

    /**
     * 效验业务单编辑插件或列表插件是否正确
     *
     * @param formId     表单id
     * @param isList     是否列表
     * @param pluginName 插件名
     * @param result
     */
    void validateFormPlugin(String formId, boolean isList, String pluginName, OperationResult result) {
        // Reads the edit form config or the list form config depending on isList. The class name
        // must match a registered plugin, ignoring case.
        List<Plugin> plugins = !isList ? FormMetadataCache.getFormConfig(formId).getPlugins() : FormMetadataCache.getListFormConfig(formId).getPlugins();
        if (plugins.stream().filter(m -> pluginName.equalsIgnoreCase(m.getClassName())).count() < 1) {
            String message = String.format(ResManager.loadKDString("%1$s单据的未配置%2$s插件", "ChangeModelEdit_4", "occ-ocbase-formplugin"), formId, pluginName);
            result.addErrorInfo(new ValidationErrorInfo("", getModel().getDataEntity().getPkValue(), 0, 1,
                    ResManager.loadKDString("失败", "ChangeModelEdit_5", "occ-ocbase-formplugin"), "", message, ErrorLevel.Error));
        }
    }

    /**
     * 效验业务单插件操作是否正确
     *
     * @param formId     表单id
     * @param opKey      操作key
     * @param className  插件类名
     * @param result
     */
    private void validateOpPlugin(String formId, String opKey, String className, OperationResult result) {
        // A null or empty operation map means the operation is not defined on the bill. The method
        // reports that and returns before the plugin list is read.
        Map<String, Object> entityOperate = EntityMetadataCache.getDataEntityOperate(formId, opKey);
        if (CollectionUtils.isEmpty(entityOperate)) {
            String message = String.format(ResManager.loadKDString("%1$s单据的%2$s操作未配置", "ChangeModelEdit_7", "occ-ocbase-formplugin"), formId, opKey, className);
            result.addErrorInfo(new ValidationErrorInfo("", getModel().getDataEntity().getPkValue(), 0, 1,
                    ResManager.loadKDString("失败", "ChangeModelEdit_5", "occ-ocbase-formplugin"), "", message, ErrorLevel.Error));
            return;
        }
        // Each plugin entry is a map whose "className" value is compared with the expected class,
        // ignoring case.
        List<Map<String, String>> plugins = (List<Map<String, String>>) entityOperate.get("plugins");
        long count = plugins.stream().filter(plugin -> plugin.get("className").equalsIgnoreCase(className)).count();
        // A missing plugin is reported only when a plugin class is named; an operation that needs
        // none (class "") passes whatever plugins it has.
        if (StringUtils.isNotBlank(className) && count < 1) {
            String message = String.format(ResManager.loadKDString("%1$s单据的%2$s操作未配置%3$s插件", "ChangeModelEdit_6", "occ-ocbase-formplugin"), formId, opKey, className);
            result.addErrorInfo(new ValidationErrorInfo("", getModel().getDataEntity().getPkValue(), 0, 1,
                    ResManager.loadKDString("失败", "ChangeModelEdit_5", "occ-ocbase-formplugin"), "", message, ErrorLevel.Error));
        }
    }

    /**
     * 效验业务单单据头字段
     *
     * @param formId     表单id
     * @param field      字段标识
     * @param result
     */
    private void validateHeadField(String formId, String field, OperationResult result) {
        // The field must appear among the header property names ChangeModelHelper returns for the
        // bill. List.contains makes the match exact and case-sensitive.
        MainEntityType billEntity = MetadataServiceHelper.getDataEntityType(formId);
        String[] property = ChangeModelHelper.getProperty(billEntity);
        if (!Arrays.asList(property).contains(field)) {
            String message = String.format(ResManager.loadKDString("%1$s单据单据头%2$s属性未配置", "ChangeModelEdit_8", "occ-ocbase-formplugin"), formId, field);
            result.addErrorInfo(new ValidationErrorInfo("", getModel().getDataEntity().getPkValue(), 0, 1,
                    ResManager.loadKDString("失败", "ChangeModelEdit_5", "occ-ocbase-formplugin"), "", message, ErrorLevel.Error));
        }
    }

    /**
     * 效验变更单单据体字段
     *
     * @param formId     表单id
     * @param result
     */
    private void validateEntryField(String formId, OperationResult result) {
        // Walks the change bill's child entities. For each one it looks up the expected entry
        // settings derived from the current configuration data and checks them.
        MainEntityType billEntity = MetadataServiceHelper.getDataEntityType(formId);
        List<EntityType> entityTypes = ChangeModelHelper.getChildEntities(billEntity);
        for (EntityType entityType : entityTypes) {
            String entryKey = entityType.getName();
            String[] entryProperty = ChangeModelHelper.getProperty4Entry(billEntity, entryKey);
            // Built from this form's own data entity, so it reflects the mappings currently on
            // screen, including unsaved edits.
            Map<String, Map<String, String>> xBillEntryAndOp = ChangeModelHelper.getXBillEntryAndOp(getModel().getDataEntity(true));
            if (!xBillEntryAndOp.containsKey(entryKey)) {
                // An unknown entry key is reported with the first key the helper expects as the
                // suggested name, and `continue` skips the property checks that need that key's
                // settings.
                String message = String.format(ResManager.loadKDString("%1$s单据%2$s单据体标识不正确，标识应该是%3$s", "ChangeModelEdit_9", "occ-ocbase-formplugin"), formId, entryKey, xBillEntryAndOp.keySet().iterator().next());
                result.addErrorInfo(new ValidationErrorInfo("", getModel().getDataEntity().getPkValue(), 0, 1,
                        ResManager.loadKDString("失败", "ChangeModelEdit_5", "occ-ocbase-formplugin"), "", message, ErrorLevel.Error));
                continue;
            }
            // The expected change-type and source-id property names for this entry must both exist
            // among the entry's properties; each missing one adds its own error.
            String changeType = xBillEntryAndOp.get(entryKey).get("changetype");
            String entrySrcid = xBillEntryAndOp.get(entryKey).get("srcid");
            if (!Arrays.asList(entryProperty).contains(changeType)) {
                String message = String.format(ResManager.loadKDString("%1$s单据%2$s单据体%3$s属性未配置", "ChangeModelEdit_10", "occ-ocbase-formplugin"), formId, entryKey, changeType);
                result.addErrorInfo(new ValidationErrorInfo("", getModel().getDataEntity().getPkValue(), 0, 1,
                        ResManager.loadKDString("失败", "ChangeModelEdit_5", "occ-ocbase-formplugin"), "", message, ErrorLevel.Error));
            }
            if (!Arrays.asList(entryProperty).contains(entrySrcid)) {
                String message = String.format(ResManager.loadKDString("%1$s单据%2$s单据体%3$s属性未配置", "ChangeModelEdit_10", "occ-ocbase-formplugin"), formId, entryKey, entrySrcid);
                result.addErrorInfo(new ValidationErrorInfo("", getModel().getDataEntity().getPkValue(), 0, 1,
                        ResManager.loadKDString("失败", "ChangeModelEdit_5", "occ-ocbase-formplugin"), "", message, ErrorLevel.Error));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel model = getModel();
        ListShowParameter showParameter = e.getFormShowParameter();

        switch (key) {
            case "xbill":
                // 获取源单的id
                DynamicObject srcBill = (DynamicObject) model.getValue("srcbill");
                if (CommonUtils.isNull(srcBill)) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择变更单前，请先选择源单", "ChangeModelEdit_0", "occ-ocbase-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // 查询，继承路径包含srcBillId的单据
                String srcBillId = MetadataDao.getIdByNumber(srcBill.getPkValue().toString(), MetaCategory.Entity);
                QFilter qf1 = new QFilter("inheritpath", "ftlike", srcBillId);
                QFilter qf2 = new QFilter("istemplate", "=", false);
                DynamicObjectCollection dyos = QueryServiceHelper.query("bos_formmeta", "number", new QFilter[]{qf1.and(qf2)});
                if (!CommonUtils.isNull(dyos)) {
                    Set<String> ids = new HashSet<String>();
                    for (DynamicObject dyo : dyos) {
                        ids.add(dyo.getString("number"));
                    }
                    // The F7 list filters on id, and the query returns form numbers, so the
                    // numbers are what is collected and filtered on.
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("没有可用的变更单，请先选择正确的源单", "ChangeModelEdit_11", "occ-ocbase-formplugin"));
                    e.setCancel(true);
                    return;
                }
        }
    }


    /**
     * 排除项
     *
     * @param fields
     */
    private void excludeField(Map<String, IDataEntityProperty> fields) {
        // 累加源单字段
        DynamicObjectCollection fieldEntry = getModel().getDataEntity(true).getDynamicObjectCollection("mappingentity");
        if (!CollectionUtils.isEmpty(fieldEntry)) {
            // 字段排除列表
            Set<String> excludeFields = fieldEntry.stream().map(m -> m.getString("targetfield")).collect(Collectors.toSet());
            for (String excludeField : excludeFields) {
                fields.remove(excludeField);
            }
        }
    }


    /**
     * 构建映射集合
     *
     * @param xBillId
     */
    private void createMappingEntity(String xBillId) {
        MainEntityType xBillEntity = MetadataServiceHelper.getDataEntityType(xBillId);
        Map<String, IDataEntityProperty> fields = xBillEntity.getFields();
        // 需要排除的字段
        List<String> excludeFields = new ArrayList<>(17);
        excludeFields.add("creator");
        excludeFields.add("createtime");
        excludeFields.add("modifier");
        excludeFields.add("modifytime");
        excludeFields.add("auditor");
        excludeFields.add("auditdate");
        excludeFields.add("changestatus");
        excludeFields.add("version");
        excludeFields.add("changebillno");
        excludeFields.add("changereason");
        excludeFields.add("changebizdate");
        excludeFields.add("sourcebillid");
        excludeFields.add("sourcebillentity");
        excludeFields.add("validstatus");
        excludeFields.add("valider");
        excludeFields.add("validdate");
        excludeFields.add("changecancelstatus");
        excludeFields.add("changecanceler");
        excludeFields.add("changecanceldate");
        // The bill type and bill status field names depend on the entity, so they are resolved
        // through BillTypeHelper rather than listed.
        excludeFields.add(BillTypeHelper.getBillTypeNameByEntity(xBillEntity.getName()));
        excludeFields.add(BillTypeHelper.getBillStatusNameByEntity(xBillEntity.getName()));

        // 排除 被占用字段
        this.excludeField(fields);
        // 计算单据头有多少行
        int size = (int) fields.keySet().stream().filter(fieldKey -> !excludeFields.contains(fieldKey)).count();
        // Filling starts at the first newly created row. With 3 existing rows and 5 eligible
        // header fields, rows 3 to 7 are created and then written in order.
        int rowIndex = getModel().getDataEntity(true).getDynamicObjectCollection("mappingentity").size();
        if (size > 0) {
            getModel().batchCreateNewEntryRow("mappingentity", size);
            for (Map.Entry<String, IDataEntityProperty> entity : fields.entrySet()) {
                String fieldKey = entity.getKey();
                if (excludeFields.contains(fieldKey)) {
                    continue;
                }
                // The plain field key is stored. excludeField compares against this value on later
                // refreshes, so a field keeps a single row.
                getModel().setValue("targetfield", fieldKey, rowIndex);
                DynamicProperty findProperty = (DynamicProperty) xBillEntity.findProperty(fieldKey);
                getModel().setValue("targetfieldname", String.format(ResManager.loadKDString("单据头.%1$s", "ChangeModelEdit_19", "occ-ocbase-formplugin"), findProperty.getDisplayName()), rowIndex);
                // Sets the text of the clear link that hyperLinkClick reacts to in each mapped
                // row.
                getModel().setValue("clearsourcefield", "clear", rowIndex);
                rowIndex++;
            }
        }

        // 获取单据体的信息
        Map<String, EntityType> entityTypes = xBillEntity.getAllEntities();
        for (EntityType entityType : entityTypes.values()) {
            // Only entries (EntryType) whose names do not end in "_lk" get rows; other entity
            // types are skipped.
            if (entityType instanceof EntryType) {
                if (!entityType.getName().endsWith("_lk")) {
                    fields = entityType.getFields();
                    // 排除 被占用字段
                    this.excludeField(fields);
                    // Entry fields are not filtered by the header exclusion list; every field left
                    // after excludeField gets a row.
                    size = fields.size();
                    if (size == 0) {
                        continue;
                    }
                    // Taken again because the header rows and earlier entry batches have grown the
                    // entry.
                    rowIndex = getModel().getDataEntity(true).getDynamicObjectCollection("mappingentity").size();
                    getModel().batchCreateNewEntryRow("mappingentity", size);
                    for (Map.Entry<String, IDataEntityProperty> entity : fields.entrySet()) {
                        String fieldKey = entity.getKey();
                        getModel().setValue("targetfield", fieldKey, rowIndex);
                        // The field is looked up on the main bill type by key alone, and its
                        // caption is prefixed with the entry's display name.
                        DynamicProperty findProperty = (DynamicProperty) xBillEntity.findProperty(fieldKey);
                        getModel().setValue("targetfieldname", entityType.getDisplayName() + "." + findProperty.getDisplayName(), rowIndex);
                        getModel().setValue("clearsourcefield", "clear", rowIndex);
                        rowIndex++;
                    }
                }
            }
        }
    }

    /**
     * @param e
     * @implNote 回调函数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (CommonUtils.isNull(returnData)) {
            return;
        }
        switch (actionId) {
            case CALLBACK_SOURCEFIELD: // 原字段选择回调
            case CALLBACK_TARGETFIELD: // 目标字段选择回调
                String fieldId = returnData.toString();
                // The picked field goes to the current mapping row, which is the row whose cell
                // opened the picker.
                int row = getModel().getEntryCurrentRowIndex("mappingentity");
                Object bill;
                if (CALLBACK_SOURCEFIELD.equals(actionId)) {
                    bill = getModel().getValue("srcbill");
                } else {
                    bill = getModel().getValue("xbill");
                }
                String billId = (String) ((DynamicObject) bill).getPkValue();
                MainEntityType billMainType = MetadataServiceHelper.getDataEntityType(billId);
                // 字段所属的全名类型：如 单据头.商品.xxx、商品.xxx，这是属于一个单据体字段的表述
                String fieldCaption = EntityParseHelper.buildPropFullCaption(billMainType, fieldId);

                // 解析标识
                String[] sourceItems = fieldId.split("\\.");
                // 限制属性层级
                if (sourceItems.length > 2) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择的属性层级不能超过3级", "ChangeModelEdit_13", "occ-ocbase-formplugin"));
                    return;
                }
                // For a two-part id such as "material.name", where material is a field of an entry
                // named "entryentity", the stored id becomes "entryentity.material.name". Header
                // fields keep the two-part form.
                if (sourceItems.length > 1) {
                    IDataEntityProperty findProperty = billMainType.findProperty(sourceItems[0]);
                    String parentName = findProperty.getParent().getName();
                    // 非单据头
                    if (!billId.equals(parentName)) {
                        // 商品.xxx 类型
                        fieldId = parentName.concat(".").concat(sourceItems[0]).concat(".").concat(sourceItems[1]);
                    }
                } else {
                    IDataEntityProperty findProperty = billMainType.findProperty(fieldId);
                    if (findProperty == null) {
                        // A single-part id that the bill cannot resolve is dropped without a
                        // message.
                        return;
                    }
                    String parentName = findProperty.getParent().getName();
                    // 非单据头
                    if (!billId.equals(parentName)) {
                        // TODO: 针对动态属性的字段的选择暂时理解没有
                    }
                }

                // The source branch stores the id and caption and stops; the duplicate check below
                // applies only to target fields.
                if (CALLBACK_SOURCEFIELD.equals(actionId)) {
                    // 设置选择的字段
                    getModel().setValue("sourcefield", fieldId, row);
                    getModel().setValue("sourcefieldname", fieldCaption, row);
                    break;
                }
                // *****构建目标字段*****
                // 判断是否已存在
                DynamicObjectCollection map = getModel().getDataEntity(true).getDynamicObjectCollection("mappingentity");
                // Compares against every row, including the current one, ignoring case, so
                // re-picking the field a row already holds also raises the error.
                for (DynamicObject dynamicObject : map) {
                    if (dynamicObject.getString("targetfield").equalsIgnoreCase(fieldId)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("标识:%1$s，名称:%2$s已存在，不能重复添加", "ChangeModelEdit_17", "occ-ocbase-formplugin"), fieldId, fieldCaption));
                        return;
                    }
                }
                // 设置选择的字段
                getModel().setValue("targetfield", fieldId, row);
                getModel().setValue("targetfieldname", fieldCaption, row);
                break;
            case CALLBACK_ADDPLUGIN: // 添加插件回调
                // The registration dialog is expected to return a parameter map; any other return
                // type is ignored.
                if (returnData instanceof Map) {
                    this.receiveNewPlug((Map<String, Object>) returnData);
                }
                break;
            case CALLBACK_MODIFYPLUGIN:
                if (returnData instanceof Map) {
                    this.receiveModifyPlug((Map<String, Object>) returnData);
                }
                break;
        }
    }

    /**
     * @implNote 打开目标字段选择列表
     */
    private void openTargetFieldList() {
        // The physical fields of the change bill are offered as target choices, and a change bill
        // must already be chosen.
        int row = getModel().getEntryCurrentRowIndex("mappingentity");
        String convertType = (String) getModel().getValue("converttype", row);
        Object xBill = getModel().getValue("xbill");
        if (xBill == null) {
            // 请选择变更单
            this.getView().showTipNotification(ResManager.loadKDString("请选择变更单", "ChangeModelEdit_18", "occ-ocbase-formplugin"));
            return;
        }
        String xBillId = (String) ((DynamicObject) xBill).getPkValue();
        MainEntityType xBillMainType = MetadataServiceHelper.getDataEntityType(xBillId);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(xBillMainType);
        parameter.setOnlyPhysicsField(true); // 仅只取物理侧字段
        TreeNode xBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
        // 打开字段选择界面
        showFieldForm(xBillNode, CALLBACK_TARGETFIELD);
    }

    /**
     * @implNote 打开字段选择列表
     */
    private void openSrcFieldList() {
        // Needs a source bill and a target field on the current row. The target property is passed
        // to the tree builder together with the source bill type, and the primary key field is
        // offered too.
        int row = getModel().getEntryCurrentRowIndex("mappingentity");
        Object srcBill = getModel().getValue("srcbill");
        Object xBill = getModel().getValue("xbill");
        String targetFieldValue = (String) getModel().getValue("targetfield", row);
        if (CommonUtils.isNull(srcBill) || CommonUtils.isNull(targetFieldValue)) {
            // 请先选择源单、变更单和变更单字段
            this.getView().showTipNotification(ResManager.loadKDString("请先选择源单、变更单和变更单字段", "ChangeModelEdit_14", "occ-ocbase-formplugin"));
            return;
        }
        String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();
        String xBillId = (String) ((DynamicObject) xBill).getPkValue();
        MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
        MainEntityType xBillMainType = MetadataServiceHelper.getDataEntityType(xBillId);

        // 匹配属性字段
        IDataEntityProperty targetProperty = xBillMainType.findProperty(targetFieldValue);
        // 选择源字段
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcbillMainType, null, targetProperty);
        parameter.setIncludePKField(true); // FID 允许展示
        TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
        // 打开字段选择界面
        showFieldForm(srcBillNode, CALLBACK_SOURCEFIELD);
    }


    /**
     * @param srcBillNode
     * @param action
     * @implNote 打开字段列表
     */
    private void showFieldForm(TreeNode srcBillNode, String action) {
        // The tree goes to the picker as JSON in a custom param. The action id given to the close
        // callback decides how closedCallBack applies the result.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_SELECTFIELD);
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put(CUSTPARAM_TREENODES, nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, action));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * @implNote 自动匹配字段
     */
    public void autoMatchFields() {
        Object srcBill = getModel().getValue("srcbill");
        Object xBill = getModel().getValue("xbill");
        if (CommonUtils.isNull(srcBill) || CommonUtils.isNull(xBill)) {
            // 请先选择源单和变更单
            this.getView().showTipNotification(ResManager.loadKDString("请先选择源单和变更单", "ChangeModelEdit_15", "occ-ocbase-formplugin"));
            return;
        }
        String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();
        String xBillId = (String) ((DynamicObject) xBill).getPkValue();
        MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
        MainEntityType xBillMainType = MetadataServiceHelper.getDataEntityType(xBillId);
        // 映射的数据行数
        int rowCount = getModel().getEntryRowCount("mappingentity");
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            String sourceFieldKey = (String) getModel().getValue("sourcefield", rowIndex);
            if (CommonUtils.isNull(sourceFieldKey)) {
                // 目标字段标识
                String targetFieldKey = (String) getModel().getValue("targetfield", rowIndex);
                // 为了确定是存在该字段
                DynamicProperty targetField = (DynamicProperty) xBillMainType.findProperty(targetFieldKey);
                if (targetField != null) {
                    // 与目标字段标识相同的字段
                    DynamicProperty sourceField = (DynamicProperty) srcbillMainType.findProperty(targetFieldKey);
                    if (sourceField != null) {
                        // 字段所属的全名类型：如 单据头.商品.xxx、商品.xxx
                        String sourceFieldName = EntityParseHelper.buildPropFullCaption(sourceField);
                        // 设置选择的字段
                        getModel().setValue("sourcefield", sourceField.getName(), rowIndex);
                        getModel().setValue("sourcefieldname", sourceFieldName, rowIndex);
                        // 设置默认启用
                        getModel().setValue("canenable", true, rowIndex);
                        // 设置默认记录日志
                        getModel().setValue("canlog", true, rowIndex);
                        // 设置是否单向回写-默认都回写
                        getModel().setValue("canwriteback", true, rowIndex);
                    }
                }

            }
        }

    }

    /**
     * @implNote 显示插件弹窗
     */
    private void showAddPlugForm() {
        // 打开插件注册窗口
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_REGISTERPLUGIN);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_ADDPLUGIN));
        this.getView().showForm(showParameter);
    }

    /**
     * @implNote 脚本插件暂不支持，仅提示
     */
    private void showAddJSPlugForm() {
        // Only shows a tip; no row is added for script plugins.
        this.getView().showTipNotification(ResManager.loadKDString("暂时没有支持脚本插件，请留步...", "ChangeModelEdit_16", "occ-ocbase-formplugin"));
    }

    /**
     * 显示编辑插件的界面
     */
    private void showModifyPlugForm() {
        // Works on the current plugin row and does nothing if that row has no stored JSON.
        IDataModel model = this.getView().getModel();
        int row = model.getEntryCurrentRowIndex("pluginentity");
        String pluginJson = (String) model.getValue("pluginjson", row);
        if (StringUtils.isBlank(pluginJson)) {
            return;
        }
        CRPlugin crPlugin = SerializationUtils.fromJsonString(pluginJson, CRPlugin.class);
        // The grid checkbox overrides the enabled flag kept in the JSON, so a toggle made in the
        // grid reaches the dialog.
        boolean enabled = (boolean) model.getValue("pluginenable", row);
        crPlugin.setEnabled(enabled);
        // Only type 0 plugins open the dialog. convertToPlugin always creates type 0, so rows
        // added here can always be modified.
        if (crPlugin.getType() == 0) {
            // 打开插件注册窗口
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(FORMID_REGISTERPLUGIN);
            Map<String, Object> crPluginMap = this.convertToParams(crPlugin);
            parameter.setCustomParam(CUSTPARAM_ROWKEY, row);
            parameter.setCustomParam(CUSTPARAM_PLUGIN, crPluginMap);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_MODIFYPLUGIN));
            this.getView().showForm(parameter);
        }
    }

    /**
     * 插件实体转换成参数Map
     * @param crPlugin 插件实体
     * @return 参数集合
     */
    private Map<String, Object> convertToParams(CRPlugin crPlugin) {
        // Only the class name and enabled flag are passed; the dialog edits no other CRPlugin
        // property.
        Map<String, Object> plugParams = new HashMap<>();
        plugParams.put(PLUGINPARAM_CLASSNAME, crPlugin.getClassName());
        plugParams.put(PLUGINPARAM_ENABLED, crPlugin.isEnabled());
        return plugParams;
    }


    /**
     * @param plugParams 接收参数
     * @implNote 添加插件
     */
    private void receiveNewPlug(Map<String, Object> plugParams) {
        // 获得实体
        CRPlugin crPlugin = this.convertToPlugin(plugParams);
        // The whole plugin is kept as JSON in the row, which is what showModifyPlugForm later
        // reads back.
        String pluginJson = SerializationUtils.toJsonString(crPlugin);
        // 新增插件行
        IDataModel model = this.getView().getModel();
        // A new plugin gets its own row with its enable flag, class name, type and JSON, so that
        // modify can open it.
        int row = model.createNewEntryRow("pluginentity");
        model.setValue("pluginenable", crPlugin.isEnabled(), row);
        model.setValue("classname", crPlugin.getClassName(), row);
        model.setValue("plugintype", String.valueOf(crPlugin.getType()), row);
        model.setValue("pluginjson", pluginJson, row);
    }

    /**
     * 参数集合转换成插件实体
     * @param plugParams 参数集合
     * @return 插件实体
     */
    private CRPlugin convertToPlugin(Map<String, Object> plugParams) {
        // Fixed at type 0, and the class name doubles as the description.
        CRPlugin crPlugin = new CRPlugin();
        crPlugin.setClassName((String) plugParams.get(PLUGINPARAM_CLASSNAME));
        crPlugin.setEnabled((Boolean) plugParams.get(PLUGINPARAM_ENABLED));
        crPlugin.setType(0);
        crPlugin.setDescription((String) plugParams.get(PLUGINPARAM_CLASSNAME));
        return crPlugin;
    }

    /**
     * 修改插件
     * @param plugParams 插件参数
     */
    private void receiveModifyPlug(Map<String, Object> plugParams) {
        // Writes to the plugin row that is current when the dialog closes. The type column is left
        // unchanged because the rebuilt plugin is type 0 again.
        if (plugParams != null) {
            // 获得配置实体
            CRPlugin crPlugin = this.convertToPlugin(plugParams);
            String pluginJson = SerializationUtils.toJsonString(crPlugin);
            // 设置插件JSON
            IDataModel model = this.getView().getModel();
            int row = model.getEntryCurrentRowIndex("pluginentity");
            model.setValue("pluginenable", crPlugin.isEnabled(), row);
            model.setValue("classname", crPlugin.getClassName(), row);
            model.setValue("pluginjson", pluginJson, row);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // The clear link blanks the row's source field and its caption but keeps the target. A
        // later auto-match treats the row as unmapped and may fill it again.
        String fieldKey = e.getFieldName();
        int row = e.getRowIndex();
        switch (fieldKey){
            case "clearsourcefield":
                getModel().setValue("sourcefield","",row);
                getModel().setValue("sourcefieldname","",row);
                break;
        }


    }
}
