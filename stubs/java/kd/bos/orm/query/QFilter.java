// Stand-in of the host platform (query filter, evaluated in memory or written as SQL text), for running the plugins here.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * One condition "property cp value", plus the conditions joined to it with and/or, applied left to right:
 * a.and(b).or(c) is (a AND b) OR c.
 */
public class QFilter {
    private String property;
    private String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>(); // {"AND"|"OR", QFilter}

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"AND", other});
        return this;
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"OR", other});
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** fn is applied to (a copy of) this condition alone and to each joined filter; the results are joined the same way. */
    public QFilter trans(Function<QFilter, QFilter> fn) {
        QFilter result = fn.apply(new QFilter(property, cp, value));
        for (Object[] nest : nests) {
            result.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).trans(fn)});
        }
        return result;
    }

    /** A deep copy: the joined filters and collection values are copied too. */
    public QFilter copy() {
        Object v = value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value;
        QFilter copy = new QFilter(property, cp, v);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    // ---- in memory ----

    /** valueOf gives the value of a (dotted) property of the row being tested. */
    public boolean test(Function<String, Object> valueOf) {
        boolean result = testSelf(valueOf);
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            result = "AND".equals(nest[0]) ? result && other.test(valueOf) : result || other.test(valueOf);
        }
        return result;
    }

    private boolean testSelf(Function<String, Object> valueOf) {
        Object raw = property.matches("-?\\d+") ? Long.valueOf(property) : valueOf.apply(property);
        String op = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        Object left = plain(raw);
        if (value instanceof QEmptyValue) {
            if (op.equals("=")) {
                return isEmpty(left);
            }
            if (op.equals("!=") || op.equals("<>")) {
                return !isEmpty(left);
            }
        }
        Object right = plain(value);
        switch (op) {
            case "=":
                return eq(left, right);
            case "!=":
            case "<>":
                return !eq(left, right);
            case ">":
                return left != null && right != null && compare(left, right) > 0;
            case ">=":
                return left != null && right != null && compare(left, right) >= 0;
            case "<":
                return left != null && right != null && compare(left, right) < 0;
            case "<=":
                return left != null && right != null && compare(left, right) <= 0;
            case "in":
                return in(left, value);
            case "not in":
                return !in(left, value);
            case "like":
                return like(left, right, false);
            case "not like":
                return !like(left, right, false);
            case "ftlike":
                String text = right == null ? "" : right.toString();
                return like(left, text.contains("%") ? text : "%" + text + "%", true);
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            default:
                throw new IllegalArgumentException("QFilter: operator not supported in memory: " + cp);
        }
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    private static boolean isEmpty(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof String) {
            return ((String) v).trim().isEmpty();
        }
        if (v instanceof Number) {
            return number(v).signum() == 0;
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).isEmpty();
        }
        return false;
    }

    private static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return isEmpty(a) && isEmpty(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean in(Object left, Object values) {
        Collection<?> items;
        if (values instanceof Collection) {
            items = (Collection<?>) values;
        } else if (values instanceof Object[]) {
            items = Arrays.asList((Object[]) values);
        } else if (values != null && values.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(values); i++) {
                list.add(java.lang.reflect.Array.get(values, i));
            }
            items = list;
        } else {
            return left != null && values != null && eq(left, plain(values));
        }
        if (left == null) {
            return false;
        }
        for (Object item : items) {
            if (item != null && eq(left, plain(item))) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object left, Object pattern, boolean ignoreCase) {
        String text = left == null ? "" : left.toString();
        String p = pattern == null ? "" : pattern.toString();
        StringBuilder regex = new StringBuilder();
        for (char c : p.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        return Pattern.compile(regex.toString(), flags).matcher(text).matches();
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    private static BigDecimal number(Object v) {
        try {
            return DynamicProperty.toNumber(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- text ----

    /** "property cp value" with the value written as SQL (strings quoted, lists in parentheses); joined filters follow. */
    @Override
    public String toString() {
        String op = cp.trim().toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
        if (!op.equals("is null") && !op.equals("is not null")) {
            sb.append(' ').append(sql(value, op.endsWith("in")));
        }
        String text = sb.toString();
        String lastOp = null;
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            if (lastOp != null && !lastOp.equals(nest[0])) {
                text = "(" + text + ")";
            }
            String right = other.nests.isEmpty() ? other.toString() : "(" + other + ")";
            text = text + " " + nest[0] + " " + right;
            lastOp = (String) nest[0];
        }
        return text;
    }

    private static String sql(Object v, boolean list) {
        if (v instanceof Collection || v instanceof Object[]) {
            Collection<?> items = v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v);
            return items.stream().map(item -> sql(item, false)).collect(Collectors.joining(",", "(", ")"));
        }
        Object p = v instanceof Date ? v : plain(v);
        String text;
        if (p == null) {
            text = "null";
        } else if (p instanceof Number || p instanceof QFilter || p instanceof QEmptyValue) {
            text = p.toString();
        } else if (p instanceof Boolean) {
            text = (Boolean) p ? "'1'" : "'0'";
        } else if (p instanceof Date) {
            text = "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) p) + "'";
        } else {
            text = "'" + p.toString().replace("'", "''") + "'";
        }
        return list ? "(" + text + ")" : text;
    }
}
