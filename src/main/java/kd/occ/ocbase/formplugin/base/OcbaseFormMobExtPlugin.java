/*
 * Base for mobile extension pages backed by a source bill. When new data is created it reads the
 * "id" custom parameter; if present it loads the bill from the form set in sourceFormId, copies
 * the header fields named by getPageHeadField, and hands over to MobExtendHelper; otherwise it
 * calls the initNewData hook.
 */
package kd.occ.ocbase.formplugin.base;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.mobextends.MobExtendHelper;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 移动端扩展类的插件基类
 */
public class OcbaseFormMobExtPlugin extends OcbaseFormMobPlugin {
    public String sourceFormId = null;//数据来源表单的标识
    public DynamicObject billData = null;
    public long pkValue = 0;

    /**
     * 单据头字段
     * 
     * @return
     */
    public String[] getPageHeadField() {
        return new String[] {
        };
    }

    public String getSourceFormId() {
        // A null form id is returned as an empty string.
        return sourceFormId == null ? "" : sourceFormId;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The id must come as a numeric string; a non-numeric value makes Long.parseLong throw.
        String idStr = (String) this.getView().getFormShowParameter().getCustomParam("id");
        if (StringUtils.isNotNull(idStr)) {
            this.setPkValue(Long.parseLong(idStr));
            this.initData(this.getPkValue());
        }
        else {
            this.initNewData();
        }
        // The parent handler runs only after the page data has been filled.
        super.afterCreateNewData(e);
    }

    protected void initNewData() {

    }

    /**
     * 将源对象中两边都存在的字段值复制到目标对象
     */
    public void setData(DynamicObject source, DynamicObject target, String[] fieldArray) {
        // A null or empty field list copies nothing.
        if (fieldArray == null || fieldArray.length == 0) {
            return;
        }

        for (String item : fieldArray) {
            // Fields missing on either side are skipped without error.
            if (source.containsProperty(item) && target.containsProperty(item))
                target.set(item, source.get(item));
        }
    }

    protected void initData(long pk) {
        // The id goes into the page model first, and then the source bill is loaded and copied
        // into it.
        this.getModel().setValue("id", pk);
        this.setBillData(BusinessDataServiceHelper.loadSingle(pk, this.getSourceFormId()));
        this.setData(this.getBillData(), this.getModel().getDataEntity(), this.getPageHeadField());
        MobExtendHelper.loadMobExtend(this.getModel(), this.getView().getEntityId(), this.getBillData(),
                this.getSourceFormId());
    }

    // 源单据
    public DynamicObject getBillData() {
        return billData;
    }

    public void setBillData(DynamicObject billData) {
        this.billData = billData;
    }

    public long getPkValue() {
        return pkValue;
    }

    public void setPkValue(long pkValue) {
        this.pkValue = pkValue;
    }

    public void setSourceFormId(String sourceFormId) {
        this.sourceFormId = sourceFormId;
    }
}
