// Host stand-in: a data set grouped by some fields, with the sums asked for; finish() gives one row
// a group (groups in the order they first appear): the group fields, then the sums by field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Row row : source.remaining()) {
            List<Object> key = new ArrayList<>();
            for (String f : groupFields) {
                key.add(row.get(f));
            }
            Object[] out = groups.computeIfAbsent(key, k -> {
                Object[] v = Arrays.copyOf(k.toArray(), groupFields.length + sumFields.size());
                return v;
            });
            for (int i = 0; i < sumFields.size(); i++) {
                out[groupFields.length + i] = add(out[groupFields.length + i], row.get(sumFields.get(i)));
            }
        }
        Field[] fields = new Field[groupFields.length + sumFields.size()];
        for (int i = 0; i < groupFields.length; i++) {
            fields[i] = new Field(meta.getField(groupFields[i]).getName(), meta.getField(groupFields[i]).getDataType());
        }
        for (int i = 0; i < sumFields.size(); i++) {
            DataType t = meta.getField(sumFields.get(i)).getDataType();
            fields[groupFields.length + i] = new Field(sumFields.get(i), t == DataType.AnyType ? null : t);
        }
        return DataSet.build(fields, new ArrayList<>(groups.values()));
    }

    /** A sum that leaves out nulls, as in SQL. */
    private static Object add(Object sum, Object value) {
        if (value == null) {
            return sum;
        }
        if (sum == null) {
            return value;
        }
        if ((sum instanceof Long || sum instanceof Integer) && (value instanceof Long || value instanceof Integer)) {
            return ((Number) sum).longValue() + ((Number) value).longValue();
        }
        return new BigDecimal(sum.toString()).add(new BigDecimal(value.toString()));
    }
}
