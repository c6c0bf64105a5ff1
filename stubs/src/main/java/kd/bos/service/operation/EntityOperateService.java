// Host stand-in: the server service that runs one operation on a set of bills (the pipeline):
// onPreparePropertys -> onAddValidators -> bills loaded -> validators (a bill with an error drops
// out) -> beforeExecuteOperationTransaction (may cancel) -> in a transaction:
// callOperation (beginOperationTransaction -> executeOperate, the operation's own work ->
// endOperationTransaction; a service may do more after it) -> commit, or on a throw rollback (store
// restored, rollback listeners) and rollbackOperation -> afterExecuteOperationTransaction.
// standin.Operation builds it from the operation's metadata.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

public class EntityOperateService {
    private static final Log log = LogFactory.getLog(EntityOperateService.class);
    protected MainEntityType billEntityType;
    protected Map<String, Object> operateMeta;
    private OperateOption option;
    private final List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
    private final List<AbstractValidator> validators = new ArrayList<>();

    /** The operation: entity, meta (key, type, name), option, and the plug-ins and validators named for it. */
    public void attach(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option,
            List<AbstractOperationServicePlugIn> plugIns, List<AbstractValidator> validators) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
        this.option = option;
        this.plugIns.addAll(plugIns);
        this.validators.addAll(validators);
    }

    public OperateOption getOption() {
        return option;
    }

    protected void preparePropertys(List<String> fieldKeys) {
    }

    protected void addDefaultValidator(List<AbstractValidator> validators) {
    }

    /** The operation on the bills, with the plug-ins' transaction events; gives back the bills it processed. */
    protected DynamicObject[] callOperation(DynamicObject[] objs) {
        String key = (String) operateMeta.get("key");
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, objs);
        plugIns.forEach(p -> p.beginOperationTransaction(begin));
        executeOperate(objs);
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, objs);
        plugIns.forEach(p -> p.endOperationTransaction(end));
        return objs;
    }

    /** save/submit/audit/unsubmit/unaudit set the bill status and store the bills; delete removes them. */
    protected void executeOperate(DynamicObject[] objs) {
        String type = String.valueOf(operateMeta.get("type")).toLowerCase();
        if (!Arrays.asList("save", "submit", "audit", "unsubmit", "unaudit", "delete").contains(type)) {
            return;
        }
        String status = billEntityType instanceof BillEntityType ? ((BillEntityType) billEntityType).getBillStatus() : null;
        for (DynamicObject bill : objs) {
            if ("delete".equals(type)) {
                Store.delete(billEntityType.getName(), bill.getPkValue());
                continue;
            }
            if (status != null && bill.containsProperty(status)) {
                bill.set(status, statusAfter(type, bill.getString(status)));
            }
            boolean fromDatabase = bill.getDataEntityState().getFromDatabase();
            Store.save(bill);
            // The bills handed on keep the state they came with: a new bill stays "not from the database".
            bill.getDataEntityState().setFromDatabase(fromDatabase);
        }
    }

    private static String statusAfter(String type, String current) {
        switch (type) {
            case "submit":
            case "unaudit":
                return "B";
            case "audit":
                return "C";
            case "unsubmit":
                return "A";
            default:
                return current == null || current.isEmpty() ? "A" : current;
        }
    }

    /**
     * Runs the operation on the bills with these pks (loaded from the store), or on the given bills
     * when dataEntities is not null (a bill form's data).
     */
    public OperationResult invokeOperation(Object[] pks, DynamicObject[] dataEntities) {
        OperationResult result = new OperationResult();
        String key = (String) operateMeta.get("key");
        plugIns.forEach(p -> p.attach(billEntityType, operateMeta, option, result));
        String type = String.valueOf(operateMeta.get("type")).toLowerCase();
        if (dataEntities != null && ("save".equals(type) || "submit".equals(type))) {
            // new bills and their rows get their ids when the save or submit starts
            Arrays.stream(dataEntities).forEach(Store::assignIds);
        }
        Object[] ids = dataEntities == null ? pks : Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray();

        List<String> fieldKeys = new ArrayList<>();
        preparePropertys(fieldKeys);
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs(fieldKeys, ids);
        plugIns.forEach(p -> p.onPreparePropertys(prepare));
        List<AbstractValidator> all = new ArrayList<>(validators);
        addDefaultValidator(all);
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(all);
        plugIns.forEach(p -> p.onAddValidators(addValidators));
        all.forEach(v -> fieldKeys.addAll(v.preparePropertys()));
        DynamicObject[] bills = dataEntities != null ? dataEntities : BusinessDataServiceHelper.load(pks, billEntityType);

        DynamicObject[] valid = validate(all, bills, result);
        if (valid.length == 0) {
            result.setSuccess(false);
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(key, valid);
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
        }

        DynamicObject[] done;
        TXHandle tx = TX.requiresNew("operate-" + key);
        try {
            done = callOperation(valid);
        } catch (RuntimeException ex) {
            log.error("operation {} of {} rolled back", key, billEntityType.getName(), ex);
            tx.markRollback();
            tx.close();
            RollbackOperationArgs rollback = new RollbackOperationArgs(key, valid);
            plugIns.forEach(p -> p.rollbackOperation(rollback));
            result.setSuccess(false);
            result.setMessage(ex.getMessage() == null ? ex.toString() : ex.getMessage());
            result.getAllErrorInfo().add(new OperateErrorInfo(null, ErrorLevel.Error, result.getMessage()));
            return result;
        }
        tx.close();
        Arrays.stream(done).forEach(b -> result.getSuccessPkIds().add(b.getPkValue()));
        AfterOperationArgs after = new AfterOperationArgs(key, done);
        plugIns.forEach(p -> p.afterExecuteOperationTransaction(after));
        return result;
    }

    /** Runs the validators; keeps their messages in the result and gives back the bills with no error. */
    private DynamicObject[] validate(List<AbstractValidator> all, DynamicObject[] bills, OperationResult result) {
        ExtendedDataEntity[] extended = Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        ValidateContext context = new ValidateContext(option, (String) operateMeta.get("key"), (String) operateMeta.get("name"));
        Set<Object> failed = new HashSet<>();
        for (AbstractValidator v : all) {
            v.attach(billEntityType.getName(), extended, context);
            v.validate();
            if (!v.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(v.getClass().getName(), v.getValidateResult());
            }
            result.getCustomData().putAll(v.getValidateResult().getFeedbackCusOpData());
            v.getValidateResult().getAllErrorInfo().stream().filter(i -> blocks(i.getLevel()))
                    .forEach(i -> failed.add(String.valueOf(i.getPkValue())));
        }
        result.setSuccess(failed.isEmpty());
        return Arrays.stream(bills).filter(b -> !failed.contains(String.valueOf(b.getPkValue()))).toArray(DynamicObject[]::new);
    }

    private static boolean blocks(ErrorLevel level) {
        return level == ErrorLevel.Error || level == ErrorLevel.FatalError;
    }
}
