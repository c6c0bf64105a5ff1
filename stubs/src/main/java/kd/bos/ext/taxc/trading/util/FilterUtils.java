// Host stand-in (tax module): a calling condition saved as JSON, turned into a QFilter. The JSON is
// a list of conditions, each joined to the ones before it by "join" ("and" by default):
//   [{"field": "billentry.qty", "op": ">", "value": 0},
//    {"join": "or", "field": "billentry.price", "op": "<", "expr": "billentry.taxprice"},
//    {"join": "and", "group": [...conditions...]}]
// "expr" compares with another field path instead of a value.
package kd.bos.ext.taxc.trading.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

public class FilterUtils {
    /**
     * The filter of the conditions, or null when there are none. A text that is not such a list
     * throws, unless lenient, when it gives null.
     */
    public static QFilter buildFilter(String conditionJson, boolean lenient) {
        if (conditionJson == null || conditionJson.trim().isEmpty()) {
            return null;
        }
        try {
            return build(JSON.parseArray(conditionJson));
        } catch (JSONException | ClassCastException e) {
            if (lenient) {
                return null;
            }
            throw new IllegalArgumentException("not a calling condition: " + conditionJson, e);
        }
    }

    private static QFilter build(JSONArray conditions) {
        QFilter filter = null;
        for (int i = 0; conditions != null && i < conditions.size(); i++) {
            JSONObject c = conditions.getJSONObject(i);
            QFilter one = c.containsKey("group") ? build(c.getJSONArray("group"))
                    : c.containsKey("expr") ? new QFilter(c.getString("field"), c.getString("op"), c.getString("expr"), true)
                    : new QFilter(c.getString("field"), c.getString("op"), c.get("value"));
            if (filter == null) {
                filter = one;
            } else if ("or".equalsIgnoreCase(c.getString("join"))) {
                filter.or(one);
            } else {
                filter.and(one);
            }
        }
        return filter;
    }
}
