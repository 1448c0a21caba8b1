/*
 * Keeps quick-change mode as the text true under one page-cache key, switches the view to edit on
 * entry, and reloads the stored bill to discard edits.
 */
package kd.occ.ocbase.business.helper;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.bill.BillModel;

/**
 * 快速变更助手
 */
public class QuickChangeHelper {
    private static final String KEY_QUICKCHANGE = "quickchange";

    /**
     * 页面缓存中快速变更标记为 "true" 时处于快速变更状态
     */
    public static boolean isQuickChange(IPageCache pageCache) {
        // Compares against the text, so an absent key (null) or any other stored value reads as
        // not in quick change.
        return Boolean.TRUE.toString().equals(pageCache.get(KEY_QUICKCHANGE));
    }

    /**
     * 进入快速变更：记下标记，已审核的单据转为编辑状态
     */
    public static void doChange(BeforeDoOperationEventArgs args, IDataModel model, IFormView view, IPageCache pageCache) {
        pageCache.put(KEY_QUICKCHANGE, Boolean.TRUE.toString());
        view.setStatus(OperationStatus.EDIT);
    }

    /**
     * 还原数据：按主键重新读出已保存的单据，并清除数据变化标记
     */
    public static void restoreData(IDataModel model, IPageCache pageCache) {
        BillModel billModel = (BillModel) model;
        // The model must be a BillModel. The changed flag is cleared after the reload so the
        // reread bill counts as unchanged.
        billModel.load(billModel.getPKValue());
        billModel.setDataChanged(false);
    }
}
