/*
 * Tests whether a field change is real and whether a value counts as empty.
 */
package kd.occ.ocbase.common.util;

import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * 新旧值确有不同，基础资料按主键比较
     */
    public static boolean isRealChanged(ChangeData changeData) {
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            // Two base-data objects count as unchanged when their primary keys match, even if
            // other fields differ.
            return !Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        // Plain equals applies otherwise. BigDecimal 1.0 against 1.00 counts as a change, as does
        // an object against null.
        return !Objects.equals(oldValue, newValue);
    }

    /**
     * null、空白文本或空集合为空
     */
    public static boolean isNull(Object obj) {
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        // Whitespace-only text is empty, but a non-text value such as the number 0 is not.
        return obj == null || obj instanceof CharSequence && obj.toString().trim().isEmpty();
    }
}
