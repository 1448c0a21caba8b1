/*
 * Shows an integer count as a label's text, for example 3 as the text 3.
 */
package kd.occ.ocbase.common.util;

import kd.bos.form.control.Label;

/**
 * 移动端控件工具
 */
public class MobileControlUtils {

    /**
     * 把数量显示为标签的文本
     */
    public static void LabelSetValue(Label label, int count) {
        label.setText(String.valueOf(count));
    }
}
