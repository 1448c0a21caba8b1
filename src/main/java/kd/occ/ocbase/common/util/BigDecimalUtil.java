/*
 * Converts numbers or numeric text to BigDecimal, mapping null to zero.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

/**
 * 数值工具
 */
public class BigDecimalUtil {

    /**
     * 数值或数字文本转为 BigDecimal，null 为 0
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Other values go through their trimmed text. A Double 0.1 therefore becomes exactly 0.1,
        // and text that is not a number throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
