/*
 * Parses date text by trying several patterns in turn and returning the first that works.
 */
package kd.occ.ocbase.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtil {
    /**
     * The date-time pattern must come first. Parse accepts a leading match, so the date-only
     * pattern would read date-time text and drop its time. The last pattern is the form
     * Date.toString produces, hence the English locale.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy"};

    /**
     * 按查询结果中日期的文本（带或不带时间）取得日期，空白为 null
     */
    public static Date getDateFormat(String text) {
        if (StringUtils.isNull(text)) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text.trim());
            } catch (ParseException e) {
                // 换下一种格式
            }
        }
        // Text that matches no pattern ends in an exception carrying that text.
        throw new IllegalArgumentException(text);
    }
}
