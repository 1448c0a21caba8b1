// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/** 单据转换插件基类：转换引擎设置目标单据类型后调用各事件。 */
public abstract class AbstractConvertPlugIn {
    private BillEntityType tgtMainType;

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void setTgtMainType(BillEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
