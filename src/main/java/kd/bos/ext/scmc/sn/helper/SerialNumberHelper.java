/*
 * Decides, for a batch of bills of one type, whether serial-number handling applies, and then
 * drives it. Enabled serial-number configurations are loaded per bill type and matched to each
 * bill through their bill filter. They are then used to find entry rows whose material has serial
 * numbers enabled for its inventory organization. validateCallSNService runs before an operation
 * and returns per-bill error messages, while saveSNHandle, operateCallSNService and callSnService
 * register remote services in a distributed transaction session. copySerialnumToRel and
 * quickFullInputSerialNumber write the serial number typed on an entry row into the
 * bill/serial-number relation data.
 */
package kd.bos.ext.scmc.sn.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.KdtxRequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.JsonSubEntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeSubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Stateless utility: every member is static, so bill operation code calls it directly without
 * creating an instance.
 */
public class SerialNumberHelper {

    /**
     * Used only to trace the registration in callSnService.
     */
    private static final Log logger = LogFactory.getLog(SerialNumberHelper.class);

    /**
     * Scene code of the distributed session; the register methods reuse the current session only
     * when its scene code equals this, otherwise they begin a new global session.
     */
    private static final String SCMC_SN_SERVICE = "scmc_sn_service";
    /**
     * Business type set by carrySerialNumber, deleteRelationAndTrack and operateCallSNService;
     * callSnService labels its session with a different type.
     */
    private static final String HANDLE_SAVE_SERIAL_NUMBER = "handleSerialNumber";

    /**
     * Pre-operation check for a batch of bills of one type, returning a map from bill id to
     * messages that is empty when nothing blocks the operation. It also has side effects: for
     * save, or submit of a single bill, it calls the remote deleted-row validation, and for a
     * single saved, changed bill on submit it first copies entry serial numbers to the relation
     * data.
     */
    public static Map<Object, List<String>> validateCallSNService(Collection<DynamicObject> bills, String operate) {

        // Null or empty input yields an empty, writable map, which callers read as no errors.
        if (bills == null || bills.size() == 0) {
            return new HashMap<>(0);
        }
        // 存储单据id
        List<Long> billIdList = new ArrayList<>(bills.size());
        // Bills that match a config, have this operation enabled, hold at least one
        // serial-controlled material and are neither virtual nor initial bills.
        List<Long> hasSNBillIdList = new ArrayList<>(bills.size());
        // Ids of entry or sub-entry rows holding serial-controlled materials; filled only on save
        // or single-bill submit and passed to the deleted-row check.
        List<Object> hasSNentryIdList = new ArrayList<>(16);
        String billtype = null;
        // Cleared as soon as any bill in the batch was not loaded from the database.
        boolean isFromDataBase = true;
        // Cleared when a submit finds a new, unsaved entry row (id 0) with a serial number typed
        // in.
        boolean notExistSingleSerialRow = true;
        boolean isHasSubEntry = false;
        int billsize = bills.size();
        // Holds the result for the last bill iterated only; the single-bill branches below rely on
        // that, since with one bill it is that bill's result.
        boolean dirtyFlag = false;
        DynamicObject billSingle = null;
        boolean hasSerialNumberCol = false;
        String billEntryType = null;
        String billSubEntryType = null;
        DynamicObject firstBill = null;
        // Bill type and entity metadata are taken from the first bill, so the whole batch is
        // treated as that type.
        Optional<DynamicObject> first = bills.stream().findFirst();
        if (first.isPresent()) {
            firstBill = first.get();
        }
        if (firstBill == null) {
            return new HashMap<>(0);
        }
        // The cast requires a bill entity; any other entity type fails here with
        // ClassCastException.
        BillEntityType dataEntityType = (BillEntityType) firstBill.getDataEntityType();

        billtype = dataEntityType.getName();
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        // Default entry and sub-entry keys from metadata: the first plain entry and the first
        // sub-entry met while walking the entity map.
        Map<String, String> billEntityMaps = getBillEntity(allEntities);
        if (billEntityMaps != null && !billEntityMaps.isEmpty()) {
            if (billEntityMaps.containsKey("entry")) {
                billEntryType = billEntityMaps.get("entry");
            }
            if (billEntityMaps.containsKey("subEntry")) {
                billSubEntryType = billEntityMaps.get("subEntry");
            }
        }
        // 根据单据类型获取序列号单据配置
        Collection<DynamicObject> allBillConfigs = getSNBillConfigByBillType(billtype);
        // Config entry keys override the defaults: a config whose source entry is a sub-entry sets
        // the sub-entry key, one on a plain entry sets the entry key. The sub-entry test comes
        // first and continue skips the entry test, and with several configs the last of each kind
        // wins in ascending config id order.
        if (!allBillConfigs.isEmpty()) {

            // 将单据分录和子分录进行归一处理
            for (DynamicObject config : allBillConfigs) {
                String entryKey = config.getString("srcbillentry");
                if (allEntities != null) {
                    EntityType entityType = allEntities.get(entryKey);
                    if (entityType instanceof SubEntryType) {
                        billSubEntryType = entryKey;
                        continue;
                    }
                    if (entityType instanceof EntryType) {
                        billEntryType = entryKey;
                    }
                }
            }
        }
        // Sub-entry handling is on only for the bill types getHasSubEntry lists, and only when the
        // chosen sub-entry really sits under the chosen entry.
        if (StringUtils.isNotEmpty(billSubEntryType) && StringUtils.isNotEmpty(billEntryType)) {
            IDataEntityProperty subEntryProp = dataEntityType.findProperty(billSubEntryType);
            isHasSubEntry = getHasSubEntry(billtype) && subEntryProp != null
                    && subEntryProp.getParent() != null && billEntryType.equals(subEntryProp.getParent().getName());
        }
        // The inline serialnumber field counts only if it lives directly on the chosen entry;
        // otherwise the submit-time row scan and the copy to relation data are skipped.
        IDataEntityProperty property = dataEntityType.findProperty("serialnumber");
        hasSerialNumberCol = property != null && property.getParent() != null
                && StringUtils.isNotEmpty(billEntryType) && billEntryType.equals(property.getParent().getName());

        // 一张单据可能有多条分录需要处理，这里注意区分
        Map<Long, List<DynamicObject>> configMap = new HashMap<>(bills.size());
        if (allBillConfigs != null) {
            for (DynamicObject config : allBillConfigs) {
                for (DynamicObject bill : bills) {
                    Long billId = bill.getLong("id");
                    boolean dynamicObjectMatchCfg = isDynamicObjectMatchCfg(billtype, bill, config);
                    if (dynamicObjectMatchCfg) {
                        List<DynamicObject> entryConfigs = configMap.computeIfAbsent(billId, k -> new ArrayList<>());
                        entryConfigs.add(config);
                    }
                }
            }
        }
        // Bills that block submit: unsaved bills, plus saved bills with new rows that already hold
        // serial numbers.
        Set<Long> noSaveIds = new HashSet<>(bills.size());
        for (DynamicObject bill : bills) {
            billSingle = bill;
            Long billid = (Long)bill.getPkValue();
            // A bill not loaded from the database is new; any such bill sends the batch into the
            // unsaved-error branch later.
            if (!bill.getDataEntityState().getFromDatabase()) {
                isFromDataBase = false;
                noSaveIds.add(billid);
            }
            List<DynamicObject> configs = configMap.get(billid);
            billIdList.add(billid);
            // The operation check runs first because it only reads the configs;
            // isInvBillEnableSerial may query material inventory data for each row.
            if (isSnOperator(configs, operate) && isInvBillEnableSerial(bill, configs, operate)
                    && !isVirtualBill(bill) && !isInitBill(bill)) {
                hasSNBillIdList.add(billid);
                // Row ids are collected only for save or single-bill submit, the same cases that
                // call the deleted-row validation below.
                if (operate.equals("save") || (billsize == 1 && operate.equals("submit"))) {
                    putSNEntryIds(hasSNentryIdList, bill, configs, operate);
                }
            }
            // Example: a bill whose only change is billstatus counts as clean; a changed entry row
            // or a removed row makes it dirty.
            dirtyFlag = checkDirtyFlag(bill, isHasSubEntry, billEntryType, billSubEntryType);
            // 提交时存在未保存且已录入序列号的分录行，单据需先保存
            if (operate.equals("submit") && hasSerialNumberCol && dirtyFlag && !isHasSubEntry) {
                DynamicObjectCollection billentries = bill.getDynamicObjectCollection(billEntryType);
                for (DynamicObject billentry : billentries) {
                    long entryid = (Long)billentry.getPkValue();
                    if (entryid == 0L) {
                        String serialnumber = billentry.getString("serialnumber");
                        if (!StringUtils.isBlank(serialnumber)) {
                            notExistSingleSerialRow = false;
                            noSaveIds.add(billid);
                        }

                    }
                }
            }
        }

        // 单张已保存单据提交且数据有变更时，将分录序列号同步到序列号关联表
        if (isFromDataBase && notExistSingleSerialRow && !hasSNBillIdList.isEmpty() && !isHasSubEntry && billsize == 1
                && operate.equals("submit") && dirtyFlag && hasSerialNumberCol) {
            copySerialnumToRel(new DynamicObject[] {billSingle}, billEntryType);
        }
        //校验删除行
        if (operate.equals("save") || (billsize == 1 && operate.equals("submit"))) {
            DispatchServiceHelper.invokeBizService("scmc", "sbs", "SerialNumberService", "validateSNByBillDelEntry",
                new Object[] {billtype, operate, billIdList, hasSNentryIdList});
        }

        // Save never reaches the remote validation and returns an empty map from here on.
        if (!hasSNBillIdList.isEmpty() && !operate.equals("save")) {
            // 单据均已保存时调用序列号服务校验
            if (isFromDataBase && notExistSingleSerialRow) {
                // A single changed bill on submit is sent as the whole object; otherwise only the
                // ids of serial bills are sent.
                if (billsize == 1 && operate.equals("submit") && dirtyFlag) {
                    return (Map<Object, List<String>>)DispatchServiceHelper.invokeBizService("scmc", "sbs",
                        "SerialNumberService", "validateSNBySingleBillOperate",
                        new Object[] {billtype, operate, billSingle});
                }
                return (Map<Object, List<String>>)DispatchServiceHelper.invokeBizService("scmc", "sbs",
                        "SerialNumberService", "validateSNByBillOperate", new Object[] {billtype, operate, hasSNBillIdList});
            } else {
                Map<Object, List<String>> errorMessageData =  new HashMap<>(1);
                // More than one unsaved bill gets the message asking to save all generated bills
                // first; a single one gets the plain save-before-submit message, and each id in
                // noSaveIds receives the same text.
                String message = noSaveIds.size() > 1 ?
                        ResManager.loadKDString("批量生成的单据中包含序列号物料，请全部保存后再提交。", "SBS-E-274367",
                                "bos-ext-scmc") :
                        ResManager.loadKDString("包含序列号控制的单据请先保存后再提交。", "SerialNumberHelper_0",
                                "bos-ext-scmc");
                noSaveIds.forEach(v -> errorMessageData.put(v, Collections.singletonList(message)));
                return errorMessageData;
            }
        }
        return new HashMap<>(0);
    }

