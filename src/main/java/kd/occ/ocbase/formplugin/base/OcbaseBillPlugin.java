/*
 * Adds a "quick change" editing mode to bill forms on top of the shared form plugin base. Each
 * event handler asks QuickChangeHelper.isQuickChange on the page cache and, when the mode is on,
 * calls an empty protected hook that subclasses override. The quickchange operation applies the
 * change and then hides or disables the controls returned by the overridable ID-array methods;
 * unaudit shows and enables the edit-only set again. A successful save clears the dirty flag and
 * the "quickchange" cache entry, and closing or releasing the page while the mode is on calls
 * restoreData.
 */
package kd.occ.ocbase.formplugin.base;

import java.util.Arrays;
import java.util.EventObject;
import java.util.stream.Stream;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.QuickChangeHelper;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 带单据的界面插件基类
 */
public class OcbaseBillPlugin extends OcbaseFormPlugin implements IBillPlugin, BeforeF7SelectListener {

    @Override
    public void initialize() {
        super.initialize();
        // Listens to the "tbmain" toolbar so that itemClick receives the bar_close click.
        addItemClickListeners("tbmain");
    }

    public int createNewEntryRow(String entryId) {
        // A new data object of this form's entity is built only to obtain a row of the right entry
        // type, which is then handed to the model.
        DynamicObject newRow = BusinessDataServiceHelper.newDynamicObject(this.getModelName())
                .getDynamicObjectCollection(entryId).addNew();
        // The row gets a database-generated long id from its table alias before insertion, so it
        // has a primary key before any save; the model's row index is returned.
        newRow.set("id", DB.genLongId(newRow.getDataEntityType().getAlias()));
        return this.getModel().createNewEntryRow(entryId, newRow);
    }

    public void reLoadPage(Object pk) {
        //判断单据是否被删除
        boolean exists = QueryServiceHelper.exists(this.getModelName(), pk);
        // Reloading a record that was deleted elsewhere stops here with a business exception
        // instead of loading an empty bill.
        if (!exists) {
            throw new KDBizException(ResManager.loadKDString("数据已不存在，可能被其他人删除了", "OcbaseBillPlugin_0",
                    "occ-ocbase-formplugin"));
        }
        BillModel model = (BillModel) this.getModel();
        // The primary key is set before load, and updateView runs last so the client shows the
        // freshly loaded data.
        model.setPKValue(pk);
        model.load(pk);
        this.getView().updateView();
    }

