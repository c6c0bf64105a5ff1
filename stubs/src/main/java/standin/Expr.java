// Host stand-in: the select items a data set takes: "expr [[as] alias]" where expr is a field name
// (dotted names allowed), a number, + - * / and parentheses, "case when x is [not] null then a
// else b end" and "cast(x as Long)"; arithmetic with a null gives null, as in SQL.
package standin;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses one select item once, by recursive descent (additive over term over primary, so * and /
 * bind tighter than + and -), into closures over a value lookup that eval runs per row.
 */
public final class Expr {
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|'[^']*'|[-+*/(),])");

    private final List<String> tokens = new ArrayList<>();
    private final Set<String> names = new LinkedHashSet<>();
    private int pos;
    private final Function<Function<String, Object>, Object> body;
    private final String alias;

    /** Parses one select item. */
    public Expr(String item) {
        Matcher m = TOKEN.matcher(item);
        int end = 0;
        // Tokens must follow each other with only spaces between them, so the loop stops at the
        // first unreadable character, which the check below then rejects.
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!item.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot read select item " + item);
        }
        body = additive();
        if (is("as")) {
            pos++;
        }
        // Without a trailing alias, a one-token item is named by that token and any other item by
        // its whole text, e.g. "qty-lockqty".
        alias = pos < tokens.size() ? tokens.get(pos++) : tokens.size() == 1 ? tokens.get(0) : item.trim();
        if (pos != tokens.size()) {
            throw new IllegalArgumentException("cannot read select item " + item);
        }
    }

    /** A select list split at the commas outside parentheses. */
    public static String[] split(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= list.length(); i++) {
            char c = i < list.length() ? list.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                if (!list.substring(start, i).trim().isEmpty()) {
                    items.add(list.substring(start, i).trim());
                }
                start = i + 1;
            }
        }
        return items.toArray(new String[0]);
    }

    /** The name of the item's column: its alias, or the field it names. */
    public String alias() {
        return alias;
    }

    /** The field names the item reads. */
    public Set<String> names() {
        return names;
    }

    /** A bare field name: the field; else null. */
    public String field() {
        return tokens.size() <= 3 && names.size() == 1 && tokens.get(0).equals(names.iterator().next())
                ? tokens.get(0) : null;
    }

    public Object eval(Function<String, Object> values) {
        return body.apply(values);
    }

    private boolean is(String word) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
    }

    private void expect(String word) {
        if (!is(word)) {
            throw new IllegalArgumentException("expected " + word + " in " + String.join(" ", tokens));
        }
        pos++;
    }

    private Function<Function<String, Object>, Object> additive() {
        Function<Function<String, Object>, Object> left = term();
        while (is("+") || is("-")) {
            String op = tokens.get(pos++);
            Function<Function<String, Object>, Object> l = left;
            Function<Function<String, Object>, Object> r = term();
            left = v -> arith(op, l.apply(v), r.apply(v));
        }
        return left;
    }

    private Function<Function<String, Object>, Object> term() {
        Function<Function<String, Object>, Object> left = primary();
        while (is("*") || is("/")) {
            String op = tokens.get(pos++);
            Function<Function<String, Object>, Object> l = left;
            Function<Function<String, Object>, Object> r = primary();
            left = v -> arith(op, l.apply(v), r.apply(v));
        }
        return left;
    }

    private Function<Function<String, Object>, Object> primary() {
        String t = tokens.get(pos++);
        if (t.equals("(")) {
            Function<Function<String, Object>, Object> inner = additive();
            expect(")");
            return inner;
        }
        if (t.equals("-")) {
            Function<Function<String, Object>, Object> inner = primary();
            return v -> arith("-", 0L, inner.apply(v));
        }
        if (Character.isDigit(t.charAt(0))) {
            Object n = t.contains(".") ? new BigDecimal(t) : (Object) Long.valueOf(t);
            return v -> n;
        }
        if (t.startsWith("'")) {
            String s = t.substring(1, t.length() - 1);
            return v -> s;
        }
        if (t.equalsIgnoreCase("null")) {
            return v -> null;
        }
        if (t.equalsIgnoreCase("case")) {
            expect("when");
            Function<Function<String, Object>, Object> tested = additive();
            expect("is");
            boolean not = is("not");
            if (not) {
                pos++;
            }
            expect("null");
            expect("then");
            Function<Function<String, Object>, Object> then = additive();
            Function<Function<String, Object>, Object> other = v -> null;
            if (is("else")) {
                pos++;
                other = additive();
            }
            expect("end");
            Function<Function<String, Object>, Object> otherwise = other;
            return v -> (tested.apply(v) == null) != not ? then.apply(v) : otherwise.apply(v);
        }
        if (t.equalsIgnoreCase("cast") && is("(")) {
            pos++;
            Function<Function<String, Object>, Object> inner = additive();
            expect("as");
            String type = tokens.get(pos++);
            expect(")");
            return v -> cast(inner.apply(v), type);
        }
        names.add(t);
        return v -> v.apply(t);
    }

    private static Object cast(Object value, String type) {
        Class<?> target;
        switch (type.toLowerCase()) {
            case "long":
                target = Long.class;
                break;
            case "int":
            case "integer":
                target = Integer.class;
                break;
            case "string":
                target = String.class;
                break;
            case "boolean":
                target = Boolean.class;
                break;
            default:
                target = BigDecimal.class;
        }
        return Store.convert(value, target);
    }

    private static Object arith(String op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        // Integer operands stay long except in division, so 7/2 gives 3.5 as a BigDecimal, not 3.
        boolean integral = (a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer);
        if (integral && !op.equals("/")) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return op.equals("+") ? x + y : op.equals("-") ? x - y : x * y;
        }
        BigDecimal x = new BigDecimal(a.toString());
        BigDecimal y = new BigDecimal(b.toString());
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            default:
                return x.divide(y, MathContext.DECIMAL128);
        }
    }
}
