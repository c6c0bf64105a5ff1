// Host stand-in: the messages one validator gave, and the custom data it feeds back to the client.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final Map<String, String> feedbackCusOpData = new HashMap<>();

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public Map<String, String> getFeedbackCusOpData() {
        return feedbackCusOpData;
    }

    public void setFeedbackCusOpData(Map<String, String> data) {
        feedbackCusOpData.putAll(data);
    }
}