    public void reLoadPage() {
        BillModel model = (BillModel) this.getModel();
        // Reloads the record currently shown, with the same existence check and exception.
        Object pk = model.getPKValue();
        this.reLoadPage(pk);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Outside quick change mode F7 selection gets no extra handling here.
        if (QuickChangeHelper.isQuickChange(this.getPageCache())) {
            this.beforeF7Select2QuickChange(e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (QuickChangeHelper.isQuickChange(this.getPageCache())) {
            this.propertyChanged2QuickChange(e);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("quickchange".equals(operateKey)) {
            QuickChangeHelper.doChange(args, this.getModel(), this.getView(), this.getPageCache());
            // View control runs after QuickChangeHelper.doChange, and updateView then pushes the
            // visibility and enable changes to the client.
            this.doQuickChangeViewControl();
            this.getView().updateView();
        }
        else if ("unaudit".equals(operateKey)) {
            // Unaudit restores the edit-only controls and the disabled controls hidden or disabled
            // by quickchange.
            this.doQuickChangeViewControl2Unaudit();
            this.getView().updateView();
        }
        else if ("save".equals(operateKey)) {
            // 保存前缓存变更状态
            if (QuickChangeHelper.isQuickChange(this.getPageCache())) {
                // The mode travels with the save operation as the string "true" or "false" in the
                // operation variable "quickchange".
                operate.getOption().setVariableValue("quickchange", Boolean.TRUE.toString());
            }
            else {
                operate.getOption().setVariableValue("quickchange", Boolean.FALSE.toString());
            }
        }

        // Runs after the key-specific branches above and for any operation key, so the subclass
        // hook sees the state those branches left.
        if (QuickChangeHelper.isQuickChange(this.getPageCache())) {
            this.beforeDoOperation2QuickChange(args);
        }
    }

    /**
     * 快速变更处理扩展, beforeF7Select<br>
     * 子类继承在快速变更处理扩展<br>
     * 无特别处理的话不做任何事<br>
     *
     * @param e
     */
    protected void beforeF7Select2QuickChange(BeforeF7SelectEvent e) {
    }

    /**
     * 快速变更处理扩展, propertyChanged<br>
     * 子类继承在快速变更处理扩展<br>
     * 无特别处理的话不做任何事<br>
     *
     * @param e
     */
    protected void propertyChanged2QuickChange(PropertyChangedArgs e) {
    }

    /**
     * 快速变更处理扩展, beforeDoOperation<br>
     * 子类继承在快速变更处理扩展<br>
     * 无特别处理的话不做任何事<br>
     *
     * @param e
     */
    protected void beforeDoOperation2QuickChange(BeforeDoOperationEventArgs e) {
    }

    /**
     * 快速变更时需要隐藏的按钮或其它控件ID, 或子类继承覆盖此方法 <br>
     * 合并两类隐藏控件ID, 去除空值并去重<br>
     */
    protected String[] getQuickChangeDisvisibleFieldIdArray() {
        String[] editAndAuditFieldIds = this.getQuickChangeDisvisibleFieldIdArray2EditAndAudit();
        String[] editFieldIds = this.getQuickChangeDisvisibleFieldIdArray2Edit();
        // Null arrays count as absent, empty IDs are dropped and duplicates removed in first-seen
        // order; for example {"a",""} plus {"a","bar_new"} gives {"a","bar_new"}, and two nulls
        // give an empty array.
        if (editAndAuditFieldIds != null && editFieldIds != null) {
            return Stream.concat(Arrays.stream(editAndAuditFieldIds), Arrays.stream(editFieldIds)).filter(r -> StringUtils.isNotEmpty(r))
                    .distinct().toArray(String[]::new);
        }
        else if (editAndAuditFieldIds != null) {
            return Arrays.stream(editAndAuditFieldIds).filter(r -> StringUtils.isNotEmpty(r)).distinct().toArray(String[]::new);
        }
        else if (editFieldIds != null) {
            return Arrays.stream(editFieldIds).filter(r -> StringUtils.isNotEmpty(r)).distinct().toArray(String[]::new);
        }
        return new String[0];
    }

    /**
     * 快速变更时需要隐藏的按钮或其它控件ID, 或子类继承覆盖此方法 <br>
     * 变更单审批前后都要隐藏 (包括禁用/启用事件)<br>
     */
    protected String[] getQuickChangeDisvisibleFieldIdArray2EditAndAudit() {
        return new String[] {
        };
    }

    /**
     * 快速变更时需要隐藏的按钮或其它控件ID, 或子类继承覆盖此方法 <br>
     * 变更单编辑时隐藏, 变更单审批时显示 (包括禁用/启用事件)<br>
     */
    protected String[] getQuickChangeDisvisibleFieldIdArray2Edit() {
        // Default edit-only set: the standard new, delete, save-and-new and submit buttons.
        return new String[] {
                // 原生按钮常用菜单
                "bar_new", "bar_delete", "bar_saveandnew", "bar_submit"
        };
    }

    /**
     * 快速变更时需要禁用的按钮或其它控件ID, 或子类继承覆盖此方法<br>
     * 反审核时恢复启用<br>
     */
    protected String[] getQuickChangeUnenableFieldIdArray() {
        return new String[] {
        };
    }

    /**
     * 快速变更修改时特殊视图控制，编辑状态下页面设置
     */
    protected void doQuickChangeViewControl() {
        String[] disvisibleFieldIdArray = this.getQuickChangeDisvisibleFieldIdArray();
        // The view is called only when there is at least one ID, for both the hide and the disable
        // step.
        if (disvisibleFieldIdArray != null && disvisibleFieldIdArray.length > 0) {
            this.getView().setVisible(Boolean.FALSE, disvisibleFieldIdArray);
        }
        String[] unenableFieldIdArray = this.getQuickChangeUnenableFieldIdArray();
        if (unenableFieldIdArray != null && unenableFieldIdArray.length > 0) {
            this.getView().setEnable(Boolean.FALSE, unenableFieldIdArray);
        }
    }

    /**
     * 反审核时复原视图控制
     */
    protected void doQuickChangeViewControl2Unaudit() {
        // Only the edit-only set is shown again here; the edit-and-audit set is left hidden.
        String[] disvisibleFieldIdArray = this.getQuickChangeDisvisibleFieldIdArray2Edit();
        if (disvisibleFieldIdArray != null && disvisibleFieldIdArray.length > 0) {
            this.getView().setVisible(Boolean.TRUE, disvisibleFieldIdArray);
        }
        String[] unenableFieldIdArray = this.getQuickChangeUnenableFieldIdArray();
        if (unenableFieldIdArray != null && unenableFieldIdArray.length > 0) {
            this.getView().setEnable(Boolean.TRUE, unenableFieldIdArray);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operateKey)) {
            // A save with no result or no successful primary keys returns at once, leaving the
            // dirty flag and the "quickchange" cache entry untouched.
            if (afterDoOperationEventArgs.getOperationResult() == null || afterDoOperationEventArgs.getOperationResult().getSuccessPkIds() == null
                    || afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().size() <= 0) {
                return;
            }
            if (QuickChangeHelper.isQuickChange(this.getPageCache())) {
                // After a successful save in quick change mode the edit-and-audit controls are
                // made visible again.
                this.getView().setVisible(Boolean.TRUE, this.getQuickChangeDisvisibleFieldIdArray2EditAndAudit());
            }
            // The model is marked unchanged and the "quickchange" entry removed; the restoreData
            // calls below depend on isQuickChange.
            this.getModel().setDataChanged(false);
            this.getPageCache().remove("quickchange");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Clicking close while the mode is on restores the data; beforeClosed and pageRelease
        // repeat the same check, so one close can reach restoreData more than once.
        if ("bar_close".equals(key)) {
            if (QuickChangeHelper.isQuickChange(this.getPageCache())) {
                QuickChangeHelper.restoreData(this.getModel(), this.getPageCache());
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Same restore as on bar_close, for closes that do not come from the toolbar.
        if (QuickChangeHelper.isQuickChange(this.getPageCache())) {
            QuickChangeHelper.restoreData(this.getModel(), this.getPageCache());
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Page release is the last point where the mode's data can be restored.
        if (QuickChangeHelper.isQuickChange(this.getPageCache())) {
            QuickChangeHelper.restoreData(this.getModel(), this.getPageCache());
        }
    }

}
