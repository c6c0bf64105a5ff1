// Host stand-in: turns a FilterCondition on an entity into a QFilter (for queries on the store) or
// into an expression script (for BOSExpression on a data row). Values are converted to the type of
// the field their path ends at.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;
    private List<String> tokens;
    private List<SimpleFilterRow> rows;
    private int pos;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Builds the QFilter of the condition (null when it has no rows). */
    public void buildFilter() {
        tokens = new ArrayList<>();
        rows = new ArrayList<>();
        List<SimpleFilterRow> all = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (int i = 0; i < all.size(); i++) {
            SimpleFilterRow row = all.get(i);
            brackets(row.getLeftBracket(), '(');
            tokens.add("#" + rows.size());
            rows.add(row);
            brackets(row.getRightBracket(), ')');
            if (i < all.size() - 1) {
                tokens.add(logic(row));
            }
        }
        pos = 0;
        qFilter = tokens.isEmpty() ? null : or();
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** The condition as one expression script, e.g. {@code (biztype.number in ('110','120')) and qty > 0}. */
    public String[] buildFilterScript() {
        StringBuilder sb = new StringBuilder();
        List<SimpleFilterRow> all = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (int i = 0; i < all.size(); i++) {
            SimpleFilterRow row = all.get(i);
            sb.append(row.getLeftBracket()).append(row.getFieldName()).append(' ').append(op(row));
            List<Object> values = values(row);
            if (op(row).endsWith("in")) {
                sb.append(values.stream().map(FilterBuilder::literal).collect(Collectors.joining(",", " (", ")")));
            } else if (!op(row).endsWith("null")) {
                sb.append(' ').append(literal(values.isEmpty() ? null : values.get(0)));
            }
            sb.append(row.getRightBracket());
            if (i < all.size() - 1) {
                sb.append(' ').append(logic(row)).append(' ');
            }
        }
        return new String[] {sb.length() == 0 ? "true" : sb.toString()};
    }

    private void brackets(String text, char bracket) {
        for (char c : text.toCharArray()) {
            if (c == bracket) {
                tokens.add(String.valueOf(c));
            }
        }
    }

    private static String logic(SimpleFilterRow row) {
        return "or".equalsIgnoreCase(row.getLogic()) ? "or" : "and";
    }

    private static String op(SimpleFilterRow row) {
        return row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
    }

    private List<Object> values(SimpleFilterRow row) {
        Class<?> type = Query.typeOf(entityType, row.getFieldName());
        return row.getValue().stream().map(v -> Store.convert(v, type)).collect(Collectors.toList());
    }

    private static String literal(Object v) {
        if (v == null || v instanceof Boolean || v instanceof Number) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
        }
        if (v instanceof Date) {
            v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    private QFilter or() {
        QFilter left = and();
        while (pos < tokens.size() && "or".equals(tokens.get(pos))) {
            pos++;
            left.or(and());
        }
        return left;
    }

    private QFilter and() {
        QFilter left = primary();
        while (pos < tokens.size() && "and".equals(tokens.get(pos))) {
            pos++;
            left.and(primary());
        }
        return left;
    }

    private QFilter primary() {
        String t = tokens.get(pos++);
        if ("(".equals(t)) {
            QFilter inner = or();
            pos++;
            return inner;
        }
        SimpleFilterRow row = rows.get(Integer.parseInt(t.substring(1)));
        List<Object> values = values(row);
        String op = op(row);
        Object value = op.endsWith("in") ? values : op.endsWith("null") ? null : values.isEmpty() ? null : values.get(0);
        return new QFilter(row.getFieldName(), op, value);
    }
}
