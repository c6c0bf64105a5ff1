// Host stand-in: the base of a custom operation's parameter form in the designer. On open the form
// gets the operation's current parameter (custom parameter "parameter"); on OK the plug-in writes
// the edited parameter, which is returned to the designer, and the form closes.
package kd.bos.metadata.entity.operation;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CustOpParameterPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        showParameter(new CustOperationParameter((String) getView().getFormShowParameter().getCustomParam("parameter")));
    }

    protected void showParameter(CustOperationParameter operationParameter) {
    }

    protected void returnParameter(CustOperationParameter operationParameter) {
    }

    /** Host: the user clicks OK on the parameter form. */
    public void okClicked() {
        CustOperationParameter parameter =
            new CustOperationParameter((String) getView().getFormShowParameter().getCustomParam("parameter"));
        returnParameter(parameter);
        getView().returnDataToParent(parameter.getParameter());
        getView().close();
    }
}
