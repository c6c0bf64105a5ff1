/*
 * Operation plugin that creates transfer bills (pm_transferbill) for the operated bills through
 * the remote VMIService in scmc/pm. The bill ids come from the operation option "billIds". Before
 * the transaction, checkGenerateTransferBill may cancel the operation or return a checkparam map.
 * At transaction end, generateTransferBill receives that map for the ids whose bills are in status
 * C. On rollback, transfer bills linked downstream from the rolled-back bills are found and passed
 * to deleteTransferBill. ids, checkParam and successList carry state between these callbacks, so
 * one instance must see them in that order.
 */
package kd.bos.ext.scmc.bizrule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.validation.TransferBillValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * @Description: 生成划转单 相关插件
 */
public class GenerateTransferBillOpAction extends AbstractOpBizRuleAction {

    private static final Log log = LogFactory.getLog(GenerateTransferBillOpAction.class);

    /**
     * Its main table id is what marks a downstream link as pointing to a transfer bill.
     */
    private static final String TRANSFER_BILL_ENTITY = "pm_transferbill";

    /**
     * Set only when the check reports success with a checkparam map; otherwise null is passed on
     * to generateTransferBill.
     */
    private Map<String, Object> checkParam = null;

    /**
     * Filled with the service's successlist when generation reports success.
     */
    private List<Object> successList = null;

    /**
     * 当前操作要处理的单据
     */
    private List<Long> ids = new ArrayList<>(16);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // billstatus must be loaded because endOperationTransaction filters bills on it.
        e.getFieldKeys().add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TransferBillValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 从操作的option中读取要处理的单据id
        String billIds = (String) this.getOption().getVariables().get("billIds");
        if (billIds != null) {
            // When the option is absent, ids keeps its current value, which is the empty list on a
            // fresh instance.
            this.ids = SerializationUtils.fromJsonString(billIds, List.class);
        }
        DynamicObject[] dataEntities = e.getDataEntities();

        // With no entities or no ids the check is skipped and checkParam stays null.
        if (dataEntities == null || dataEntities.length < 1 || ids.isEmpty()) {
            return;
        }

