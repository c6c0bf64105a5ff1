/*
 * Runs automatic stock reservation for the bills of an operation and reports the outcome back to
 * that operation. At the end of the operation's transaction, endOperationTransaction sends the
 * bills to the remote MpsReserveService and keeps its OperationResult in a field. It also
 * registers a commit listener that asks the same service to undo the reservation if the
 * transaction rolls back. afterExecuteOperationTransaction runs later and reads that field,
 * copying the service's message and custom data into the operation's own result. A call that takes
 * more than 5000 ms is reported as a business metric.
 */
package kd.bos.ext.scmc.reservation.mscommon;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.ext.scmc.reservation.validation.ReserveOperateErrorInfo;
import kd.bos.ext.scmc.reservation.validation.ReserveValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class AutoReserve extends AbstractOpBizRuleAction {

    /**
     * Reply from the reservation service, written in endOperationTransaction. It stays null when
     * that method returns early, and afterExecuteOperationTransaction reads null as "no
     * reservation was done in the transaction".
     */
    private OperationResult result;
    private Log log = LogFactory.getLog(AutoReserve.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    /**
     * False by default and set to true once onPreparePropertys runs. Nothing in this class sets it
     * back to false. The value is passed to dealAuToReserve and is also written into the metrics
     * labels.
     */
    private boolean isFromListForm = false;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        this.isFromListForm = true;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // If the operation option "ismoperate" equals "true" in any letter case, reservation is
        // skipped entirely. When the option is absent it defaults to "false", so reservation
        // proceeds.
        boolean isIgnore = "true".equalsIgnoreCase(
                operateOption.getVariableValue("ismoperate", "false"));
        if (isIgnore) {
            return;
        }

        final DynamicObject[] dataArray = e.getDataEntities();
        if (dataArray == null || dataArray.length == 0) {
            return;
        }
        // Only the first entity's type name is read, and that one name is sent to the service for
        // the whole array.
        final String billName = dataArray[0].getDataEntityType().getName();
        // 添加不同单据的自定义参数
        Map<String, String> cusParams = new HashMap<String, String>(16);
        // "isReserveAll" is forwarded only when it is non-empty. If it is forwarded, cusParams is
        // no longer empty, and that selects the five-argument service call further down.
        String reserveAllParam = getOption().getVariableValue("isReserveAll", "");
        if (StringUtils.isNotEmpty(reserveAllParam)) {
            cusParams.put("isReserveAll", reserveAllParam);
        }
        // The listener is registered before the reservation call. A rollback caused by that call,
        // or by anything later in the same transaction, therefore still reaches onRollbacked.
        TX.addCommitListener(new CommitListener() {
            // 回滚消息的监听处理
            @Override
            public void onRollbacked() {
                if (dataArray == null || dataArray.length == 0) {
                    return;
                }
                List<Object> ids = getIds(dataArray);
                // Asks the service for a release record covering these primary keys, sending the
                // ids as a JSON string with the tag "UNAUTORE". Only when a record comes back is
                // unAutoReserve called, with the record id, the raw id list and a null last
                // argument. A null record means no undo call is made.
                DynamicObject record = (DynamicObject) DispatchServiceHelper
                                .invokeBizService("mpscmm", "mscommon", "MpsReserveService",
                                                  "buildReleaseOpRecord", new Object[]{billName, JSON.toJSONString(ids), "UNAUTORE"});
                if (record != null) {
                    final long recordId = record.getLong("id");
                    DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService",
                                                           "unAutoReserve", new Object[]{recordId, billName, ids, null});
                }
            }
        });

        long startTime = System.currentTimeMillis();
        try {
            // The two service calls differ only in the trailing cusParams argument. With no custom
            // parameters, four arguments are sent; otherwise five.
            if (cusParams.isEmpty()) {
                result = (OperationResult) DispatchServiceHelper
                                .invokeBizService("mpscmm", "mscommon", "MpsReserveService",
                                                  "dealAuToReserve",
                                                  new Object[]{billName, dataArray, isFromListForm, e.getOperationKey()});
            } else {
                result = (OperationResult) DispatchServiceHelper
                                .invokeBizService("mpscmm", "mscommon", "MpsReserveService",
                                                  "dealAuToReserve",
                                                  new Object[]{billName, dataArray, isFromListForm, e.getOperationKey(), cusParams});
            }
        } finally {
            // Because this runs in finally, the timing is measured even when the service throws,
            // and the exception still propagates afterwards. needRecord is true only above 5000
            // ms: a 5000 ms call is not recorded, but a 5001 ms call is.
            long time = System.currentTimeMillis() - startTime;
            boolean needRecord = (time > 5000L);
            Map<String, String> metricsLabels = new HashMap<>();
            metricsLabels.put("service", "reserveService");
            metricsLabels.put("method", "dealAuToReserve");
            metricsLabels.put("billName", billName);
            metricsLabels.put("isFromListForm", String.valueOf(isFromListForm));
            metricsLabels.put("operationKey",
                              String.valueOf(e.getOperationKey()));
            metricsLabels.put("dataCount", String.valueOf(dataArray.length));
            metricsLabels.put("time", String.valueOf(time));
            recordDealAuToReserveMetrics(needRecord, metricsLabels);
        }
    }
    //监控自动预留执行时间
    public void recordDealAuToReserveMetrics(boolean needRecord,
                                             Map<String, String> metricsLabels) {
        // Writes nothing unless the caller marked the call as slow. Otherwise it writes one
        // "sbs_auto_reserve" point with value 1.0, the current time and the labels. Any exception
        // from the metrics service is logged and not rethrown, so metrics failures do not fail the
        // operation.
        if (!needRecord) {
            return;
        }
        try {
            BizMetricsServiceHelper.bizMetrics("sbs_auto_reserve",
                                               new Date(), metricsLabels, 1.0);
        } catch (Exception ex) {
            log.error("BizMetrics record error for dealAuToReserve", ex);
        }
    }

    /**
     * Collects each entity's primary key in array order. The list is sized to the array up front.
     */
    private List<Object> getIds(DynamicObject[] datas) {
        List<Object> ids = new ArrayList<Object>(datas.length);
        for (DynamicObject data : datas) {
            ids.add(data.getPkValue());
        }
        return ids;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Depends on result having been set by endOperationTransaction earlier in the same
        // operation.
        super.afterExecuteOperationTransaction(e);

        // 如果执行的tx里没有处理预留，那么直接返回
        if (result == null) {
            return;
        }

        // 获取消息
        String message = result.getMessage();
        // 如果返回值为空则直接返回
        if (StringUtils.isBlank(message)) {
            return;
        }

        // 获取自定义信息
        Map<String, String> customData = result.getCustomData();
        // 如果不为空则放入结果集合里，使得前台可以获取
        if (customData != null && !customData.isEmpty()) {
            // Custom data is merged into the operation's own result so the client side can read
            // it.
            getOperationResult().getCustomData().putAll(customData);
        }

        OperationResult op = getOperationResult();
        // With exactly one successful key and no error or validation entries, the service message
        // becomes the operation message and is shown. In any other case, for example three bills
        // saved or any error present, the message is added as an Info-level entry alongside the
        // existing error entries.
        if (op.getSuccessPkIds().size() == 1 && op.getAllErrorOrValidateInfo().isEmpty()) {
            op.setMessage(result.getMessage());
            op.setShowMessage(true);
        } else {
            ReserveValidateResult reserveValidateResult = new ReserveValidateResult();
            ReserveOperateErrorInfo errInfo = new ReserveOperateErrorInfo();
            errInfo.setLevel(ErrorLevel.Info);
            errInfo.setMessage(result.getMessage());
            reserveValidateResult.addErrorInfo(errInfo);
            op.getAllErrorInfo().add(errInfo);
        }
    }
}
