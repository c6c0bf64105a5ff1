// Host stand-in: the validate results of an operation, by validator.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final Map<String, ValidateResult> results = new LinkedHashMap<>();

    public void addValidateError(String key, ValidateResult result) {
        ValidateResult old = results.putIfAbsent(key, result);
        if (old != null && old != result) {
            result.getAllErrorInfo().forEach(old::addErrorInfo);
        }
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        results.values().forEach(r -> all.addAll(r.getAllErrorInfo()));
        return all;
    }
}
