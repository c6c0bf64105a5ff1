// Host stand-in: the base of a biz-rule action's parameter form in the designer. The form gets the
// rule's current parameter (custom parameter "parameter", JSON) and the designer's context
// (custom parameter "formContext": {"entityId": <bill being designed>}); on OK the parameter is
// returned only when checkParameter passes.
package kd.bos.metadata.entity.operation;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.EntityMetadata;

public class AbstractOpBizRuleParameterEdit extends AbstractFormPlugin {

    public String getParameter() {
        return (String) getView().getFormShowParameter().getCustomParam("parameter");
    }

    public boolean checkParameter() {
        return true;
    }

    /** A value of the parameter the form was opened with, or the default. */
    public Object getOriParameterValue(String key, Object defaultValue) {
        String parameter = (String) getView().getFormShowParameter().getCustomParam("parameter");
        JSONObject values = parameter == null || parameter.trim().isEmpty() ? null : JSON.parseObject(parameter);
        return values == null || values.get(key) == null ? defaultValue : values.get(key);
    }

    public Map<String, Object> getFormContext() {
        return (Map<String, Object>) getView().getFormShowParameter().getCustomParam("formContext");
    }

    public EntityMetadata getBillEntityMetadata() {
        return new EntityMetadata((String) getFormContext().get("entityId"));
    }

    /** Host: the user clicks OK on the parameter form. */
    public void okClicked() {
        if (checkParameter()) {
            getView().returnDataToParent(getParameter());
            getView().close();
        }
    }
}
