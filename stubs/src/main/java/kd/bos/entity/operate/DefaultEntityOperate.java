// Host stand-in: a form operation that runs the entity's operation on the server (standin.Operation ->
// EntityOperateService or the service class the operation names): on a bill form with the form's
// bill (bill mode), on a list with the selected bills' pks (list mode).
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import standin.Operation;

public class DefaultEntityOperate extends FormOperate {

    @Override
    protected OperationResult invokeOperation() {
        IFormView view = getView();
        if (view instanceof IListView) {
            return Operation.run(((IListView) view).getBillFormId(), getOperateKey(), null, Operation.selected(view),
                    null, getOption());
        }
        return Operation.run(view.getEntityId(), getOperateKey(), null, null,
                new DynamicObject[] {view.getModel().getDataEntity(true)}, getOption());
    }
}
