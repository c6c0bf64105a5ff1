// Host stand-in: app parameters, kept by the stand-in per app and org (a run supplies them).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import standin.Store;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMS = new HashMap<>();

    public static void clear() {
        PARAMS.clear();
    }

    public static Map<String, Map<String, Object>> all() {
        return PARAMS;
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> stored = PARAMS.get(param.key());
        return stored == null ? null : new HashMap<>(stored);
    }

    public static ParamOperationResult saveAppParameter(AppParam param, Map<String, Object> values) {
        PARAMS.put(param.key(), new HashMap<>(values));
        Store.changes().add("saved app parameter " + param.key());
        // Always succeeds in this stub; the platform's helper can report a failed save.
        return new ParamOperationResult(true, null);
    }
}