    /**
     * 根据单据的操作按钮判断该按钮是否处理序列号，因为单据的物料可能会存在多个，这里只要有一个物料需要处理序列号就需要处理序列号
     *
     * @param configs 单据下的序列号配置列表
     * @param operate 操作
     * @return boolean
     */
    private static boolean isSnOperator(List<DynamicObject> configs, String operate) {
        // A null list means no config matched the bill, so no operation applies.
        if (configs == null || configs.isEmpty()) {
            return false;
        }
        for (DynamicObject config : configs) {
            DynamicObjectCollection operateEntrys = config.getDynamicObjectCollection("operateentry");
            for (DynamicObject operateEntry : operateEntrys) {
                String operateCfg = operateEntry.getString("operate");
                // The configured operation key must match exactly; blank rows are skipped.
                if (!StringUtils.isBlank(operateCfg) && operateCfg.equals(operate)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null for missing metadata, otherwise a map with at most the keys entry and subEntry.
     * putIfAbsent keeps the first hit, so the result follows the map's iteration order.
     */
    private static Map<String, String> getBillEntity(Map<String, EntityType> allEntities) {

        if (allEntities == null || allEntities.isEmpty()) {
            return null;
        }
        Map<String, String> billEntity = new HashMap<>(16);
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            String key = entry.getKey();
            EntityType value = entry.getValue();
            // Link, JSON, name-version and tree sub-entries are excluded before the generic
            // SubEntryType and EntryType tests, and the entry named snentity is skipped as well.
            if (value instanceof LinkEntryType || value instanceof JsonSubEntryType
                    || value instanceof NameVersionEntryType || value instanceof TreeSubEntryType) {
                continue;
            } else if (value instanceof SubEntryType) {
                billEntity.putIfAbsent("subEntry", key);
                continue;
            } else if (!(value instanceof EntryType)) {
                continue;
            }
            if ("snentity".equals(key)) {
                continue;
            }
            billEntity.putIfAbsent("entry", key);
        }
        return billEntity;
    }

    /**
     * 单据保存事件注册逻辑
     *
     * @param entities 单据集合
     * @param isFromDataBase 单据是否来自数据库
     */
    public static void saveSNHandle(DynamicObject[] entities, boolean isFromDataBase) {
        // Bill ids are stored as strings and row ids as raw pk values; deleteRelationAndTrack
        // later parses both to Long.
        Set<Object> ids = new HashSet<>(16);
        Set<Object> entryIds = new HashSet<>(16);
        boolean isHasSubEntry = false;
        String billtype = null;

        // 获取单据对应的序列号配置
        Map<Long, List<DynamicObject>> billSerialConfigs = getBillSerialConfigs(entities);
        for (DynamicObject entity : entities) {
            // Virtual bills add neither their id nor their rows, so they are left out of every
            // registration below.
            if (isVirtualBill(entity)) {
                continue;
            }
            // Bill type and sub-entry flag come from the first non-virtual bill.
            if (billtype == null) {
                billtype = entity.getDynamicObjectType().getName();
                // 异动业务存在双分录情况，需要处理一下
                isHasSubEntry = getHasSubEntry(billtype);
            }
            ids.add(entity.getPkValue().toString());
            List<DynamicObject> configs = billSerialConfigs.get(entity.getLong("id"));
            putSNEntryIds(entryIds, entity, configs, "save");
        }
        // A bill already in the database has its relation and move-track data cleared, keeping the
        // current serial rows. A new bill with serial rows has its serial numbers carried through
        // CarrySerialNumberService. A new bill without serial rows needs nothing, so the method
        // returns before the copy step.
        if (isFromDataBase) {
            deleteRelationAndTrack(ids, entryIds, billtype);
        } else if (!entryIds.isEmpty()) {
            carrySerialNumber(billtype, ids, entities);
        } else {
            return;
        }
        // The inline serial number is then written to relation data for bills without sub-entries;
        // copySerialnumToRel skips bills whose id is not positive.
        if (entryIds.size() > 0 && !isHasSubEntry) {
            copySerialnumToRel(entities, "billentry");
        }
    }

    /**
     * 处理单据保存操作，注册转移序列号的分布式事务
     *
     * @param billType 单据类型
     * @param ids 单据id集合
     * @param entities 单据集合
     */
    private static void carrySerialNumber(String billType, Set<Object> ids, DynamicObject[] entities) {
        // Reuses the current distributed session only when it has a transaction id and this
        // service's scene code; otherwise begins a combination-type global session on the scm
        // route.
        ECSession session = (ECSession)DtxContext.getDtxSession();
        if (session == null || StringUtils.isEmpty(KdtxRequestContext.get().getXid())
                || !SCMC_SN_SERVICE.equals(session.getScenesCode())) {
            ECGlobalSession.begin(SCMC_SN_SERVICE, DBRoute.of("scm"), GlobalSessionType.COMBINATION);
        }
        // Business type and info label the registration; each info string is billType#billId, for
        // example im_purinbill#1001.
        ECGlobalSession.setBusinessType(HANDLE_SAVE_SERIAL_NUMBER);
        List<String> businessInfoList = new ArrayList<>(ids.size());
        for (Object billId : ids) {
            businessInfoList.add(billType + "#" + billId.toString());
        }
        ECGlobalSession.setBusinessInfo(businessInfoList);
        ECGlobalSession.setAsync(false);
        CommonParam param = new CommonParam();
        // The bill objects themselves travel in the parameter under key bills, not their ids.
        param.put("bills", entities);

        // 转移序列号
        ECGlobalSession.register("scmc", "sbs", "CarrySerialNumberService", param, "handleCarrySnRelation", businessInfoList);

    }

    private static void deleteRelationAndTrack(Set<Object> ids, Set<Object> entryIds, String billType) {
        // Nothing is registered when there are no bill ids, for example when every bill was
        // virtual.
        if (ids.isEmpty()) {
            return;
        }
        ECSession session = (ECSession)DtxContext.getDtxSession();
        if (session == null || StringUtils.isEmpty(KdtxRequestContext.get().getXid())
                || !SCMC_SN_SERVICE.equals(session.getScenesCode())) {
            ECGlobalSession.begin(SCMC_SN_SERVICE, DBRoute.of("scm"), GlobalSessionType.COMBINATION);
        }
        ECGlobalSession.setBusinessType(HANDLE_SAVE_SERIAL_NUMBER);

        List<String> businessInfoList = new ArrayList<>(ids.size());
        for (Object billId : ids) {
            businessInfoList.add(billType + "#" + billId.toString());
        }
        ECGlobalSession.setBusinessInfo(businessInfoList);
        ECGlobalSession.setAsync(false);

        // Ids arrive as strings or pk objects; toString then parseLong turns them into Long, and a
        // non-numeric id would throw NumberFormatException.
        Set<Long> newBillIds = ids.stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toSet());
        Set<Long> newKeepEntryIds = entryIds.stream().map(entryId -> Long.parseLong(entryId.toString()))
                .collect(Collectors.toSet());

        // 清除关联关系
        CommonParam param = new CommonParam();
        // Two branches are registered in order on the same session and business info: relation
        // cleanup first, then move-track cleanup.
        param.put("billtype", billType);
        param.put("billids", newBillIds);
        param.put("entryids", newKeepEntryIds);
        ECGlobalSession.register("scmc", "sbs", "DeleteSnBillRelationService", param, "handleDeleteSnRelation",
                businessInfoList);

        // 清除移动序列号轨迹
        param = new CommonParam();
        param.put("billtype", billType);
        param.put("newbillIds", newBillIds);
        param.put("newkeepEntryIds", newKeepEntryIds);
        // The flag is 1 when no serial rows were collected and 2 otherwise.
        param.put("flag", entryIds.isEmpty() ? "1" : "2");
        ECGlobalSession.register("scmc", "sbs", "DeleteMoveTrackService", param, "handleDeleteSnMoveTrack",
                businessInfoList);
    }

    /**
     * 单据审核或者提交操作时注册序列号分布式事务
     *
     * @param bills   单据集合
     * @param operate 操作名称
     */
    public static void operateCallSNService(DynamicObject[] bills, String operate) {
        // Empty input registers nothing.
        if (bills == null || bills.length == 0) {
            return;
        }
        Set<Object> billIdSet = new HashSet<>(bills.length);
        List<Long> hasSNBillIdList = new ArrayList<>(bills.length);
        // Bill type comes from the first bill; the batch is treated as one type.
        String billType = bills[0].getDynamicObjectType().getName();

        Map<Long, List<DynamicObject>> billSerialConfigs = getBillSerialConfigs(bills);

        for (DynamicObject bill : bills) {
            Long billid = (Long)bill.getPkValue();
            billIdSet.add(billid);
            List<DynamicObject> configs = billSerialConfigs.get(billid);
            // Unlike validateCallSNService, this does not check whether configs enable the
            // operation; only the material, virtual and initial checks apply.
            if (isInvBillEnableSerial(bill, configs, operate) && !isVirtualBill(bill) && !isInitBill(bill)) {
                hasSNBillIdList.add(billid);
            }

        }
        // 单张单据提交时，清除关联关系和移动序列号轨迹
        if (bills.length == 1 && operate.equals("submit")) {

            Set<Object> hasSNentryIdSet = new HashSet<>(16);
            DynamicObject bill = bills[0];
            List<DynamicObject> configs = billSerialConfigs.get(bill.getLong("id"));
            putSNEntryIds(hasSNentryIdSet, bill, configs, operate);
            deleteRelationAndTrack(billIdSet, hasSNentryIdSet, billType);
        }
        if (hasSNBillIdList.isEmpty()) {
            return;
        }

        // Uses the same reuse rule as carrySerialNumber, so this registration can join a session
        // begun by the cleanup above.
        ECSession session = (ECSession)DtxContext.getDtxSession();
        if (session == null || StringUtils.isEmpty(KdtxRequestContext.get().getXid())
                || !SCMC_SN_SERVICE.equals(session.getScenesCode())) {
            ECGlobalSession.begin(SCMC_SN_SERVICE, DBRoute.of("scm"), GlobalSessionType.COMBINATION);
        }

        ECGlobalSession.setBusinessType(HANDLE_SAVE_SERIAL_NUMBER);
        // 设置对应的业务信息
        List<String> businessInfoList = new ArrayList<>(hasSNBillIdList.size());
        for (Long billId : hasSNBillIdList) {
            businessInfoList.add(billType + "#" + billId.toString());
        }
        ECGlobalSession.setBusinessInfo(businessInfoList);
        ECGlobalSession.setAsync(false);
        // Only the ids of serial bills are sent, with the bill type and operation.
        CommonParam param = new CommonParam();
        param.put("billtype", billType);
        param.put("operate", operate);
        param.put("billIds", hasSNBillIdList);
        ECGlobalSession.register("scmc", "sbs", "SerialNumberECService", param, "callSnService",
                businessInfoList);
    }

    /**
     * Audit-time variant. It filters bills like operateCallSNService, then always begins a new
     * global session with REQUIRES_NEW on the scmc route and registers SerialNumberAuditECService
     * with operate fixed to audit, whatever operate was passed. The operate argument only affects
     * the material checks. Business type snService and info are set after the register call here,
     * unlike the other methods.
     */
    public static void callSnService(DynamicObject[] bills, String operate) {

        if (bills == null || bills.length == 0) {
            return;
        }
        List<Long> hasSNBillIdList = new ArrayList<>(bills.length);
        String billType = bills[0].getDynamicObjectType().getName();
        Map<Long, List<DynamicObject>> billSerialConfigs = getBillSerialConfigs(bills);
        for (DynamicObject bill : bills) {
            Long billId = (Long)bill.getPkValue();
            List<DynamicObject> configs = billSerialConfigs.get(billId);
            if (isInvBillEnableSerial(bill, configs, operate) && !isVirtualBill(bill) && !isInitBill(bill)) {
                hasSNBillIdList.add(billId);
            }
        }
        if (hasSNBillIdList.isEmpty()) {
            return;
        }
        logger.debug("BillTplOp:注册序列号处理分布式事务");
        ECGlobalSession.begin("scm_bill_audit", DBRoute.of("scmc"), Propagation.REQUIRES_NEW);

        // 调用分布式服务
        CommonParam param = new CommonParam();
        param.put("billtype", billType);
        param.put("operate", "audit");
        param.put("billIds", hasSNBillIdList);
        ECGlobalSession.register("scmc", "sbs", "SerialNumberAuditECService", param, "callSnService");
        // 设置业务类型
        ECGlobalSession.setBusinessType("snService");

        // 设置对应的业务信息
        List<String> businessInfoList = new ArrayList<>(hasSNBillIdList.size());
        for (Long billId : hasSNBillIdList) {
            businessInfoList.add(billType + "#" + billId.toString());
        }
        ECGlobalSession.setBusinessInfo(businessInfoList);
        ECGlobalSession.setAsync(false);
    }

    /**
     * Header fields excluded from dirty detection, so a change limited to status or audit fields
     * does not count as a data change.
     */
    private static List<String> ignoreColumns = Arrays.asList("billstatus", "auditor", "auditdate", "auditor_id");

    /**
     * Reports at its first hit whether a bill changed: a dirty header property outside
     * ignoreColumns, removed rows on the header, a dirty entry row or one with removed rows, or,
     * with sub-entries, a dirty sub-entry row.
     */
    private static boolean checkDirtyFlag(DynamicObject bill, boolean isHasSubEntry, String billEntryType,
                                          String billSubEntryType) {

        DataEntityState state = bill.getDataEntityState();
        // Dirty properties are counted after dropping the ignored names.
        long dirtySize = state.GetDirtyProperties().stream().filter(dirtyProp -> {
            if (ignoreColumns.contains(dirtyProp.getName())) {
                return false;
            }
            return true;
        }).count();
        if (dirtySize > 0 || state.getRemovedItems()) {
            return true;
        }
        // Reached only when the header is clean; billEntryType must name an entry collection on
        // this bill.
        DynamicObjectCollection billentries = bill.getDynamicObjectCollection(billEntryType);
        for (DynamicObject billentry : billentries) {
            state = billentry.getDataEntityState();
            if (state.getDataEntityDirty() || state.getRemovedItems()) {
                return true;
            }
            if (isHasSubEntry) {
                DynamicObjectCollection subentries = billentry.getDynamicObjectCollection(billSubEntryType);
                for (DynamicObject subentry : subentries) {
                    if (subentry.getDataEntityState().getDataEntityDirty()) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * 将单据分录上的序列号同步到序列号关联表中
     *
     * @param bills     单据数据包
     * @param entryName 单据分录key
     */
    public static void copySerialnumToRel(DynamicObject[] bills, String entryName) {

        // Only bill entities are handled; metadata comes from the first bill, so the array must
        // not be empty.
        if (!(bills[0].getDataEntityType() instanceof BillEntityType)) {
            return;
        }
        BillEntityType billEntity = (BillEntityType)bills[0].getDataEntityType();

        // Returns quietly unless the entry exists and serialnumber is a field directly on that
        // entry.
        IDataEntityProperty entryProp = billEntity.findProperty(entryName);
        IDataEntityProperty snProp = billEntity.findProperty("serialnumber");
        if (entryProp == null || snProp == null || snProp.getParent() == null
                || !entryName.equals(snProp.getParent().getName())) {
            return;
        }
        String billtype = billEntity.getName();

        for (DynamicObject bill : bills) {
            long billid = (long)bill.getPkValue();
            // Bills without a positive id were never saved and are skipped, as are rows whose id
            // is 0 or less.
            if (billid > 0L) {

                // Direct transfer bills take the outgoing organization, other types the org field;
                // a missing org stores a null invorg.
                DynamicObject org = getBillMainOrg(bill, billtype);
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryName);
                Map<Long, List<Map<String, Object>>> allEntrySerials = new HashMap<>(entries.size());
                for (DynamicObject entry : entries) {
                    long entryid = (long)entry.getPkValue();
                    if (entryid <= 0) {
                        continue;
                    }
                    String serialnumber = entry.getString("serialnumber");
                    if (!StringUtils.isBlank(serialnumber)) {

                        // Each row yields a one-element list, because the inline field holds one
                        // serial number. Example: row 501 with serial SN-01 and org 100 becomes
                        // {501: [{snnumber: SN-01, invorg: 100}]}.
                        List<Map<String, Object>> serialList = new ArrayList<>(1);
                        Map<String, Object> serial = new HashMap<>(2);
                        serial.put("snnumber", serialnumber);
                        serial.put("invorg", org != null ? org.getPkValue() : null);
                        serialList.add(serial);
                        allEntrySerials.put(entryid, serialList);
                    }
                }
                if (!allEntrySerials.isEmpty()) {
                    // forceClear true replaces existing detail lines with the current inline
                    // value; an empty source map means new relations get no source fields.
                    quickFullInputSerialNumber(true, billtype, billid, entryName, allEntrySerials,
                            Collections.emptyMap());
                }
            }
        }

    }

    /**
     * 根据单据id及分录id查询关联表中是否有数据，没有数据则新建关联数据，并将分录序列号写入关联数据的明细中。
     *
     * @param forceClear  已有序列号明细时是否清空后重新生成
     * @param billType     单据类型
     * @param billId       单据id
     * @param entryName    分录key
     * @param allEntrySerials 分录序列号数据包，key为分录id，值为该分录的序列号数据列表
     * @param entrySrcMap 源单数据 key 为分录id， value 为源单数据{srcbilltype: , srcbillid:, srcentrykey:, srcentryid:, srcisreq}
     */
    public static void quickFullInputSerialNumber(Boolean forceClear, String billType, Long billId, String entryName,
            Map<Long, List<Map<String, Object>>> allEntrySerials, Map<Long, Map<String, Object>> entrySrcMap) {

        // 获取单据是否存在关联数据
        QFilter filter = new QFilter("billtype", "=", billType).and("entrykey", "=", entryName)
                .and("billid", "=", billId).and("entryid", "in", allEntrySerials.keySet());
        // Loads the relations for the given rows of this bill, entry key and bill type through the
        // cache loader; if two share an entry id, the later one in iteration replaces the earlier
        // in the map below.
        Map<Object, DynamicObject> billSNRelationsById =
                BusinessDataServiceHelper.loadFromCache("sbs_billsnrelation", filter.toArray());

        Map<Long, DynamicObject> billSNRelationsByEntryId = new HashMap<>(billSNRelationsById.size());
        // 将关联数据与分录id进行绑定
        for (DynamicObject billSNRelation : billSNRelationsById.values()) {
            Long entryId = billSNRelation.getLong("entryid");
            billSNRelationsByEntryId.put(entryId, billSNRelation);
        }
        // Only relations that were created or rewritten are collected for saving; skipped ones
        // stay untouched.
        List<DynamicObject> billSNRelationsForSave = new ArrayList<>(allEntrySerials.size());
        // 遍历所有带序列号的行，进行单据内序列号的创建
        for (Map.Entry<Long, List<Map<String, Object>>> entrySerials : allEntrySerials.entrySet()) {

            Long entryId = entrySerials.getKey();
            List<Map<String, Object>> serialList = entrySerials.getValue();
            DynamicObject billSNRelation = billSNRelationsByEntryId.get(entryId);

            // 如果分录id在关联表中没有对应关联分录id数据，则新建关联数据，并设置关联分录相关信息
            if (billSNRelation == null) {
                billSNRelation = BusinessDataServiceHelper.newDynamicObject("sbs_billsnrelation");
                billSNRelation.set("billtype", billType);
                billSNRelation.set("entrykey", entryName);
                billSNRelation.set("billid", billId);
                billSNRelation.set("entryid", entryId);
                // 设置源单信息
                if (entrySrcMap != null) {
                    Map<String, Object> entrySrc = entrySrcMap.get(entryId);
                    if (entrySrc != null) {
                        billSNRelation.set("srcbilltype", entrySrc.get("srcbilltype"));
                        billSNRelation.set("srcbillid", entrySrc.get("srcbillid"));
                        billSNRelation.set("srcentrykey", entrySrc.get("srcentrykey"));
                        billSNRelation.set("srcentryid", entrySrc.get("srcentryid"));
                        billSNRelation.set("srcisreq", entrySrc.get("srcisreq"));
                    }
                }
            }

            // 生成前先清空数据
            DynamicObjectCollection entryEntity = billSNRelation.getDynamicObjectCollection("entryentity");
            // With forceClear false, an existing relation that has detail lines is left as is,
            // while an empty one is filled like a new one. forceClear is unboxed here, so it must
            // not be null.
            if (entryEntity.size() > 0) {
                if (forceClear) {
                    entryEntity.clear();
                } else {
                    // 已有序列号明细的分录不再处理
                    continue;
                }
            }
            // 将所有序列号添加到分录中
            for (int i = 1; i <= serialList.size(); i++) {
                Map<String, Object> serial = serialList.get(i - 1);
                DynamicObject singleSn = entryEntity.addNew();
                singleSn.set("handlestatus", "A");
                singleSn.set("seq", i);
                for (Map.Entry<String, Object> serialItem : serial.entrySet()) {
                    singleSn.set(serialItem.getKey(), serialItem.getValue());
                }
            }
            billSNRelationsForSave.add(billSNRelation);
        }
        // One batch save for all touched relations; nothing is saved when every row was skipped.
        if (!billSNRelationsForSave.isEmpty()) {
            // 存储到单据关联表
            SaveServiceHelper.save(billSNRelationsForSave.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject getBillMainOrg(DynamicObject bill, String billtype) {
        DynamicObject org;
        // The org field is read with a cast, so it must hold a DynamicObject or null.
        if ("im_transdirbill".equals(billtype)) {
            org = (DynamicObject)bill.get("outorg");
        } else {
            org = (DynamicObject)bill.get("org");
        }
        return org;
    }

    /**
     * 获取单据对应的序列号配置集合
     *
     * @param bills 单据集合
     * @return key为单据id，值为匹配的序列号配置列表
     */
    public static Map<Long, List<DynamicObject>> getBillSerialConfigs(DynamicObject[] bills) {
        // Bill type is read from the first bill, and every config of that type is tested against
        // every bill. Configs come in ascending id order, so each bill's list keeps that order.
        // Bills matching nothing have no key, and callers get null for them.
        Map<Long, List<DynamicObject>> configs = new HashMap<>(bills.length);
        String billType = bills[0].getDynamicObjectType().getName();
        Collection<DynamicObject> snBillConfigs = getSNBillConfigByBillType(billType);
        for (DynamicObject config : snBillConfigs) {
            for (DynamicObject bill : bills) {
                Long billId = bill.getLong("id");
                boolean dynamicObjectMatchCfg = isDynamicObjectMatchCfg(billType, bill, config);
                if (dynamicObjectMatchCfg) {
                    List<DynamicObject> entryConfigs =
                            configs.computeIfAbsent(billId, k -> new ArrayList<>());
                    entryConfigs.add(config);
                }
            }

        }
        return configs;
    }

    private static Collection<DynamicObject> getSNBillConfigByBillType(String billType) {

        // Loads the enabled configs for the bill type from cache and sorts them by id ascending,
        // giving the later loops a stable order.
        Map<Object, DynamicObject> cfgs =
            BusinessDataServiceHelper.loadFromCache("sbs_snbillconfig",
                new QFilter("srcbillobj", "=", billType).and("enable", "=", Boolean.TRUE).toArray());
        // 升序
        return cfgs.values().stream().sorted((cfg1, cfg2) -> {
            Long result = (Long)cfg1.getPkValue() - (Long)cfg2.getPkValue();
            return result > 0 ? 1 : (result < 0 ? -1 : 0);
        }).collect(Collectors.toList());
    }

    /**
     * Checks config filters against the stored bill by querying the database, one query per
     * config, so only saved bills can match. Returns the first config in id order whose filter the
     * bill satisfies, or null; a config without a filter matches any existing id.
     */
    public static DynamicObject getSNBillConfigByBillId(String billtype, String entrytype, Long billid) {

        Collection<DynamicObject> cfgs = getSNBillConfig(billtype, entrytype);
        for (DynamicObject cfg : cfgs) {
            QFilter filter = new QFilter("id", "=", billid);
            QFilter cfgFilter = parseBillFilter(cfg.getString("billfilter"), billtype);
            if (cfgFilter != null) {
                filter.and(cfgFilter);
            }
            DynamicObject result = QueryServiceHelper.queryOne(billtype, "id", filter.toArray());
            if (result != null) {
                return cfg;
            }

        }
        return null;
    }

    public static QFilter parseBillFilter(String jsonCondition, String billtype) {
        // Returns null for a missing or empty condition or a null bill type, and callers then add
        // no extra filter; otherwise the JSON condition is built into a query filter over the
        // bill's metadata.
        if (jsonCondition == null || jsonCondition.isEmpty() || billtype == null) {
            return null;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(jsonCondition, FilterCondition.class);

        FilterBuilder fb =
            new FilterBuilder(EntityMetadataCache.getDataEntityType(billtype), condition);
        fb.buildFilter();
        return fb.getQFilter();
    }

    private static void handleUnSaveBillConfig(Map<String, DynamicObject> configs, String billtype,
        DynamicObject bill, Long billId, String entryType) {
        // Stores the first config, in id order, that the in-memory bill satisfies, under the key
        // billId concatenated with entryType, for example 1001billentry.
        Collection<DynamicObject> cfgs = getSNBillConfig(billtype, entryType);
        if (cfgs == null || cfgs.isEmpty()) {
            return;
        }
        for (DynamicObject cfg : cfgs) {
            boolean dynamicObjectMatchCfg = isDynamicObjectMatchCfg(billtype, bill, cfg);
            if (dynamicObjectMatchCfg) {
                configs.put(billId + entryType, cfg);
                break;
            }
        }
    }

    /**
     * Evaluates a config's bill filter against the in-memory bill, so it also works for unsaved
     * bills. A missing or empty filter, a null bill type, or a condition with no filter rows
     * counts as a match. Otherwise the filter becomes a script expression evaluated with the bill
     * as row 0 of a row model, and its result is cast to Boolean.
     */
    public static boolean isDynamicObjectMatchCfg(String billtype, DynamicObject billObj, DynamicObject cfg) {
        String jsonCondition = cfg.getString("billfilter");

        if (jsonCondition == null || jsonCondition.isEmpty() || billtype == null) {
            return true;
        }
        FilterCondition filterCondition =
                SerializationUtils.fromJsonString(jsonCondition, FilterCondition.class);
        if (filterCondition.getFilterRow().isEmpty()) {
            return true;
        }
        MainEntityType mainType = (MainEntityType) billObj.getDataEntityType();
        FilterBuilder builder = new FilterBuilder(mainType, filterCondition);
        // Only the first generated script is evaluated.
        String[] script = builder.buildFilterScript();
        BOSExpression expr = new BOSExpression(script[0]);
        RowDataModel rowModel = new RowDataModel(billtype, mainType);
        BOSExpressionContext expContext = new BOSExpressionContext(rowModel);
        expContext.getRowDataModel().setRowContext(billObj, 0);
        return (Boolean) CalcExprParser.getExpressionValue(expr, expContext,
                FunctionManage.get());
    }

    public static Collection<DynamicObject> getSNBillConfig(String billtype, String entrytype) {
        // Like getSNBillConfigByBillType, but also restricted to one source entry key, with the
        // same ascending id order.
        Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache("sbs_snbillconfig",
            new QFilter("srcbillobj", "=", billtype).and("srcbillentry", "=", entrytype)
            .and("enable", "=", Boolean.TRUE).toArray());

        return cfgs.values().stream().sorted((cfg1, cfg2) -> {
            Long result = (Long)cfg1.getPkValue() - (Long)cfg2.getPkValue();
            return result > 0 ? 1 : (result < 0 ? -1 : 0);
        }).collect(Collectors.toList());
    }

    /**
     * 先加入对应的分录id
     *
     * @param hasSNentryIdCollection 分录id集合
     * @param bill 单据对象
     */
    public static void putSNEntryIds(Collection<Object> hasSNentryIdCollection, DynamicObject bill,
                                     List<DynamicObject> billSerialConfig, String operate) {
        // No configs means no rows. Otherwise each config adds the ids of rows or sub-entry rows
        // whose material has serial numbers enabled to the caller's collection, which may be a
        // list that keeps duplicates or a set.
        if (billSerialConfig == null || billSerialConfig.isEmpty()) {
            return;
        }
        for (DynamicObject config : billSerialConfig) {
            String entryName = config.getString("srcbillentry");
            String materialCol = config.getString("materialcol");
            String materialMasterCol = config.getString("materialmastercol");
            // The material path falls back to the master-material column when materialcol is
            // empty.
            String unEmptyMaterialCol = StringUtils.isEmpty(materialCol) ? materialMasterCol : materialCol;
            String invOrgCol = getOrgCol(config.getDynamicObjectCollection("snmainfentry"));
            // Path billentry.subentry.material with entry subentry gives [billentry, subentry], so
            // sub-entry rows are scanned; with entry billentry it gives [billentry], so entry rows
            // are checked directly.
            List<String> fullEntryNames = getFullEntryName(unEmptyMaterialCol, entryName);
            if (fullEntryNames.isEmpty()) {
                continue;
            }
            String entryKey = fullEntryNames.get(0);
            DynamicObjectCollection billEntries = bill.getDynamicObjectCollection(entryKey);
            if (billEntries == null || billEntries.isEmpty()) {
                continue;
            }

            for (DynamicObject entry : billEntries) {
                if (fullEntryNames.size() == 1) {
                    if (getMaterialInvInfoEnable(bill, operate, materialCol, materialMasterCol, invOrgCol, entry, false,
                            entryKey)) {
                        hasSNentryIdCollection.add(entry.getPkValue());
                    }
                } else {
                    String subEntryKey = fullEntryNames.get(1);
                    DynamicObjectCollection subEntries = entry.getDynamicObjectCollection(subEntryKey);
                    if (subEntries == null || subEntries.isEmpty()) {
                        continue;
                    }

                    for (DynamicObject subEntry : subEntries) {
                        if (getMaterialInvInfoEnable(bill, operate, materialCol, materialMasterCol, invOrgCol, subEntry, true,
                                subEntryKey)) {
                            hasSNentryIdCollection.add(subEntry.getPkValue());
                        }
                    }
                }

            }
        }
    }

    private static boolean getMaterialInvInfoEnable(DynamicObject bill, String operate, String materialCol,
        String materialMasterCol, String invOrgCol, DynamicObject entry, boolean isSubEntry, String entryKey) {
        if (materialCol.isEmpty()) {
            return getMaterialInvInfoExistByMaterialColAndInvOrgCol(bill, materialMasterCol, invOrgCol, entry,
                operate, isSubEntry, entryKey);
        }

        // A dotted column is read from the row, a plain one from the bill header.
        DynamicObject materialInvInfo = (DynamicObject)getValueByName(bill, entry, materialCol);

        if (materialInvInfo == null) {
            return false;
        }

        // When the column already holds a material inventory record, its own enableserial flag
        // decides without a query.
        if ("bd_materialinventoryinfo".equals(materialInvInfo.getDynamicObjectType().getName())) {
            return materialInvInfo.getBoolean("enableserial");
        }
        return getMaterialInvInfoExistByMaterialColAndInvOrgCol(bill, materialCol, invOrgCol, entry, operate,
            isSubEntry, entryKey);

    }

    /**
     * 判断单据是否包含子分录
     *
     * @param billtype 单据标识
     * @return boolean
     */
    public static boolean getHasSubEntry(String billtype) {
        // Only these three bill types are treated as having a second entry level; every other type
        // returns false, whatever its metadata holds.
        if ("im_assembbill".equals(billtype) || "im_adjustbill".equals(billtype)
            || "im_disassemblebill".equals(billtype)) {
            return true;
        }
        return false;
    }

    /**
     * 判断是不是启用序列号物料
     *
     * @param bill 单据
     * @param configs 单据对应的序列号配置
     * @param operate 操作
     * @return boolean
     */
    public static boolean isInvBillEnableSerial(DynamicObject bill, List<DynamicObject> configs, String operate) {

        // Mirrors putSNEntryIds but returns true at the first qualifying row across all configs;
        // with no configs, or no qualifying row, the result is false.
        if (configs == null || configs.isEmpty()) {
            return false;
        }

        for (DynamicObject config : configs) {
            String entryName = config.getString("srcbillentry");
            String materialCol = config.getString("materialcol");
            String materialMasterCol = config.getString("materialmastercol");
            String unEmptyMaterialCol = StringUtils.isEmpty(materialCol) ? materialMasterCol : materialCol;
            String invOrgCol = getOrgCol(config.getDynamicObjectCollection("snmainfentry"));
            List<String> fullEntryNames = getFullEntryName(unEmptyMaterialCol, entryName);
            if (fullEntryNames.isEmpty()) {
                continue;
            }
            String entryKey = fullEntryNames.get(0);
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection(fullEntryNames.get(0));
            // An empty entry collection skips this config; the configs after it are still checked.
            if (billEntry == null || billEntry.isEmpty()) {
                continue;
            }

            for (DynamicObject entry : billEntry) {
                if (fullEntryNames.size() == 1) {
                    if (getMaterialInvInfoEnable(bill, operate, materialCol, materialMasterCol, invOrgCol, entry, false,
                            entryKey)) {
                        return true;
                    }
                } else {
                    String subEntryKey = fullEntryNames.get(1);
                    DynamicObjectCollection subBillEntry = entry.getDynamicObjectCollection(fullEntryNames.get(1));
                    if (subBillEntry == null || subBillEntry.isEmpty()) {
                        continue;
                    }
                    for (DynamicObject subEntry : subBillEntry) {
                        if (getMaterialInvInfoEnable(bill, operate, materialCol, materialMasterCol, invOrgCol, subEntry, true,
                                subEntryKey)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static List<String> getFullEntryName(String unEmptyMaterialCol, String entryName) {
        // Keeps the dotted segments up to and including the one equal to entryName; if none
        // matches, every segment is kept.
        String[] split = unEmptyMaterialCol.split("\\.");
        List<String> result = new ArrayList<>(split.length);
        for (String key : split) {
            result.add(key);
            if (entryName.equals(key)) {
                break;
            }
        }
        return result;
    }

    public static String getOrgCol(DynamicObjectCollection snMainColEntry) {

        // Returns the source bill column mapped to the invorg field from the first matching row,
        // or an empty string when no mapping exists.
        if (snMainColEntry == null || snMainColEntry.isEmpty()) {
            return "";
        }
        String invOrgCol = "";
        for (DynamicObject row : snMainColEntry) {
            if ("invorg".equals(row.getString("snmainfcol"))) {
                invOrgCol = row.getString("snmainfsrcbillcol");
                break;
            }
        }
        return invOrgCol;
    }

    private static boolean getMaterialInvInfoExistByMaterialColAndInvOrgCol(DynamicObject bill, String materialCol,
            String invOrgCol, DynamicObject entry, String operate, boolean isSubEntry, String entryKey) {

        // Cuts the path up to entryKey and the following dot; billentry.material with entryKey
        // billentry gives material, and billentry.subentry.material with entryKey subentry also
        // gives material.
        String materialRealCol = materialCol.substring(materialCol.indexOf(entryKey) + entryKey.length() + 1);
        DynamicObject materialInfo = entry.getDynamicObject(materialRealCol);
        if (materialInfo == null) {
            // 删除和保存可以不用获取物料
            if ("save".equals(operate) || "delete".equals(operate)) {
                return false;
            }
            String msg = ResManager.loadKDString("获取第{0}行分录物料失败，无法更新序列号主档，请检查序列号服务配置。",
                "IM-W-324706", "bos-ext-scmc", entry.getInt("seq"));
            if (isSubEntry) {
                msg = ResManager.loadKDString("获取第{0}行子分录物料失败，无法更新序列号主档，请检查序列号服务配置。",
                    "IM-W-884521", "bos-ext-scmc", entry.getInt("seq"));
            }
            throw new KDBizException(msg);
        }

        // The organization column may sit on the header or on the row, as getValueByName decides
        // from the dot.
        DynamicObject invOrgInfo = (DynamicObject)getValueByName(bill, entry, invOrgCol);
        if (invOrgInfo == null) {

            // 容错点：继承自以下质检单据的单据不校验库存组织
            boolean ignoreCheck = false;

            // Bills whose last inherited parent is one of these quality entities skip the
            // organization check.
            if (bill.getDataEntityType() instanceof MainEntityType) {
                MainEntityType dataEntityType = (MainEntityType)bill.getDataEntityType();
                ignoreCheck = isInheritFrom(dataEntityType, "qcp_baddealpbill")
                    || isInheritFrom(dataEntityType, "qcp_inspecapplypbill")
                    || isInheritFrom(dataEntityType, "qcp_inspecpbill")
                    || isInheritFrom(dataEntityType, "qcbd_urgentpass");

            }
            // 删除、保存及容错单据不校验库存组织
            if ("save".equals(operate) || "delete".equals(operate) || ignoreCheck) {
                return false;
            }

            String msg = ResManager.loadKDString("请选择序列号主档映射的库存组织字段值。", "BOSEXT-E-845634",
                "bos-ext-scmc");

            // Row-specific wording is used only for a dotted, row-level column; a header column
            // gets the general message.
            if (invOrgCol.contains(".")) {
                if (isSubEntry) {
                    msg = ResManager.loadKDString("请选择第{0}行子分录对应的序列号主档映射的库存组织字段值。",
                        "BOSEXT-E-447681", "bos-ext-scmc", entry.getInt("seq"));
                } else {
                    msg = ResManager.loadKDString("请选择第{0}行分录对应的序列号主档映射的库存组织字段值。",
                        "BOSEXT-E-801144", "bos-ext-scmc", entry.getInt("seq"));
                }
            }

            throw new KDBizException(msg);
        }

        // The material's masterid and the organization id feed the existence query.
        return SerialNumberHelper.getMaterialInvInfoExist(materialInfo.getLong("masterid"),
            invOrgInfo.getLong("id"));
    }

    /**
     * 获取物料库存信息是否启用序列号
     *
     * @return boolean
     */
    public static boolean getMaterialInvInfoExist(Long materialMasterId, Long invOrgId) {
        // Combines the master id, the base-data visibility filter of material inventory info for
        // the organization, and enableserial true; returns true if any such record exists.
        QFilter qFilter = new QFilter("masterid", "=", materialMasterId).and(BaseDataServiceHelper
            .getBaseDataFilter("bd_materialinventoryinfo", invOrgId).and("enableserial", "=", true));

        return QueryServiceHelper.exists("bd_materialinventoryinfo", qFilter.toArray());
    }

    /**
     * 通过key获取字段值，key可能有层级分隔符（.），也可能没有
     *
     * @param bill 单据
     * @param entry 子分录
     * @param colName 字段key
     * @return 字段值
     */
    private static Object getValueByName(DynamicObject bill, DynamicObject entry, String colName) {
        // Only the last segment is read from the given row, so a.b.c reads c; intermediate objects
        // are not followed.
        if (colName.contains(".")) {
            return entry.get(getPureKey(colName));
        }
        return bill.get(colName);

    }

    /**
     * 获取有层级的字段的真正key
     *
     * @param currentKey 字段key
     * @return 最后一级的字段key
     */
    private static String getPureKey(String currentKey) {
        // Example: billentry.material gives material; a key without dots is returned unchanged.
        if (currentKey.lastIndexOf('.') != -1) {
            return currentKey.substring(currentKey.lastIndexOf('.') + 1);
        }
        return currentKey;
    }

    /**
     * 获取物料是否启用序列号
     *
     * @return boolean
     */
    public static boolean isEnableSerial(DynamicObject material) {
        // A null material counts as not serial-enabled.
        if (material == null) {
            return false;
        }
        return material.getBoolean("enableserial");
    }

    /**
     * 判断单据是否是虚拟单据
     *
     * @param bill 单据
     * @return boolean
     */
    public static boolean isVirtualBill(DynamicObject bill) {
        // Only these bill types have their isvirtualbill flag read; every other type is never
        // treated as virtual.
        String formId = bill.getDynamicObjectType().getName();
        switch (formId) {
            case "im_purinbill":
            case "im_transinbill":
            case "im_saloutbill":
            case "im_transoutbill":
            case "im_otheroutbill":
            case "im_mdc_omreturnbill":
            case "im_mdc_mftproorder":
            case "im_materialreqoutbill":
            case "im_mdc_mftfeedorder":
            case "im_mdc_mftreturnorder":
            case "im_mdc_omoutbill":
            case "im_transdirbill":
            case "im_mdc_omfeedbill":
                return bill.getBoolean("isvirtualbill");
            default:
                return false;
        }

    }

    /**
     * Shaped like isVirtualBill: the listed types return their isinitbill flag, and every other
     * type returns false.
     */
    public static boolean isInitBill(DynamicObject bill) {
        String formId = bill.getDynamicObjectType().getName();
        switch (formId) {
            case "im_purinbill":
            case "im_saloutbill":
            case "im_osmaterialreqoutbill":
            case "im_ospurinbill":
            case "im_purreceivebill":
                return bill.getBoolean("isinitbill");
            default:
                return false;
        }
    }

    /**
     * Collects the bill field keys that serial handling reads for a bill type: fields used in
     * config filters, the material and master-material fields, and the inventory-organization
     * column. Configs are queried by bill type number, enabled, with a mapping row to invorg.
     */
    public static Set<String> getSerialCols(String billType) {

        Set<String> result = new HashSet<>(16);

        String cols = "billfilter, materialcol, materialmastercol, snmainfentry.snmainfsrcbillcol as invCol";

        QFilter filter = new QFilter("srcbillobj.number", "=", billType).and("enable", "=", "1")
            .and("snmainfentry.snmainfcol", "=", "invorg");

        DynamicObjectCollection snBillConfig = QueryServiceHelper.query("sbs_snbillconfig", cols, new QFilter[] {filter});
        if (snBillConfig == null || snBillConfig.isEmpty()) {
            return result;
        }
        for (DynamicObject config : snBillConfig) {

            String materialCol = config.getString("materialcol");
            String materialMasterCol = config.getString("materialmastercol");
            String invCol = config.getString("invCol");
            String filterStr = config.getString("billfilter");

            // 解析过滤条件
            QFilter cfgFilter = parseBillFilter(filterStr, billType);
            if (cfgFilter != null) {
                List<String> properties = new ArrayList<>(4);
                getAllFilterProperty(cfgFilter, properties);
                result.addAll(properties);
            }

            if (StringUtils.isNotEmpty(materialCol)) {
                result.add(getPureKey(materialCol));
            }
            if (StringUtils.isNotEmpty(materialMasterCol)) {
                // For a master column ending in .masterid, both the parent field and
                // parent.masterid are added; billentry.material.masterid adds material and
                // material.masterid.
                if (materialMasterCol.endsWith(".masterid")) {
                    String[] split = materialMasterCol.split("\\.");
                    if (split.length >= 2) {
                        result.add(split[split.length - 2]);
                        result.add(split[split.length - 2] + "." + split[split.length - 1]);
                    }
                } else {
                    result.add(getPureKey(materialMasterCol));
                }
            }

            // invCol is added as stored, path prefix kept, unlike the material columns.
            if (StringUtils.isNotEmpty(invCol)) {
                result.add(invCol);
            }

        }

        return result;

    }

    /**
     * Recursively gathers property names from a filter and from each nested filter; duplicates are
     * possible, and getSerialCols drops them in its set.
     */
    private static void getAllFilterProperty(QFilter cfgFilter, List<String> properties) {
        properties.addAll(Arrays.asList(cfgFilter.getProperties()));
        List<QFilter.QFilterNest> nests = cfgFilter.getNests(true);
        if (nests == null || nests.isEmpty()) {
            return;
        }
        for (QFilter.QFilterNest nest : nests) {
            QFilter filter = nest.getFilter();
            if (filter != null) {
                getAllFilterProperty(filter, properties);
            }
        }
    }

    private static boolean isInheritFrom(MainEntityType entity, String expectParentEntityNum) {
        // An entity without an inherit path returns false; otherwise the path's last id is
        // resolved to an entity number before comparison.
        boolean result = false;
        String inheritPath = entity.getInheritPath();
        if (StringUtils.isNotEmpty(inheritPath)) {
            String[] paths = inheritPath.split(",");
            // 比较继承路径中最后一个父实体的编号
            String actualParentEntityNum = EntityMetadataCache.getProvider().getEntityNumberById(paths[paths.length - 1]);
            result = kd.bos.dataentity.utils.StringUtils.equals(expectParentEntityNum, actualParentEntityNum);
        }
        return result;
    }
}
