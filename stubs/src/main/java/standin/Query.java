// Host stand-in: queries on the store. A select list and filters name dotted paths through
// references and entries ("billentry.material.masterid"); entity rows are flattened along the
// entry chain the paths use, one row per deepest entry row (a bill without rows keeps one row).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private static final Pattern ITEM = Pattern.compile("(\\S+)(?:\\s+as)?\\s+(\\S+)", Pattern.CASE_INSENSITIVE);

    private Query() {
    }

    /** "a, b.c as x, d y" as alias -> path. */
    public static LinkedHashMap<String, String> selectList(String select) {
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        if (select == null || select.trim().isEmpty()) {
            return items;
        }
        for (String item : select.split(",")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            Matcher m = ITEM.matcher(item);
            if (m.matches()) {
                items.put(m.group(2), m.group(1));
            } else {
                items.put(item, item);
            }
        }
        return items;
    }

    /** The entry chain (outermost first) of the entry a path starts with, or empty for head paths. */
    private static List<DynamicCollectionProperty> chain(DynamicObjectType type, String path) {
        String first = path.split("\\.")[0];
        List<DynamicCollectionProperty> found = new ArrayList<>();
        find(type, first, new ArrayList<>(), found);
        // "entry.subentry.field": the sub-entries the path goes on through
        String[] segs = path.split("\\.");
        for (int i = 1; i < segs.length && !found.isEmpty(); i++) {
            IDataEntityProperty p = found.get(found.size() - 1).getItemType().getProperty(segs[i]);
            if (!(p instanceof DynamicCollectionProperty)) {
                break;
            }
            found.add((DynamicCollectionProperty) p);
        }
        return found;
    }

    private static boolean find(DynamicObjectType type, String name, List<DynamicCollectionProperty> trail,
            List<DynamicCollectionProperty> found) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                trail.add((DynamicCollectionProperty) p);
                if (p.getName().equalsIgnoreCase(name)
                        || find(((DynamicCollectionProperty) p).getItemType(), name, trail, found)) {
                    if (found.isEmpty()) {
                        found.addAll(trail);
                    }
                    return true;
                }
                trail.remove(trail.size() - 1);
            }
        }
        return false;
    }

    private static List<Map<String, DynamicObject>> flatten(DynamicObject bill, List<DynamicCollectionProperty> chain) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        Map<String, DynamicObject> start = new LinkedHashMap<>();
        start.put("", bill);
        walk(bill, chain, 0, start, out);
        return out;
    }

    private static void walk(DynamicObject cur, List<DynamicCollectionProperty> chain, int level,
            Map<String, DynamicObject> ctx, List<Map<String, DynamicObject>> out) {
        if (level == chain.size()) {
            out.add(ctx);
            return;
        }
        DynamicCollectionProperty p = chain.get(level);
        DynamicObjectCollection rows = cur == null ? null : cur.getDynamicObjectCollection(p);
        if (rows == null || rows.isEmpty()) {
            Map<String, DynamicObject> next = new LinkedHashMap<>(ctx);
            next.put(p.getName(), null);
            walk(null, chain, level + 1, next, out);
            return;
        }
        for (DynamicObject row : rows) {
            Map<String, DynamicObject> next = new LinkedHashMap<>(ctx);
            next.put(p.getName(), row);
            walk(row, chain, level + 1, next, out);
        }
    }

    /** The value of a dotted path on one flattened row; a reference at the end gives its id. */
    public static Object value(Map<String, DynamicObject> ctx, String path) {
        String[] segs = path.split("\\.");
        int i = 0;
        Object cur;
        if (ctx.containsKey(segs[0]) && !segs[0].isEmpty()) {
            cur = ctx.get(segs[0]);
            i = 1;
        } else {
            cur = ctx.get("");
        }
        while (i > 0 && i < segs.length && ctx.containsKey(segs[i])) {
            cur = ctx.get(segs[i++]);
        }
        if (i == segs.length) {
            return cur == null ? null : ((DynamicObject) cur).getPkValue();
        }
        for (; i < segs.length; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            DynamicObject obj = (DynamicObject) cur;
            if (!obj.containsProperty(segs[i])) {
                return null;
            }
            cur = obj.get(segs[i]);
        }
        if (cur instanceof DynamicObject) {
            return ((DynamicObject) cur).getPkValue();
        }
        if (cur instanceof LocaleString) {
            return cur.toString();
        }
        return cur;
    }

    /** The entry chains the paths use (a chain that begins another one left out), longest first. */
    private static List<List<DynamicCollectionProperty>> chains(DynamicObjectType type, List<String> paths) {
        List<List<DynamicCollectionProperty>> all = new ArrayList<>();
        all.add(longest(type, paths));
        for (String p : paths) {
            List<DynamicCollectionProperty> c = chain(type, p);
            if (all.stream().noneMatch(o -> o.size() >= c.size() && o.subList(0, c.size()).equals(c))) {
                all.add(c);
            }
        }
        return all;
    }

    /** Rows along several entry chains: each chain's rows under each row of the chains before it. */
    private static List<Map<String, DynamicObject>> flattenAll(DynamicObject bill,
            List<List<DynamicCollectionProperty>> chains) {
        List<Map<String, DynamicObject>> rows = flatten(bill, chains.get(0));
        for (List<DynamicCollectionProperty> chain : chains.subList(1, chains.size())) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : rows) {
                int level = 0;
                while (level < chain.size() && ctx.containsKey(chain.get(level).getName())) {
                    level++;
                }
                walk(level == 0 ? bill : ctx.get(chain.get(level - 1).getName()), chain, level, ctx, next);
            }
            rows = next;
        }
        return rows;
    }

    private static List<DynamicCollectionProperty> longest(DynamicObjectType type, List<String> paths) {
        List<DynamicCollectionProperty> best = new ArrayList<>();
        for (String p : paths) {
            List<DynamicCollectionProperty> c = chain(type, p);
            if (c.size() > best.size()) {
                best = c;
            }
        }
        return best;
    }

    private static boolean matches(Map<String, DynamicObject> ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(path -> value(ctx, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(Arrays.asList(f.getProperties()));
                }
            }
        }
        return paths;
    }

    /** The stored entities that have a row matching all the filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType type = Registry.type(entity);
        List<List<DynamicCollectionProperty>> chains = chains(type, filterPaths(filters));
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject bill : Store.all(entity)) {
            if (flattenAll(bill, chains).stream().anyMatch(ctx -> matches(ctx, filters))) {
                out.add(bill);
            }
        }
        return out;
    }

    /** Flat rows alias -> value, filtered, ordered ("a desc, b") and cut to top (-1: all). */
    public static List<LinkedHashMap<String, Object>> rows(String entity, String select, QFilter[] filters,
            String orderBy, int top) {
        MainEntityType type = Registry.type(entity);
        LinkedHashMap<String, String> items = selectList(select);
        List<String> paths = new ArrayList<>(items.values());
        paths.addAll(filterPaths(filters));
        List<List<DynamicCollectionProperty>> chains = chains(type, paths);
        List<Map<String, DynamicObject>> matched = new ArrayList<>();
        for (DynamicObject bill : Store.all(entity)) {
            for (Map<String, DynamicObject> ctx : flattenAll(bill, chains)) {
                if (matches(ctx, filters)) {
                    matched.add(ctx);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Map<String, DynamicObject>> cmp = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                String path = items.getOrDefault(words[0], words[0]);
                Comparator<Map<String, DynamicObject>> c = (a, b) -> compare(value(a, path), value(b, path));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    c = c.reversed();
                }
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            matched.sort(cmp);
        }
        List<LinkedHashMap<String, Object>> out = new ArrayList<>();
        for (Map<String, DynamicObject> ctx : matched) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            items.forEach((alias, path) -> row.put(alias, value(ctx, path)));
            out.add(row);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        return a instanceof Comparable ? ((Comparable<Object>) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    /** The Java type of the property a path ends at (a reference: its id's type). */
    public static Class<?> typeOf(DynamicObjectType type, String path) {
        DynamicObjectType cur = type;
        for (String seg : path.split("\\.")) {
            IDataEntityProperty p = cur.findProperty(seg);
            if (p == null) {
                return Object.class;
            }
            if (p instanceof DynamicCollectionProperty) {
                cur = ((DynamicCollectionProperty) p).getItemType();
            } else if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) {
                cur = ((kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) p).getComplexType();
            } else {
                return p.getPropertyType() == LocaleString.class ? String.class : p.getPropertyType();
            }
        }
        return cur.getPrimaryKey() == null ? Object.class : cur.getPrimaryKey().getPropertyType();
    }
}
