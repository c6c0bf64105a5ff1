// Host stand-in: a join of two data sets being set up: on(left field, right field) pairs (all must
// be equal), an optional hint, the select items of each side (field names or expressions over that
// side's row); finish() gives the joined rows, a left row without a match once with an empty right.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private JoinHint hint;
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet hint(JoinHint hint) {
        this.hint = hint;
        return this;
    }

    public JoinDataSet select(String[] leftItems, String[] rightItems) {
        this.leftItems = leftItems;
        this.rightItems = rightItems;
        return this;
    }

    public DataSet finish() {
        String[] li = leftItems != null ? leftItems : left.getRowMeta().getFieldNames();
        String[] ri = rightItems != null ? rightItems : right.getRowMeta().getFieldNames();
        List<standin.Expr> exprs = new ArrayList<>();
        for (String item : li) {
            exprs.add(new standin.Expr(item));
        }
        for (String item : ri) {
            exprs.add(new standin.Expr(item));
        }
        List<Row> rights = new ArrayList<>(right.remaining());
        List<Object[]> values = new ArrayList<>();
        for (Row l : left.remaining()) {
            List<Row> matched = new ArrayList<>();
            for (Row r : rights) {
                if (on.stream().allMatch(p -> same(l.get(p[0]), r.get(p[1])))) {
                    matched.add(r);
                }
            }
            if (matched.isEmpty() && type == JoinType.LEFT) {
                matched.add(null);
            }
            for (Row r : matched) {
                Object[] out = new Object[exprs.size()];
                for (int i = 0; i < out.length; i++) {
                    out[i] = exprs.get(i).eval(i < li.length ? l::get : rightValues(r));
                }
                values.add(out);
            }
        }
        Field[] fields = new Field[exprs.size()];
        for (int i = 0; i < fields.length; i++) {
            String f = exprs.get(i).field();
            RowMeta side = i < li.length ? left.getRowMeta() : right.getRowMeta();
            fields[i] = new Field(exprs.get(i).alias(), f != null ? side.getField(f).getDataType() : null);
        }
        return DataSet.build(fields, values);
    }

    private Function<String, Object> rightValues(Row r) {
        if (r != null) {
            return r::get;
        }
        boolean zero = hint != null && hint.isNullAsZero();
        return name -> {
            DataType t = right.getRowMeta().getField(name).getDataType();
            if (!zero) {
                return null;
            }
            return t == DataType.BigDecimalType ? BigDecimal.ZERO : t == DataType.LongType ? (Object) 0L
                    : t == DataType.IntegerType ? (Object) 0 : null;
        };
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a != null && Objects.equals(a, b);
    }
}
