/*
 * Emptiness checks on text and on any object's text.
 */
package kd.occ.ocbase.common.util;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    /**
     * null 或空白为空
     */
    public static boolean isNull(Object value) {
        // Unlike isEmpty, this trims and calls toString on any object, so three spaces count as
        // null here but not as empty there.
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotNull(Object value) {
        return !isNull(value);
    }
}
