// Host stand-in: an operation done on the form itself (no server service): it succeeds as such.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;

public class FormOperate extends AbstractOperate {

    @Override
    protected OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }
}
