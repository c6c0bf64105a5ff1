// Host stand-in: the tables of an entity. Table ids come from the metadata: "tableId" on the
// entity and on each entry definition (none given: null).
package kd.bos.servicehelper.botp;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.botp.runtime.TableDefine;
import standin.Registry;

public class ConvertMetaServiceHelper {
    public static TableDefine loadMainTableDefine(String entityNumber) {
        return new TableDefine(tableIds(entityNumber).get(entityNumber), entityNumber, entityNumber);
    }

    /** The table id of the entity's head (under its own name) and of each of its entries. */
    public static Map<String, Long> tableIds(String entityNumber) {
        Map<String, Long> ids = new LinkedHashMap<>();
        collect(entityNumber, Registry.definition(entityNumber), ids);
        return ids;
    }

    private static void collect(String key, JSONObject definition, Map<String, Long> ids) {
        ids.put(key, definition.getLong("tableId"));
        JSONObject entries = definition.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((k, v) -> collect(k, (JSONObject) v, ids));
        }
    }
}
