// Host stand-in: starts an operation of an entity on the server (EntityOperateService or the
// service class named for it) as the entity's metadata describes it:
//   "operations": {"<key>": {"type": "audit", "name": "审核", "service": "server service class",
//                            "plugins": ["op plug-in or biz-rule action class", ...],
//                            "validators": ["validator class", ...]}}
// (or a list of such objects, each with its "key"). The caller may name more (spec: the same keys;
// its type/name/service win, its lists are added). A list operation takes the list's "selectedPks".
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.IFormView;
import kd.bos.service.operation.EntityOperateService;

public final class Operation {
    private Operation() {
    }

    /** Runs operation `key` of `entity` on the bills with these pks, or on the given bills when not null. */
    public static OperationResult run(String entity, String key, JSONObject spec, Object[] pks, DynamicObject[] bills,
            OperateOption option) {
        JSONObject meta = meta(entity, key);
        spec = spec == null ? new JSONObject() : spec;
        Map<String, Object> operateMeta = new LinkedHashMap<>();
        operateMeta.put("key", key);
        operateMeta.put("type", pick("type", spec, meta, key));
        operateMeta.put("name", pick("name", spec, meta, key));
        EntityOperateService service = (EntityOperateService) TypesContainer.createInstance(
                pick("service", spec, meta, EntityOperateService.class.getName()));
        List<AbstractOperationServicePlugIn> plugIns = create(meta, spec, "plugins");
        List<AbstractValidator> validators = create(meta, spec, "validators");
        service.attach(Registry.type(entity), operateMeta, option, plugIns, validators);
        return service.invokeOperation(pks, bills);
    }

    /** The operation's definition ("operations" keyed by operation key, or a list of them with "key"). */
    private static JSONObject meta(String entity, String key) {
        Object operations = Registry.definition(entity).get("operations");
        if (operations instanceof JSONObject && ((JSONObject) operations).containsKey(key)) {
            return ((JSONObject) operations).getJSONObject(key);
        }
        for (Object o : operations instanceof JSONArray ? (JSONArray) operations : new JSONArray()) {
            if (key.equals(((JSONObject) o).getString("key"))) {
                return (JSONObject) o;
            }
        }
        return new JSONObject();
    }

    /** The bills selected on a list: its custom parameter "selectedPks" (the client's selection). */
    public static Object[] selected(IFormView list) {
        Object pks = list.getFormShowParameter().getCustomParam("selectedPks");
        return pks instanceof Collection ? ((Collection<?>) pks).toArray() : new Object[0];
    }

    private static String pick(String name, JSONObject spec, JSONObject meta, String otherwise) {
        String v = spec.getString(name);
        v = v != null ? v : meta.getString(name);
        return v != null ? v : otherwise;
    }

    private static <T> List<T> create(JSONObject meta, JSONObject spec, String name) {
        List<T> list = new ArrayList<>();
        for (JSONObject source : new JSONObject[] {meta, spec}) {
            JSONArray classes = source.getJSONArray(name);
            for (int i = 0; classes != null && i < classes.size(); i++) {
                list.add((T) TypesContainer.createInstance(classes.getString(i)));
            }
        }
        return list;
    }
}
