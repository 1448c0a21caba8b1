// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/** 过滤条件，在内存中求值：=、&lt;=、&gt;=、in、ftlike，以 and / or 组合。 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    /** 按字段路径取值（每个路径可有多个值，任一满足即成立），依次结合 and / or。 */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = resolver.apply(property).stream().anyMatch(this::match);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean match(Object actual) {
        switch (cp.toLowerCase()) {
            case "=":
                return same(actual, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : Arrays.asList(value instanceof Object[] ? (Object[]) value : new Object[] {value});
                return values.stream().anyMatch(v -> same(actual, v));
            case "ftlike":
                return actual != null && value != null && actual.toString().contains(value.toString());
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            // Only =, in, ftlike, <= and >= are evaluated here and any other operator, such as >
            // or !=, throws, while the platform's QFilter accepts these and turns them into
            // database conditions.
            default:
                throw new IllegalArgumentException("unsupported compare " + cp);
        }
    }

    public static boolean same(Object a, Object b) {
        return a == null || b == null ? a == b : normal(a).equals(normal(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        return ((Comparable) normal(a)).compareTo(normal(b));
    }

    private static Object normal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        if (v instanceof Boolean || v instanceof Date) {
            return v;
        }
        return v.toString();
    }
}
