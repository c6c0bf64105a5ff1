/*
 * Runs automatic stock reservation as a business-rule action around a bill operation, and undoes
 * it when the operation rolls back. endOperationTransaction skips the work when an enabled
 * MpsAutoReserve service config covers this entity and operation. Otherwise it calls the scmc
 * ReserveService and records the elapsed time and data count as a metric. The service's
 * OperationResult is kept in the result field and read later by afterExecuteOperationTransaction,
 * so the two calls rely on running in that order on the same instance. rollbackOperation asks the
 * same service to undo reservations for the rolled-back ids.
 */
package kd.bos.ext.scmc.reservation.bizrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.ext.scmc.reservation.validation.ReserveOperateErrorInfo;
import kd.bos.ext.scmc.reservation.validation.ReserveValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AutoReserve extends AbstractOpBizRuleAction {
    private static final Log logger = LogFactory.getLog(AutoReserve.class);
    /**
     * Set by endOperationTransaction and read by afterExecuteOperationTransaction. An early exit
     * stores a new empty result, so a result from an earlier operation on this instance is not
     * reused.
     */
    private OperationResult result;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if (datas != null && datas.length != 0) {
            List<Object> ids = getIds(datas);
            if(ids.isEmpty()){
                result = new OperationResult();
                return ;
            }
            String name = datas[0].getDataEntityType().getName();
            String operationKey = e.getOperationKey();

            // 如果配置了启用的新自动预留服务，此处不再执行
            QFilter fs = new QFilter("group.number", "=", "MpsAutoReserve").and(new QFilter("billobject", "=", name))
                    .and(new QFilter("enable", "=", "1").and(new QFilter("billoperation", "like", "%," + operationKey + ",%")));
            // All conditions must hold at once: group MpsAutoReserve, this entity, enabled, and
            // billoperation containing the key between commas. For the key submit, a stored value
            // ,save,submit, matches, while ,submitted, does not.
            boolean exists = QueryServiceHelper.exists("msmod_reserve_service_cfg", fs.toArray());
            if (exists) {
                logger.info("当前单据实体:" + name + "，操作：" + operationKey + "存在启用的新自动预留服务，不执行库存自动预留（旧）服务");
                result = new OperationResult();
                return;
            }

            // Only the first entity is used for the state check, and in the submit branch it is
            // the only bill sent to the service.
            DynamicObject requestBill = datas[0];

            boolean isFromDataBase = requestBill.getDataEntityState().getFromDatabase();

            long startTime = System.currentTimeMillis();

            // A submit on a bill that did not come from the database sends the bill object itself;
            // every other case sends the ids of all entities.
            if ("submit".equals(e.getOperationKey()) && !isFromDataBase) {
                result =
                    (OperationResult)DispatchServiceHelper.invokeBizService("scmc", "sbs", "ReserveService", "autoReserveByDynamicObject", new Object[] {name, requestBill});
            } else {
                result =
                    (OperationResult)DispatchServiceHelper.invokeBizService("scmc", "sbs", "ReserveService", "autoReserveByIds", new Object[] {name, ids});
            }

            // cost is the wall-clock milliseconds of the service call; dataCount is the number of
            // ids, even when only one bill object was sent.
            long cost = System.currentTimeMillis() - startTime;
            Map<String, String> labels = new HashMap<>();
            labels.put("dataCount", String.valueOf(ids.size()));
            labels.put("cost", String.valueOf(cost));
            BizMetricsServiceHelper.record("scmc", "AutoReserve", "AutoReserve", new Date(), labels, 1.0);
        }
    }

    /**
     * Counts dirty properties whose names are outside the ignore list. With only billstatus and
     * auditdate dirty the count is 0, so the result then depends only on whether entry rows were
     * removed.
     */
    private boolean checkIsModified(DynamicObject requestBill) {
        // 检查忽略字段之外的脏属性以及被删除的分录行
        List<String> ignoreColumns =
            Arrays.asList(new String[] {"billstatus", "auditor", "auditdate", "auditor_id", "modifytime", "lastupdateuser", "lastupdatetime"});
        long dirtySize = requestBill.getDataEntityState().GetDirtyProperties().stream().filter((dirtyProp) -> {
            return ignoreColumns.contains(dirtyProp.getName()) ? false : true;
        }).count();
        return dirtySize > 0L || requestBill.getDataEntityState().getRemovedItems();
    }

    /**
     * Collects one primary key per entity in array order, so the list is as long as the array.
     */
    private List<Object> getIds(DynamicObject[] datas) {
        List<Object> ids = new ArrayList(datas.length);
        for (int i=0;i<datas.length;i++) {
            DynamicObject data = datas[i];
            ids.add(data.getPkValue());
        }
        return ids;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Nothing is shown when the service gave no message.
        if (null != result && !StringUtils.isBlank(result.getMessage())) {
            OperationResult op = getOperationResult();
            //提交一张显示自定义消息
            if (op.getSuccessPkIds().size() == 1 && op.getAllErrorOrValidateInfo().isEmpty()) {
                op.setMessage(result.getMessage());
                //不然message不会显示
                op.setShowMessage(true);
            } else if (!op.getSuccessPkIds().isEmpty()) {
                //提交多张显示错误信息
                ReserveValidateResult reserveValidateResult = new ReserveValidateResult();
                ReserveOperateErrorInfo errInfo = new ReserveOperateErrorInfo();
                errInfo.setLevel(ErrorLevel.Error);
                errInfo.setMessage(result.getMessage());
                reserveValidateResult.addErrorInfo(errInfo);
                // With several successful bills, the message becomes an error-level entry under
                // autoReserve; for three successes the user sees it among the validation errors
                // rather than as the operation message. When no bill succeeded, nothing is added.
                op.getValidateResult().addValidateError("autoReserve", reserveValidateResult);
            }
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        DynamicObject[] datas = e.getDataEntitys();
        if (datas == null || datas.length == 0) {
            return;
        }
        List<Object> ids = getIds(datas);
        if(ids.isEmpty()){
            return;
        }
        String name = datas[0].getDataEntityType().getName();
        // Sends the same entity name and all ids to unAutoReserve, whichever branch
        // endOperationTransaction took.
        DispatchServiceHelper.invokeBizService("scmc", "sbs", "ReserveService", "unAutoReserve", new Object[] {name, ids});
    }
}
