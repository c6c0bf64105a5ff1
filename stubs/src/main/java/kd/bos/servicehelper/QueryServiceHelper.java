// Host stand-in: queries on the stand-in's store (standin.Query).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Registry;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy,
            int top) {
        List<LinkedHashMap<String, Object>> rows = Query.rows(entity, select, filters, orderBy, top);
        DynamicObjectType type = new DynamicObjectType(entity);
        Query.selectList(select).forEach((alias, path) -> type.registerProperty(
                new DynamicSimpleProperty(alias, Query.typeOf(Registry.type(entity), path), null)));
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (LinkedHashMap<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(type);
            row.forEach(obj::set);
            result.add(obj);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        // Asks for at most one row (top 1) and gives null when nothing matches.
        DynamicObjectCollection rows = query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.load(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return standin.Store.contains(entity, pk);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters,
            String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters,
            String orderBy, int top) {
        // Items that compute ("(qty-lockqty) as avbqty"): the fields they read are queried, then selected.
        String[] items = standin.Expr.split(select);
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        boolean computed = false;
        for (String item : items) {
            standin.Expr e = new standin.Expr(item);
            names.addAll(e.names());
            computed |= e.field() == null;
        }
        // The fields are those selected, also when no row is found.
        if (!computed) {
            return DataSet.of(new java.util.ArrayList<>(Query.selectList(select).keySet()),
                Query.rows(entity, select, filters, orderBy, top));
        }
        return DataSet.of(new java.util.ArrayList<>(names),
            Query.rows(entity, String.join(",", names), filters, orderBy, top)).select(items);
    }
}