        String formId = dataEntities[0].getDynamicObjectType().getName();
        // 调用远程服务化，检查是否可进行划转
        log.info("scmc-pm: VMIService.checkGenerateTransferBill param --> " + formId + ids);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scmc", "pm",
                "VMIService", "checkGenerateTransferBill",
                new Object[]{
                        formId, ids
                });
        // Cancels only when success is exactly Boolean false and message is a non-blank String; a
        // false result without a message, or a null or empty map, lets the operation continue
        // without checkParam.
        if (result != null && !result.isEmpty() && result.get("success") instanceof Boolean
                && !(Boolean) result.get("success") && result.get("message") instanceof String
                && StringUtils.isNotBlank(result.get("message"))) {
            String message = (String) result.get("message");
            log.info("scmc-pm: VMIService.checkGenerateTransferBill failure --> " + message);
            e.setCancel(Boolean.TRUE);
            e.setCancelMessage(message);
        } else if (result != null && !result.isEmpty() && result.get("success") instanceof Boolean
                && (Boolean) result.get("success") && result.get("checkparam") instanceof Map) {
            this.checkParam = (Map<String, Object>) result.get("checkparam");
        }


    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length < 1 || ids.isEmpty()) {
            return;
        }

        // 最终需要操作的id, 只保留已审核且属于当前处理的单据
        List<Long> canPushTatgetBillIds = new ArrayList<>(10);
        for (DynamicObject bill : dataEntities) {
            Long billId = (Long) bill.getPkValue();
            // A bill qualifies only when its status is "C" and its pk is in ids; for example, ids
            // [1,2,3] with entities 1 (C), 2 (not C) and 4 (C) gives [1].
            if ("C".equals(bill.get("billstatus")) && ids.contains(billId)) {
                // 已审核
                canPushTatgetBillIds.add(billId);
            }
        }
        if (canPushTatgetBillIds.isEmpty()) {
            // 无可推的数据
            return;
        }
        // Replacing ids means a later rollback passes only the pushed bills to deleteTransferBill.
        this.ids = canPushTatgetBillIds;


        String formId = dataEntities[0].getDynamicObjectType().getName();
        // 调用远程服务化，生成划转单
        log.info("scmc-pm: VMIService.generateTransferBill param --> " + formId + ids);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scmc", "pm",
                "VMIService", "generateTransferBill",
                new Object[]{
                        formId, ids, this.checkParam
                });
        // Generation failure with a message stops the operation with a KDBizException carrying the
        // service's message; failure without a message is silently ignored.
        if (result != null && !result.isEmpty() && result.get("success") instanceof Boolean
                && !(Boolean) result.get("success") && result.get("message") instanceof String
                && StringUtils.isNotBlank(result.get("message"))) {
            String message = (String) result.get("message");
            log.info("scmc-pm: VMIService.generateTransferBill failure --> " + message);
            throw new KDBizException(message);
        } else if (result != null && !result.isEmpty() && result.get("success") instanceof Boolean
                && (Boolean) result.get("success") && result.get("successlist") instanceof List) {
            // 获取到生成的划转单
            this.successList = (List<Object>) result.get("successlist");
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        DynamicObject[] dataEntities = e.getDataEntitys();
        if (dataEntities == null || dataEntities.length < 1 || ids.isEmpty()) {
            return;
        }
        String formId = dataEntities[0].getDynamicObjectType().getName();
        // Only transfer bills actually linked downstream are deleted; if there are none, the
        // delete service is not called.
        List<Long> needDeleteBillIds = getNeedDeleteTransferBillIds(formId, dataEntities);
        if (needDeleteBillIds == null || needDeleteBillIds.isEmpty()) {
            return;
        }
        // 调用远程服务，删除划转单
        log.info("scmc-pm: VMIService.deleteTransferBill formId -> {}, needDeleteBillIds -> {}", formId, needDeleteBillIds);
        // this.ids is the narrowed list if endOperationTransaction got past its filter, otherwise
        // the list read from the option.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scmc", "pm",
                "VMIService", "deleteTransferBill",
                new Object[]{
                        formId, this.ids, needDeleteBillIds
                });
        // A delete failure is only logged, and nothing is thrown from the rollback.
        if (result != null && !result.isEmpty() && result.get("success") instanceof Boolean
                && !(Boolean) result.get("success") && result.get("message") instanceof String
                && StringUtils.isNotBlank(result.get("message"))) {
            log.error("scmc-pm: VMIService.deleteTransferBill failure --> " + result.get("message"));
        }
    }


    /**
     * 获取回滚单据下推生成的划转单ID
     */
    private List<Long> getNeedDeleteTransferBillIds(String formId, DynamicObject[] dataEntities) {
        List<Long> needDeleteBillIds = new ArrayList<>(10);
        // 回滚的单据id
        Set<Long> rollbackBillIds = new HashSet<>(dataEntities.length);
        for (DynamicObject bill : dataEntities) {
            Long billId = (Long) bill.getPkValue();
            rollbackBillIds.add(billId);
        }
        if (rollbackBillIds.isEmpty()) {
            return needDeleteBillIds;
        }
        TableDefine transferBillTableDef = ConvertMetaServiceHelper.loadMainTableDefine(TRANSFER_BILL_ENTITY);
        Long transferBillTableId = transferBillTableDef.getTableId();
        // Without a table id no link can be matched, so nothing is deleted.
        if (transferBillTableId == null) {
            return needDeleteBillIds;
        }
        // is_named_ext_formid, 是否外部表单id：true-代表外部表单, false-代表已纳管表单, 默认false
        List<BFRow> bfRows = BFTrackerServiceHelper.loadBillLinkDown(formId,
                rollbackBillIds.toArray(new Long[0]), false);
        if (bfRows == null || bfRows.isEmpty()) {
            return needDeleteBillIds;
        }
        bfRows.forEach(bfRow -> {
            // 只收集划转单表的下游单据
            if (bfRow.getId() != null && transferBillTableId.equals(bfRow.getId().getTableId())) {
                needDeleteBillIds.add(bfRow.getId().getBillId());
            }
        });
        return needDeleteBillIds;
    }
}
