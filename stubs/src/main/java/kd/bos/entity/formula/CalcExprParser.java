// Host stand-in: evaluates a parsed BOSExpression on the row of its context. Comparisons follow the
// stand-in's query rules (QFilter: a reference compares by its id, numbers by value); a path
// through an entry gives a list, and a comparison on it holds when one of its values does.
// Arithmetic is decimal, a null operand counting as 0; '+' joins text when either side is text.
package kd.bos.entity.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.BOSExpression.Node;
import kd.bos.entity.function.FunctionManage;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class CalcExprParser {
    private CalcExprParser() {
    }

    public static Object getExpressionValue(BOSExpression expr, BOSExpressionContext context, FunctionManage functions) {
        return eval(expr.getRoot(), context, functions);
    }

    private static Object eval(Node n, BOSExpressionContext ctx, FunctionManage fm) {
        switch (n.kind) {
            case "lit":
                return n.value;
            case "var":
                return ctx.getValue(n.op);
            case "and":
                return truth(eval(n.args.get(0), ctx, fm)) && truth(eval(n.args.get(1), ctx, fm));
            case "or":
                return truth(eval(n.args.get(0), ctx, fm)) || truth(eval(n.args.get(1), ctx, fm));
            case "not":
                return !truth(eval(n.args.get(0), ctx, fm));
            case "cmp":
                return compare(n.op, eval(n.args.get(0), ctx, fm),
                        n.args.size() > 1 ? eval(n.args.get(1), ctx, fm) : null);
            case "in":
                List<Object> items = new ArrayList<>();
                for (Node item : n.args.subList(1, n.args.size())) {
                    items.add(eval(item, ctx, fm));
                }
                return compare(n.op, eval(n.args.get(0), ctx, fm), items);
            case "math":
                return math(n.op, eval(n.args.get(0), ctx, fm), eval(n.args.get(1), ctx, fm));
            default:
                Function<Object[], Object> f = fm.getFunction(n.op);
                if (f == null) {
                    throw new IllegalArgumentException("unknown function " + n.op);
                }
                Object[] args = new Object[n.args.size()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = eval(n.args.get(i), ctx, fm);
                }
                return f.apply(args);
        }
    }

    private static boolean compare(String op, Object left, Object given) {
        if (left instanceof Collection && !"is null".equals(op) && !"is not null".equals(op)) {
            return ((Collection<?>) left).stream().anyMatch(v -> compare(op, v, given));
        }
        Object right = given;
        if ((left instanceof Date || left instanceof Boolean) && given instanceof String) {
            right = Store.convert(given, left.getClass());
        }
        if (left instanceof Collection) {
            boolean empty = ((Collection<?>) left).stream().allMatch(v -> v == null || "".equals(v));
            return "is null".equals(op) == empty;
        }
        Object value = left;
        return new QFilter("value", op, right).test(path -> value);
    }

    private static Object math(String op, Object a, Object b) {
        if ("+".equals(op) && (a instanceof String || b instanceof String)) {
            return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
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

    private static BigDecimal number(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    private static boolean truth(Object v) {
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().anyMatch(CalcExprParser::truth);
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }
}
