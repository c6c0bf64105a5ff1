// Host stand-in: the operation's transaction was rolled back after a throw.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs extends OperationArgs {
    public RollbackOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public DynamicObject[] getDataEntitys() {
        return getDataEntities();
    }
}
