// Host stand-in: step {"operate": "<operation key>", "entity": "...", "bills": [id, ..., or {...inline
// bill...}], "option": {"variable": "value"}, "type": ..., "name": ..., "service": ..., "plugins": [...],
// "validators": [...], "replies": {...more replies, as in the scenario}} (see Operation). Bills given by id are loaded from the store (list mode);
// inline bills are handed in as a bill form would (bill mode). Prints the OperationResult, the
// option variables and the bills after (from the store; deleted: null; never stored: as handed in).
package standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperateStep implements Step {
    @Override
    public void run(JSONObject step, JSONObject out) {
        String entity = step.getString("entity");
        if (step.getJSONObject("replies") != null) {
            step.getJSONObject("replies").forEach(Remote::reply);
        }
        JSONArray given = step.getJSONArray("bills") == null ? new JSONArray() : step.getJSONArray("bills");
        List<Object> pks = new ArrayList<>();
        List<DynamicObject> inline = new ArrayList<>();
        for (Object b : given) {
            if (b instanceof JSONObject) {
                JSONObject o = (JSONObject) b;
                o.putIfAbsent("$entity", entity);
                inline.add(Args.entity(o));
            } else {
                pks.add(b);
            }
        }
        OperateOption option = OperateOption.create();
        JSONObject variables = step.getJSONObject("option");
        if (variables != null) {
            variables.forEach((k, v) -> option.setVariableValue(k, v == null ? null : String.valueOf(v)));
        }
        DynamicObject[] bills = inline.isEmpty() ? null : inline.toArray(new DynamicObject[0]);
        OperationResult result = Operation.run(entity, step.getString("operate"), step, pks.toArray(), bills, option);
        out.put("result", plain(result));
        out.put("option", Output.plain(option.getVariables()));
        JSONArray after = new JSONArray();
        for (DynamicObject b : bills != null ? inline : new ArrayList<DynamicObject>()) {
            after.add(Store.contains(entity, b.getPkValue()) ? Json.toJson(Store.get(entity, b.getPkValue())) : Json.toJson(b));
        }
        for (Object pk : pks) {
            after.add(Store.contains(entity, pk) ? Json.toJson(Store.get(entity, pk)) : null);
        }
        out.put("bills", after);
    }

    public static JSONObject plain(OperationResult result) {
        JSONObject o = new JSONObject(true);
        o.put("success", result.isSuccess());
        o.put("message", result.getMessage());
        o.put("showMessage", result.isShowMessage());
        o.put("successPkIds", Output.plain(result.getSuccessPkIds()));
        JSONArray errors = new JSONArray();
        for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
            JSONObject e = new JSONObject(true);
            e.put("pk", Output.plain(info.getPkValue()));
            e.put("level", String.valueOf(info.getLevel()));
            e.put("message", info.getMessage());
            errors.add(e);
        }
        o.put("errors", errors);
        o.put("customData", Output.plain(result.getCustomData()));
        return o;
    }
}
