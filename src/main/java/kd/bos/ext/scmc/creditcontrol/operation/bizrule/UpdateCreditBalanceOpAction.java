/*
 * Operation business rule that keeps credit balances in step with a bill operation. It adds a
 * credit check validator unless one is already present and asks the credit service which fields to
 * load. At the end of the operation transaction it sends the bills to the credit service and turns
 * an error result into a business exception. It always registers a CreditTxListener so the credit
 * journal is committed or rolled back with the surrounding transaction.
 */
package kd.bos.ext.scmc.creditcontrol.operation.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.creditcontrol.operation.CreditUtils;
import kd.bos.ext.scmc.creditcontrol.operation.validation.CheckCreditValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class UpdateCreditBalanceOpAction extends AbstractOpBizRuleAction {
    private static Log logger;

    static {
        logger = LogFactory.getLog(UpdateCreditBalanceOpAction.class);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Returns early if either credit validator type is already registered, so the check is
        // never added twice.
        for (AbstractValidator validator : e.getValidators()) {
            if (validator instanceof CheckCreditValidator || validator instanceof kd.bos.ext.scmc.validation.CheckCreditValidator) {
                return;
            }
        }
        // A non-empty extension handler name from the credit service selects the scmc validation
        // variant; otherwise the operation-package validator is used.
        String checkExtClassName = getExtCheckHandlerName();
        if (StringUtils.isNotEmpty(checkExtClassName)) {
            e.addValidator(new kd.bos.ext.scmc.validation.CheckCreditValidator());
        } else {
            e.addValidator(new CheckCreditValidator());
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields the credit service configures for this entity, so they are loaded before
        // the operation runs.
        Set<String> creditEntityConfigField = getSelectors(this.billEntityType.getName());
        e.getFieldKeys().addAll(creditEntityConfigField);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] billArray = e.getDataEntities();
        // With no bills there is no remote update and no commit listener.
        if (billArray == null || billArray.length <= 0) {
            return;
        }
        logger.info("platform bos-ext updatecreditbalanceopaction begin to update balance.");
        String operationKey = (String) this.operateMeta.get("key");
        String traceId = RequestContext.get().getTraceId();
        try {
            this.defaultCreditUpdate(billArray);
        } catch (Exception exc) {

            throw exc;

        } finally {
            // Registering in finally attaches the listener even when the update throws; if the
            // transaction then rolls back, the listener asks the credit service to roll back these
            // bills' journals.
            TX.addCommitListener(CreditTxListener.builder(billArray, operationKey, traceId));
        }
        logger.info("platform bos-ext updatecreditbalanceopaction end.");
    }

    /**
     * 默认的更新信用余额算法。
     *
     * @param billArray
     */
    private void defaultCreditUpdate(DynamicObject[] billArray) {
        Map<String, List> results = invokeCreditService(billArray);
        if (results != null) {
            // Each entry is read for its success, messageType, billno and message keys.
            List<Map<String, Object>> checkResult = (List<Map<String, Object>>) results.get("checkResults");
            if (checkResult != null) {
                Iterator<Map<String, Object>> iterator = checkResult.iterator();

                while (iterator.hasNext()) {
                    Map<String, Object> result = iterator.next();
                    Boolean success = (Boolean) result.get("success");
                    // Only failed entries whose messageType is error abort; failed entries of
                    // other types pass. Example: {success=false, messageType=error, billno=SO-001,
                    // message=limit exceeded} throws "SO-001:limit exceeded", and the first such
                    // entry wins.
                    if (!success && "error".equals(result.get("messageType"))) {
                        String billno = (String) result.get("billno");
                        throw new KDBizException(billno + ":" + result.get("message"));
                    }
                }
            }
        }
    }

    private static Set<String> getSelectors(String entityKey) {
        return (Set<String>) DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService", "getCreditEntityConfigField", new Object[]{entityKey});
    }


    private Map<String, List> invokeCreditService(DynamicObject[] billArray) {
        Map<String, List> invokeResult;
        String operationKey;

        operationKey = (String) this.operateMeta.get("key");


        // A service that supports line operations gets the selected entry line ids and the entry
        // key from operation option variables; otherwise the older updateAndReturnLock call gets
        // only the bills and the operation key.
        if (CreditUtils.supportedLineOp()) {
            List<Long> creditEntryLineIdList = new ArrayList<>(16);
            String creditEntryLineIds = this.getOption().getVariableValue("CreditEntryPKS", "");
            String credit_entry_key = this.getOption().getVariableValue("CreditEntryKey", "");

            if (StringUtils.isNotEmpty(creditEntryLineIds)) {
                // CreditEntryPKS is a comma-separated id list, so "101,102" becomes [101, 102]; an
                // empty value sends an empty list, and a non-numeric part throws
                // NumberFormatException.
                String[] creditEntryLineIdArray = creditEntryLineIds.split(",");
                for (String creditEntryLineId : creditEntryLineIdArray) {
                    creditEntryLineIdList.add(Long.parseLong(creditEntryLineId));
                }
            }
            invokeResult = (Map<String, List>) DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService", "updateSupLineOp", new Object[]{billArray, creditEntryLineIdList, credit_entry_key, operationKey, new HashMap<>()});
        } else {
            invokeResult = (Map<String, List>) DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService", "updateAndReturnLock", new Object[]{billArray, operationKey});
        }
        return invokeResult;
    }

    private String getExtCheckHandlerName() {
        return (String) DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService", "getExtCheckHandlerName", new Object[0]);
    }
}
