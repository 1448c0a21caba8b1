/*
 * Builds filters for F7 selection lists and appends non-null ones to the list shown by a selection
 * event.
 */
package kd.occ.ocbase.common.util;

import java.util.Collections;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * F7 工具
 */
public class F7Utils {

    /**
     * 把非空的过滤条件加到 F7 列表的过滤中
     */
    public static void addCustomF7Filter(BeforeF7SelectEvent e, QFilter filter) {
        if (filter != null) {
            e.getFormShowParameter().getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * 不匹配任何数据的过滤条件
     */
    public static QFilter getEveFalseFilter() {
        // An in test against an empty list matches no row, so the selection list shows nothing.
        return new QFilter("id", "in", Collections.emptyList());
    }

    /**
     * 已审核且可用
     */
    public static QFilter getCommonStatusFilter() {
        return new QFilter("status", "=", "C").and("enable", "=", "1");
    }
}
