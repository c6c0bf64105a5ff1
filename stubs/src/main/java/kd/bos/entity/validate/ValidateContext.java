// Host stand-in: what a validator knows of the operation it runs in.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;

public class ValidateContext {
    private final OperateOption option;
    private final String operateKey;
    private final String operateName;

    public ValidateContext(OperateOption option, String operateKey, String operateName) {
        this.option = option;
        this.operateKey = operateKey;
        this.operateName = operateName;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateName() {
        return operateName;
    }
}
