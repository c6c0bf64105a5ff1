// Host stand-in: the form operation that turns a viewed bill into edit status.
package kd.bos.form.operate;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;

public class Modify extends FormOperate {

    @Override
    protected OperationResult invokeOperation() {
        getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        return super.invokeOperation();
    }
}
