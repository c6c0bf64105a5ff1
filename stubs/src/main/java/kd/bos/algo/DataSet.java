// Host stand-in: rows in memory with their field list; read once, like the platform's data sets.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    protected final RowMeta meta;
    protected final List<Row> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Row> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A data set of rows given as field name -> value; field types from the first non-null values. */
    public static DataSet of(List<LinkedHashMap<String, Object>> maps) {
        List<String> names = maps.isEmpty() ? new ArrayList<>() : new ArrayList<>(maps.get(0).keySet());
        return of(names, maps);
    }

    public static DataSet of(List<String> names, List<? extends Map<String, Object>> maps) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            String name = names.get(i);
            Object sample = maps.stream().map(m -> m.get(name)).filter(v -> v != null).findFirst().orElse(null);
            fields[i] = new Field(name, typeOf(sample));
        }
        RowMeta meta = new RowMeta(fields);
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = m.get(fields[i].getName());
            }
            rows.add(new Row(meta, values));
        }
        return new DataSet(meta, rows);
    }

    static DataType typeOf(Object v) {
        if (v instanceof Long) {
            return DataType.LongType;
        }
        if (v instanceof Integer) {
            return DataType.IntegerType;
        }
        if (v instanceof BigDecimal) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (v instanceof Date) {
            return DataType.DateType;
        }
        return v instanceof String ? DataType.StringType : DataType.AnyType;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(cursor++);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows));
    }

    /** The rows not yet read, as field name -> value. */
    public List<LinkedHashMap<String, Object>> toMaps() {
        List<LinkedHashMap<String, Object>> list = new ArrayList<>();
        for (int i = cursor; i < rows.size(); i++) {
            list.add(rows.get(i).toMap());
        }
        return list;
    }

    /** The rows not yet read. */
    List<Row> remaining() {
        return rows.subList(Math.min(cursor, rows.size()), rows.size());
    }

    /** A new data set of the select items (field names, expressions, aliases) over the rows not yet read. */
    public DataSet select(String items) {
        return select(standin.Expr.split(items));
    }

    public DataSet select(String[] items) {
        List<standin.Expr> exprs = new ArrayList<>();
        for (String item : items) {
            exprs.add(new standin.Expr(item));
        }
        List<Object[]> values = new ArrayList<>();
        for (Row row : remaining()) {
            Object[] out = new Object[exprs.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = exprs.get(i).eval(row::get);
            }
            values.add(out);
        }
        Field[] fields = new Field[exprs.size()];
        for (int i = 0; i < fields.length; i++) {
            String f = exprs.get(i).field();
            fields[i] = new Field(exprs.get(i).alias(), f != null ? meta.getField(f).getDataType() : null);
        }
        return build(fields, values);
    }

    /** Rows of the given values; a field without a type takes it from its values (numbers mixed with decimals: decimal). */
    static DataSet build(Field[] fields, List<Object[]> values) {
        for (int i = 0; i < fields.length; i++) {
            final int c = i;
            boolean decimal = values.stream().anyMatch(v -> v[c] instanceof BigDecimal);
            if (fields[i].getDataType() == null || decimal) {
                Object sample = values.stream().map(v -> v[c]).filter(v -> v != null).findFirst().orElse(null);
                fields[i] = new Field(fields[i].getName(), decimal ? DataType.BigDecimalType : typeOf(sample));
            }
            if (decimal) {
                values.forEach(v -> v[c] = v[c] instanceof Number ? new BigDecimal(v[c].toString()) : v[c]);
            }
        }
        RowMeta rowMeta = new RowMeta(fields);
        List<Row> out = new ArrayList<>();
        values.forEach(v -> out.add(new Row(rowMeta, v)));
        return new DataSet(rowMeta, out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
