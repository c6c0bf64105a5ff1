/*
 * Commit listener that finishes or undoes a credit update once the operation's transaction ends.
 * On rollback it collects the bills' ids and asks the credit service to roll back their credit
 * journals. On commit, when line operations are supported, it asks the service to apply the update
 * cached under the trace id and release the session's locks. The trace id captured at construction
 * forms that cache key, so it must come from the request that made the update.
 */
package kd.bos.ext.scmc.creditcontrol.operation.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.CommitListener;
import kd.bos.ext.scmc.creditcontrol.operation.CreditUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class CreditTxListener implements CommitListener {

    private static Log logger = LogFactory.getLog(CreditTxListener.class);

    private DynamicObject[] billArray;
    private String operationKey;
    private String traceId;

    private CreditTxListener(DynamicObject[] billArray, String operationKey, String traceId) {
        this.billArray = billArray;
        this.traceId = traceId;
        this.operationKey = operationKey;
    }

    public static CreditTxListener builder(DynamicObject[] billArray, String operationKey, String traceId) {
        return new CreditTxListener(billArray, operationKey, traceId);
    }

    @Override
    public void onEnded(boolean rollbacked) {
        if (rollbacked) {
            // 事务回滚，需要再将流水回滚掉
            // 1.执行回滚指定单据的流水记录
            rollBackJournal(billArray, operationKey);
        } else {
            // 执行 更新信用（即对应单据的日志计入流水中） 与 释放会话对应的锁
            doExecUpdateAndReleaseLocks();
        }
    }

    /**
     * 执行 更新信用（即对应单据的日志计入流水中） 与 释放会话对应的锁
     */
    private void doExecUpdateAndReleaseLocks() {
        if (CreditUtils.supportedLineOp()) {
            // Example: trace id abc gives key CCM:CREDIT:UPDATE:abc; when line operations are
            // unsupported, commit does nothing.
            String cacheKey = "CCM:CREDIT:UPDATE:" + traceId;

            DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService", "execUpdateAndReleaseLocks", new Object[]{cacheKey, new HashMap<>()});
        }
    }

    private void rollBackJournal(List<Long> rollBackIds, String operationKey){
        // Only a service flagged 8.0.12 receives the trace id as a third argument; others get the
        // two-argument form.
        if(CreditUtils.isCCMVersion8_0_12()){
                DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService", "rollbackCreditJournal", new Object[]{rollBackIds, operationKey, traceId});
        } else {
            DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService", "rollbackCreditJournal", new Object[]{rollBackIds, operationKey});
        }
    }

    /**
     * 回滚指定单据的信用流水。
     *
     * @param billArray
     * @param operationKey
     */

    private void rollBackJournal(DynamicObject[] billArray, String operationKey) {
        // A null or empty array has nothing to roll back, so no remote call is made.
        if (billArray == null || billArray.length == 0) {
            return;
        }
        logger.info("ccm: begin to rollback.");
        List<Long> rollBackIds = new ArrayList<Long>(billArray.length);
        for (DynamicObject dynamicObject : billArray) {
            // Ids are read from each bill's id field in array order.
            rollBackIds.add(dynamicObject.getLong("id"));
        }
        try {
            rollBackJournal(rollBackIds, operationKey);
        } catch (Exception exc) {
            throw exc;
        }
        logger.info("ccm: rollback finished.");
    }
}
