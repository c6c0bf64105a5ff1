// Host stand-in: the metadata registry. Entity and form definitions are read from JSON files, one
// entity a file (or an array of them):
//   {"name": "sm_salorder", "kind": "bill|basedata|entity|form", "id": "...", "masterId": "...",
//    "appId": "sm", "dbRoute": "scm", "pk": "long|string", "mainOrg": "org", "billStatus": "billstatus",
//    "inheritPath": "...", "displayName": "...",
//    "fields": {"billno": "text", "org": "ref:bos_org", "material": "material:bd_material",
//               "qty": {"type": "decimal", "name": "数量"}},
//    "entries": {"billentry": {"kind": "entry|subentry|link|tree|json|nameversion", "fields": {...},
//                              "entries": {...}}},
//    ... the parts that forms and operations read (controls, plugins, operations)}
// Field types: text, localetext, int, long, decimal, boolean, date, combo, ref:<entity>, material:<entity>.
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.JsonSubEntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeSubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MaterielProp;

public final class Registry {
    private static final Map<String, JSONObject> DEFINITIONS = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();

    private Registry() {
    }

    /** Registers the definitions in a JSON file, or in every JSON file under a folder. */
    public static void load(Path path) {
        try (Stream<Path> files = Files.walk(path)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".json")).sorted()::iterator) {
                Object json = JSON.parse(Files.readString(file, StandardCharsets.UTF_8), Feature.OrderedField);
                if (json instanceof JSONArray) {
                    for (Object o : (JSONArray) json) {
                        register((JSONObject) o);
                    }
                } else {
                    register((JSONObject) json);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata " + path, e);
        }
    }

    /** Registers the definitions the project ships as resources under metadata/. */
    public static void loadResource(String resource) {
        try (java.io.InputStream in = Registry.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                register(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void register(JSONObject definition) {
        String name = definition.getString("name");
        definition.putIfAbsent("id", name);
        definition.putIfAbsent("masterId", definition.getString("id"));
        DEFINITIONS.put(name, definition);
        TYPES.remove(name);
        Db.registerEntity(definition.getString("id"), name, definition.getString("masterId"),
                definition.getString("inheritPath"));
    }

    public static void clear() {
        DEFINITIONS.clear();
        TYPES.clear();
        Db.clearEntities();
    }

    public static boolean exists(String name) {
        if (!DEFINITIONS.containsKey(name)) {
            String resource = "metadata/" + name + ".json";
            loadResource(resource);
        }
        return DEFINITIONS.containsKey(name);
    }

    public static JSONObject definition(String name) {
        if (!exists(name)) {
            throw new IllegalArgumentException("no metadata for entity " + name);
        }
        return DEFINITIONS.get(name);
    }

    public static <T extends MainEntityType> T type(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = build(definition(name));
            TYPES.put(name, type);
        }
        return (T) type;
    }

    public static <T extends MainEntityType> T typeById(String id) {
        for (JSONObject d : DEFINITIONS.values()) {
            if (id.equals(d.getString("id"))) {
                return type(d.getString("name"));
            }
        }
        throw new IllegalArgumentException("no metadata with id " + id);
    }

    public static List<String> names() {
        return new ArrayList<>(DEFINITIONS.keySet());
    }

    private static MainEntityType build(JSONObject d) {
        String name = d.getString("name");
        String kind = d.getString("kind") == null ? "entity" : d.getString("kind");
        MainEntityType type;
        if ("bill".equals(kind)) {
            type = new BillEntityType(name);
        } else if ("basedata".equals(kind)) {
            type = new BasedataEntityType(name);
        } else {
            type = new MainEntityType(name);
        }
        type.setup(d);
        if (d.getString("displayName") != null) {
            type.setDisplayName(new LocaleString(d.getString("displayName")));
        }
        Class<?> pkType = "string".equals(d.getString("pk")) ? String.class : Long.class;
        fill(type, d, pkType);
        return type;
    }

    private static void fill(EntityType type, JSONObject d, Class<?> pkType) {
        DynamicProperty pk = type.registerProperty(new DynamicSimpleProperty("id", pkType,
                pkType == Long.class ? 0L : null));
        type.setPrimaryKey(pk);
        if (type instanceof EntryType) {
            type.registerProperty(new DynamicSimpleProperty("seq", Integer.class, 0));
        }
        if (type instanceof LinkEntryType) {
            for (String f : new String[] {"_stableid", "_sbillid", "_sid"}) {
                type.registerProperty(field(type.getName() + f, "long"));
            }
        }
        JSONObject fields = d.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                if (type.getProperty(f.getKey()) != null) {
                    continue;
                }
                DynamicProperty p;
                if (f.getValue() instanceof JSONObject) {
                    JSONObject spec = (JSONObject) f.getValue();
                    p = field(f.getKey(), spec.getString("type"));
                    if (spec.getString("name") != null) {
                        p.setDisplayName(new LocaleString(spec.getString("name")));
                    }
                } else {
                    p = field(f.getKey(), String.valueOf(f.getValue()));
                }
                type.registerProperty(p);
            }
        }
        JSONObject entries = d.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                JSONObject ed = (JSONObject) e.getValue();
                EntryType entry = entry(e.getKey(), ed.getString("kind"), type);
                entry.setParent(type);
                if (ed.getString("displayName") != null) {
                    entry.setDisplayName(new LocaleString(ed.getString("displayName")));
                }
                fill(entry, ed, Long.class);
                EntryProp prop = new EntryProp(e.getKey(), entry);
                prop.setDisplayName(entry.getDisplayName());
                type.registerProperty(prop);
            }
        }
    }

    private static EntryType entry(String name, String kind, EntityType parent) {
        if (kind == null) {
            kind = name.endsWith("_lk") ? "link" : parent instanceof EntryType ? "subentry" : "entry";
        }
        switch (kind) {
            case "link":
                return new LinkEntryType(name);
            case "subentry":
                return new SubEntryType(name);
            case "tree":
                return new TreeSubEntryType(name);
            case "json":
                return new JsonSubEntryType(name);
            case "nameversion":
                return new NameVersionEntryType(name);
            default:
                return new EntryType(name);
        }
    }

    static DynamicProperty field(String name, String spec) {
        if (spec.startsWith("ref:")) {
            return new BasedataProp(name, spec.substring(4));
        }
        if (spec.startsWith("material:")) {
            return new MaterielProp(name, spec.substring(9));
        }
        switch (spec) {
            case "int":
            case "integer":
                return new FieldProp(name, spec, Integer.class, 0);
            case "long":
                return new FieldProp(name, spec, Long.class, 0L);
            case "decimal":
            case "qty":
            case "amount":
            case "price":
                return new FieldProp(name, spec, BigDecimal.class, BigDecimal.ZERO);
            case "boolean":
            case "checkbox":
                return new FieldProp(name, spec, Boolean.class, Boolean.FALSE);
            case "date":
            case "datetime":
                return new FieldProp(name, spec, Date.class, null);
            case "localetext":
                return new FieldProp(name, spec, LocaleString.class, null);
            default:
                return new FieldProp(name, spec, String.class, "");
        }
    }
}
