// Host stand-in: a query condition (property, compare operator, value) with nested and/or
// conditions; evaluated by the stand-in's store on each row.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern SIMPLE = Pattern.compile("\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|like|in|not in)\\s*(.+?)\\s*",
            Pattern.CASE_INSENSITIVE);
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();
    private boolean expressValue;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /** A filter whose value, when isExpressValue, is another property path compared against. */
    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this(property, cp, value);
        this.expressValue = isExpressValue;
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    /** A filter from a plain expression such as "1=1" or "number = ?" with its parameters. */
    public static QFilter of(String expression, Object... params) {
        // Only a single "property operator value" comparison is parsed here, with at most the
        // first parameter used. Anything else throws IllegalArgumentException. The platform's
        // QFilter.of also takes conditions joined with and/or, each with its own ? parameter.
        if (expression.replace(" ", "").equals("1=1")) {
            return new QFilter("1", "=", 1);
        }
        Matcher m = SIMPLE.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression " + expression);
        }
        String v = m.group(3);
        Object value = "?".equals(v) && params.length > 0 ? params[0] : v.replaceAll("^'|'$", "");
        return new QFilter(m.group(1), m.group(2), value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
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

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The properties this filter and its nests read. */
    public String[] getProperties() {
        Set<String> all = new LinkedHashSet<>();
        collect(all);
        return all.toArray(new String[0]);
    }

    private void collect(Set<String> all) {
        if (!"1".equals(property)) {
            all.add(property);
        }
        for (QFilterNest n : nests) {
            n.filter.collect(all);
        }
    }

    public List<QFilterNest> getNests(boolean deep) {
        if (!deep) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.filter.getNests(true));
        }
        return all;
    }

    /** Evaluates this filter, reading each property's value through the given function. */
    public boolean test(Function<String, Object> values) {
        boolean result = "1".equals(property) || (expressValue
                ? new QFilter(property, cp, values.apply(String.valueOf(value))).compare(values.apply(property))
                : compare(values.apply(property)));
        for (QFilterNest n : nests) {
            if ("or".equals(n.op)) {
                result = result || n.filter.test(values);
            } else {
                result = result && n.filter.test(values);
            }
        }
        return result;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return items(value).stream().anyMatch(v -> same(actual, v));
            case "not in":
                return items(value).stream().noneMatch(v -> same(actual, v));
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "like":
                return actual != null && actual.toString().matches(
                        Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            case "not like":
                return !(actual != null && actual.toString().matches(
                        Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q")));
            default:
                int c = order(actual, value);
                switch (cp) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("unsupported compare operator " + cp);
                }
        }
    }

    private static Collection<?> items(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            return Arrays.stream((long[]) v).boxed().collect(java.util.stream.Collectors.toList());
        }
        return List.of(v);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return v == null ? null : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return a.equals(b);
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings("unchecked")
    static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (value == null ? "" : " " + value));
        for (QFilterNest n : nests) {
            sb.append(" ").append(n.op).append(" (").append(n.filter).append(")");
        }
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
