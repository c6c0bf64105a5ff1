// Host stand-in: a validator of an operation. The pipeline hands it the bills, the entity key and
// the context, calls validate(), and keeps its messages per bill.
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    protected ValidateContext validateContext;
    private final ValidateResult validateResult = new ValidateResult();

    /** Called by the pipeline before validate(). */
    public void attach(String entityKey, ExtendedDataEntity[] dataEntities, ValidateContext context) {
        this.entityKey = entityKey;
        this.dataEntities = dataEntities;
        this.validateContext = context;
    }

    public abstract void validate();

    /** The fields this validator reads, loaded with the bills. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public OperateOption getOption() {
        return validateContext.getOption();
    }

    public String getOperateKey() {
        return validateContext.getOperateKey();
    }

    public String getOperationName() {
        return validateContext.getOperateName();
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new OperateErrorInfo(dataEntity.getDataEntity().getPkValue(), level, message));
    }

    protected void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }
}
