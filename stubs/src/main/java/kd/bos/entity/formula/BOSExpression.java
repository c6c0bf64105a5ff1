// Host stand-in: an expression text (a formula or a filter script) parsed once into a tree; its
// variables are the field paths it names. Evaluated on a row by CalcExprParser.
package kd.bos.entity.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Syntax: literals 12.5, 'text' or "text", true, false, null; variables as dotted field paths
 * (billentry.material.number); function calls f(a, b); + - * /; = == != <> > >= < <= like, not like,
 * in (..), not in (..), is null, is not null; not/!, and/&&, or/|| (and binds tighter than or).
 */
public class BOSExpression {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(\\d+(?:\\.\\d+)?)|'((?:[^']|'')*)'|\"([^\"]*)\"|([\\p{L}_$][\\p{L}\\w$]*(?:\\.[\\p{L}\\w$]+)*)"
                    + "|(==|!=|<>|>=|<=|&&|\\|\\||[-+*/=<>!(),]))");
    private static final Set<String> CMP = new LinkedHashSet<>(
            Arrays.asList("=", "==", "!=", "<>", ">", ">=", "<", "<="));

    private final String expr;
    private final Node root;
    private final Set<String> vars = new LinkedHashSet<>();
    private List<String> tokens;
    private List<Boolean> quoted;
    private int pos;

    public BOSExpression(String expr) {
        this.expr = expr;
        tokenize(expr);
        this.root = or();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + tokens.get(pos) + "' in expression: " + expr);
        }
    }

    public String getExpr() {
        return expr;
    }

    /** The field paths the expression reads. */
    public Set<String> getVars() {
        return vars;
    }

    Node getRoot() {
        return root;
    }

    @Override
    public String toString() {
        return expr;
    }

    /** One node of the parsed expression: kind, its text (operator, name or literal) and operands. */
    static final class Node {
        final String kind;
        final String op;
        final Object value;
        final List<Node> args;

        Node(String kind, String op, Object value, List<Node> args) {
            this.kind = kind;
            this.op = op;
            this.value = value;
            this.args = args;
        }
    }

    private void tokenize(String text) {
        tokens = new ArrayList<>();
        quoted = new ArrayList<>();
        text = text == null ? "" : text;
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < m.regionEnd() && m.find(at) && m.start() == at && m.end() > at) {
            at = m.end();
            if (m.group(2) != null || m.group(3) != null) {
                tokens.add(m.group(2) != null ? m.group(2).replace("''", "'") : m.group(3));
                quoted.add(true);
            } else {
                tokens.add(m.group(1) != null ? m.group(1) : m.group(4) != null ? m.group(4) : m.group(5));
                quoted.add(false);
            }
        }
        if (!text.substring(at).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot read expression at '" + text.substring(at) + "': " + text);
        }
    }

    private boolean peek(String... words) {
        if (pos >= tokens.size() || quoted.get(pos)) {
            return false;
        }
        for (String w : words) {
            if (w.equalsIgnoreCase(tokens.get(pos))) {
                return true;
            }
        }
        return false;
    }

    private boolean peekAt(int offset, String word) {
        int i = pos + offset;
        return i < tokens.size() && !quoted.get(i) && word.equalsIgnoreCase(tokens.get(i));
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("unexpected end of expression: " + expr);
        }
        return tokens.get(pos++);
    }

    private void expect(String word) {
        if (!peek(word)) {
            throw new IllegalArgumentException("'" + word + "' expected in expression: " + expr);
        }
        pos++;
    }

    private static Node node(String kind, String op, Node... args) {
        return new Node(kind, op, null, Arrays.asList(args));
    }

    private Node or() {
        Node left = and();
        while (peek("or", "||")) {
            pos++;
            left = node("or", "or", left, and());
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (peek("and", "&&")) {
            pos++;
            left = node("and", "and", left, not());
        }
        return left;
    }

    private Node not() {
        if (peek("not", "!")) {
            pos++;
            return node("not", "not", not());
        }
        return compare();
    }

    private Node compare() {
        Node left = add();
        if (peek(CMP.toArray(new String[0])) || peek("like")) {
            String op = next().toLowerCase();
            return node("cmp", "==".equals(op) ? "=" : op, left, add());
        }
        if (peek("not") && peekAt(1, "like")) {
            pos += 2;
            return node("cmp", "not like", left, add());
        }
        boolean negated = peek("not") && peekAt(1, "in");
        if (negated || peek("in")) {
            pos += negated ? 2 : 1;
            expect("(");
            List<Node> items = new ArrayList<>();
            items.add(left);
            do {
                items.add(or());
            } while (peek(",") && next() != null);
            expect(")");
            return new Node("in", negated ? "not in" : "in", null, items);
        }
        if (peek("is")) {
            pos++;
            boolean not = peek("not");
            pos += not ? 1 : 0;
            expect("null");
            return node("cmp", not ? "is not null" : "is null", left);
        }
        return left;
    }

    private Node add() {
        Node left = mul();
        while (peek("+", "-")) {
            left = node("math", next(), left, mul());
        }
        return left;
    }

    private Node mul() {
        Node left = unary();
        while (peek("*", "/")) {
            left = node("math", next(), left, unary());
        }
        return left;
    }

    private Node unary() {
        if (peek("-")) {
            pos++;
            return node("math", "-", new Node("lit", null, BigDecimal.ZERO, List.of()), unary());
        }
        return primary();
    }

    private Node primary() {
        boolean text = pos < tokens.size() && quoted.get(pos);
        if (!text && peek("(")) {
            pos++;
            Node inner = or();
            expect(")");
            return inner;
        }
        String t = next();
        if (text) {
            return new Node("lit", null, t, List.of());
        }
        if (Character.isDigit(t.charAt(0))) {
            return new Node("lit", null, new BigDecimal(t), List.of());
        }
        if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
            return new Node("lit", null, Boolean.valueOf(t.toLowerCase()), List.of());
        }
        if ("null".equalsIgnoreCase(t)) {
            return new Node("lit", null, null, List.of());
        }
        if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_' && t.charAt(0) != '$') {
            throw new IllegalArgumentException("unexpected '" + t + "' in expression: " + expr);
        }
        if (peek("(")) {
            pos++;
            List<Node> args = new ArrayList<>();
            if (!peek(")")) {
                do {
                    args.add(or());
                } while (peek(",") && next() != null);
            }
            expect(")");
            return new Node("call", t, null, args);
        }
        vars.add(t);
        return new Node("var", t, null, List.of());
    }
}
