// Host stand-in: an operation started on a form: its key and type (from the form's metadata),
// option, parameters and view. invoke() runs beforeInvokeOperation, then invokeOperation.
package kd.bos.form.operate;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private String operateKey;
    private String type;
    private IFormView view;
    private OperateOption option = OperateOption.create();
    private Map<String, Object> params;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /** The operation's definition on the form: key, type, parameter... */
    public void initialize(Map<String, Object> params) {
        this.params = params;
    }

    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    protected abstract OperationResult invokeOperation();

    /** Host: runs the operation; beforeInvokeOperation returning false stops it before invokeOperation. */
    public OperationResult invoke() {
        OperationResult result = new OperationResult();
        if (!beforeInvokeOperation(result)) {
            return result;
        }
        return invokeOperation();
    }
}
