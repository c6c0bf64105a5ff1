/*
 * Keeps trading tax records and their pointer rows in step with a bill's tax entries when the bill
 * is saved, submitted or deleted. beginOperationTransaction groups the bills by tax organization
 * and collects records, either computed by the tax calculation service or read from the back-end
 * cache, into the instance fields botpBacthPush_bills and botpBacthPush_taxRecordMap; it also
 * publishes the computed ones as a serialized option variable. endOperationTransaction then takes
 * records from the page_tracingtax_info variable or from those fields and passes them to
 * saveTradingTax, which compares them with the stored pointers and records, deletes outdated
 * pointers and inserts new or changed records. The two hooks must run in that order on the same
 * instance, because the second reads the state the first fills; delete removes all records of the
 * bills.
 */
package kd.bos.ext.scmc.taxc.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxCalcHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 公共交易税务处理插件
 * 1.生成、修改交易税务记录
 * 2.单据调整后修改交易税务记录
 * 3.删除单据时删除交易税务记录
 */
public class BillTradingTaxOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(BillTradingTaxOp.class);

    /**
     * Template identifiers that getSourcebillKey looks for as substrings of the bill entity's
     * inheritance path.
     */
    private static final String CONM_TPL = "06H7JGKC6SIB";
    private static final String SM_TPL = "S39P74P5==6";
    private static final String PM_TPL = "/LP0VDXULVG";
    private static final String IM_TPL = "=X/BC3OE8DJ";

    /**
     * Bills whose records are saved in the batch-push or bill-adjustment path; filled in
     * beginOperationTransaction, read in endOperationTransaction and cleared at the start of each
     * begin.
     */
    List<DynamicObject> botpBacthPush_bills = new ArrayList<>();
    /**
     * Records to save for botpBacthPush_bills, keyed by bill entry id: cached records go in under
     * their bizbillentryid, and service results go in under the keys the calculation helper
     * returns.
     */
    Map<Object, DynamicObject> botpBacthPush_taxRecordMap = new HashMap<>();

    /**
     * Back-end cache hits keyed by the bill's primary key as a string; each inner map's values are
     * serialized tax records, deserialized at the end of beginOperationTransaction.
     */
    Map<Object, Map<String, String>> pageCacheDataMap = new HashMap<>();

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The null second argument asks for the entity's tax entry key without further
        // qualification; an empty result means the bill type has no tax entry.
        String taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(billEntityType.getName(), null);
        String[] sourcebillKey = getSourcebillKey(taxEntryKey);
        if (sourcebillKey != null) {
            for (String key : sourcebillKey) {
                e.getFieldKeys().add(key);
            }
        }
        // Without a tax entry key no tax properties are requested, matching the later hooks, which
        // also return early in that case.
        if (StringUtils.isNotEmpty(taxEntryKey)) {
            e.getFieldKeys().addAll(TradingTaxCalcHelper.getAllTaxCalcProperties(billEntityType));
        }
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Only the base validators apply; this plugin adds none.
        super.onAddValidators(e);
    }


    /***
     * 处理后端缓存，计算或读取交易税务记录，并生成传递缓存
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //操作信息为空
        if (operateMeta == null || operateMeta.get("type") == null) {
            // Without an operation type there is no way to tell save, submit and delete apart, so
            // nothing is computed.
            return;
        }
        // Bill types with no configured tax organization field produce no records at all.
        String orgSign = TradingTaxServiceHelper.getTaxOrgKey(billEntityType.getName());
        if (StringUtils.isEmpty(orgSign)) {
            return;
        }
        // Grouping reads the organization's id directly, so each bill is expected to have its tax
        // organization filled in.
        Map<Long, List<DynamicObject>> groupedByOrgSign = Arrays.stream(e.getDataEntities())
                .collect(Collectors.groupingBy(t -> t.getDynamicObject(orgSign).getLong("id")));

        //所有单据新建的交易记录（用以后续统一计算）
        List<DynamicObject> newCreateSaveData = new ArrayList<DynamicObject>();
        // Clearing the instance state here keeps records from an earlier invocation on this
        // instance out of this run, since endOperationTransaction reads these fields without
        // rechecking them.
        pageCacheDataMap.clear();
        botpBacthPush_bills.clear();
        botpBacthPush_taxRecordMap.clear();
        // Cached records are deserialized without entity state, so they are treated as plain data
        // rather than as rows already persisted.
        DataEntityDeserializerOption option = new DataEntityDeserializerOption();
        option.setIncludeDataEntityState(false);
        String tracingTaxEntity = getTracingTaxEntity();
        IDataEntityType tradingTaxEntity = EntityMetadataCache.getDataEntityType(tracingTaxEntity);
        groupedByOrgSign.forEach((org, bills) -> {
            //判断该组织是否可生成交易税务记录
            if (!TradingTaxServiceHelper.isEnableTracingTax(org, billEntityType.getName(), "msbd_tradingtaxrecord")) {
                // Organizations not enabled for trading tax on this bill type are skipped; their
                // bills get no records and no cache entries.
                return;
            }
            //交易税务记录
            if ("save".equals(operateMeta.get("type")) || "submit".equals(operateMeta.get("type"))) {
                String taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(billEntityType.getName(), null);

                if (StringUtils.isEmpty(taxEntryKey)) {
                    return;
                }

                //配置走缓存的情况下
                if (!getOption().getVariables().containsKey("page_tracingtax_info")
                        && getOption().getVariables().containsKey("botptag_of_datasource") && String.valueOf(true).equals(getOption().getVariables().get("botptag_of_datasource")) && bills != null && !bills.isEmpty()) {

                    // === 第一步：批量获取缓存 ===
                    Map<Object, Map<String, String>> cacheForAllBill = batchGetFromCache(bills);
                    // Reaching here needs no page_tracingtax_info variable, botptag_of_datasource
                    // equal to the string true, and a non-empty group. The cache hits are kept in
                    // pageCacheDataMap so that their records can be read once all organizations
                    // are done.
                    pageCacheDataMap.putAll(cacheForAllBill);

                    // === 第二步：判断单据是否已存在于数据库 ===
                    Map<Object, DynamicObject> existInDBMap = batchLoadFromDB(bills);

                    // Bills are split by whether their primary key already exists in the database,
                    // which decides whether a cache miss still needs a service call.
                    List<DynamicObject> existInDB = new ArrayList<>();
                    List<DynamicObject> notExistInDB = new ArrayList<>();  // 新数据，交易税务服务计算（批量调用一次接口）

                    for (DynamicObject bill : bills) {
                        Object pkValue = bill.getPkValue();
                        // A bill without a primary key counts as new.
                        if (pkValue != null && existInDBMap.containsKey(pkValue)) {
                            existInDB.add(bill);
                        } else {
                            notExistInDB.add(bill);
                        }
                    }

                    // === 处理已存在的单据 ===
                    for (DynamicObject bill : existInDB) {
                        // An existing bill joins the save list only on a cache hit. Without a hit
                        // it is left out, so endOperationTransaction does not touch its records in
                        // this path.
                        Object pkValue = buildCacheKey(bill);

                        if (cacheForAllBill.containsKey(pkValue)) {
                            //已存在且有缓存的单据，走缓存保存
                            botpBacthPush_bills.add(bill);
                        }
                    }

                    // === 处理新数据 ===
                    // 过滤出真正需要调用服务的新数据
                    List<DynamicObject> notExistInCacheForNew = new ArrayList<>();
                    // New bills with a cache hit get their records from the cache below; only the
                    // misses are sent to the calculation service.
                    for (DynamicObject bill : notExistInDB) {
                        Object pkValue = buildCacheKey(bill);
                        if (!cacheForAllBill.containsKey(pkValue)) {
                            notExistInCacheForNew.add(bill);
                        }
                    }
                    // Every new bill joins the save list, whether its records come from the cache
                    // or from the service.
                    botpBacthPush_bills.addAll(notExistInDB);

                    // === 批量调用税务服务 ===
                    if (!notExistInCacheForNew.isEmpty()) {
                        // One service call covers the whole group. The results are also collected
                        // in newCreateSaveData so they can be published in the transfer cache
                        // after the loop.
                        Map<Object, DynamicObject> taxResult = callTaxService(notExistInCacheForNew);
                        botpBacthPush_taxRecordMap.putAll(taxResult);
                        newCreateSaveData.addAll(taxResult.values());
                    }
                }
            }
            //单据调整场景下的修改和删除
            if ("submit".equals(operateMeta.get("type"))) {
                // The adjustment path runs only when neither the page variable nor a true
                // botptag_of_datasource is present, which is the inverse of the two cache paths.
                if (!(getOption().getVariables().containsKey("page_tracingtax_info") || (getOption().getVariables().containsKey("botptag_of_datasource") && String.valueOf(true).equals(getOption().getVariables().get("botptag_of_datasource"))))) {
                    // Only bill types the helper marks as change bills recompute records on
                    // submit.
                    if (TradingTaxServiceHelper.isChangeBill(billEntityType.getName())) {
                        //查询交易税务记录
                        Map<Object, DynamicObject> existInDBMap = batchLoadFromTaxRecordDB(bills);
                        List<DynamicObject> notExistInDB = new ArrayList<>();
                        for (DynamicObject bill : bills) {
                            Object pkValue = bill.getPkValue();
                            if (pkValue == null || !existInDBMap.containsKey(pkValue)) {
                                notExistInDB.add(bill);
                            }
                        }
                        if (!notExistInDB.isEmpty()) {
                            Map<Object, DynamicObject> taxResult = callTaxService(notExistInDB);
                            botpBacthPush_bills.addAll(notExistInDB);
                            botpBacthPush_taxRecordMap.putAll(taxResult);
                            newCreateSaveData.addAll(taxResult.values());
                        }
                    }
                }
            }
        });
        // === 生成传递缓存 ===
        DynamicObject[] watingArrays = newCreateSaveData.toArray(new DynamicObject[newCreateSaveData.size()]);

        // References on the computed records are filled in before serialization; with no computed
        // records an empty array is passed through both calls.
        TradingTaxServiceHelper.loadCompleteObject(TradingTaxServiceHelper.buildRefLoader(), watingArrays);
        String tradingTaxCache = TradingTaxServiceHelper.generateTradingTaxCache(watingArrays, null);
        // The computed records are published under batch_pushandsave_tracingtax_info in the
        // operation's variables for later consumers.
        getOption().setVariableValue("batch_pushandsave_tracingtax_info", tradingTaxCache);
        // Cached records are added after the service results, keyed by their bizbillentryid, so a
        // cached record replaces a computed one with the same key.
        Collection<Map<String, String>> totalCacheList = pageCacheDataMap.values();
        for (Map<String, String> billCache : totalCacheList) {
            billCache.values().forEach(taxRecordStr -> {
                // Empty cache values are skipped rather than deserialized.
                if (StringUtils.isNotEmpty(taxRecordStr)) {
                    DynamicObject taxRecord = (DynamicObject) DataEntitySerializer.deSerializerFromString(taxRecordStr, tradingTaxEntity, option);
                    botpBacthPush_taxRecordMap.put(taxRecord.get("bizbillentryid"), taxRecord);
                }
            });
        }
    }


    /**
     * Saves or removes the records inside the operation's transaction, in the same organization
     * grouping and with the same enablement checks as beginOperationTransaction.
     */
    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        //操作信息为空
        if (operateMeta == null || operateMeta.get("type") == null) {
            return;
        }

        String orgSign = TradingTaxServiceHelper.getTaxOrgKey(billEntityType.getName());
        if (StringUtils.isEmpty(orgSign)) {
            return;
        }
        Map<Long, List<DynamicObject>> groupedByOrgSign = Arrays.stream(e.getDataEntities())
                .collect(Collectors.groupingBy(t -> t.getDynamicObject(orgSign).getLong("id")));

        MainEntityType tracingTaxEntityType = EntityMetadataCache.getDataEntityType(getTracingTaxEntity());
        // 按组织处理
        groupedByOrgSign.forEach((org, bills) -> {
            //判断该组织是否可生成交易税务记录
            if (!TradingTaxServiceHelper.isEnableTracingTax(org, billEntityType.getName(), "msbd_tradingtaxrecord")) {
                return;
            }
            // The tax entry check comes before the operation type check, so delete also needs a
            // tax entry key for records to be removed.
            String taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(billEntityType.getName(), null);
            if (StringUtils.isEmpty(taxEntryKey)) {
                return;
            }
            if ("save".equals(operateMeta.get("type")) || "submit".equals(operateMeta.get("type"))) {
                // 需要保存的单据交易记录
                List<DynamicObject> taxRecords = new ArrayList<>();
                // 所有生成的交易记录id=生成的交易记录
                Map<Object, DynamicObject> taxRecordMap = new HashMap<>();
                // In the page path, the variable holds a JSON map from entry id strings to
                // serialized records, and it takes priority over the cache flag.
                if (getOption().getVariables().containsKey("page_tracingtax_info")) {
                    // 获取交易税务记录
                    String taxResult = (String) getOption().getVariables().get("page_tracingtax_info");
                    if (StringUtils.isNotEmpty(taxResult)) {
                        Map<String, String> taxResultMap = SerializationUtils.fromJsonString(taxResult, Map.class);

                        // 按每张单据处理
                        for (DynamicObject bill : bills) {
                            DynamicObjectCollection billEntryColl = bill.getDynamicObjectCollection(taxEntryKey);
                            // A bill without the tax entry collection is skipped, and it
                            // contributes no records.
                            for (int seq = 0; billEntryColl != null && seq < billEntryColl.size(); seq++) {
                                DynamicObject billEntryInfo = billEntryColl.get(seq);
                                Long entryId = billEntryInfo.getLong("id");
                                // Entries without a positive id are skipped because the page map
                                // is keyed by saved entry ids.
                                if (entryId != null && entryId > 0) {
                                    // The key is the entry id in decimal, so entry 1001 is looked
                                    // up as "1001".
                                    String taxRecordStr = taxResultMap.get(String.valueOf(entryId));
                                    if (StringUtils.isNotEmpty(taxRecordStr)) {
                                        DataEntityDeserializerOption option = new DataEntityDeserializerOption();
                                        option.setIncludeDataEntityState(false);
                                        // 解析交易税务记录
                                        DynamicObject taxRecord = (DynamicObject) DataEntitySerializer.deSerializerFromString(taxRecordStr, tracingTaxEntityType, option);
                                        // The sequence comes from the entry's 1-based position;
                                        // for example, the third entry gets 3, whatever the
                                        // serialized value was.
                                        taxRecord.set("bizbillentryseq", seq + 1);
                                        taxRecords.add(taxRecord);
                                        taxRecordMap.put(entryId, taxRecord);
                                    }
                                }
                            }
                        }
                    }
                    // 保存交易税务记录
                    saveTradingTax(tracingTaxEntityType, taxRecords, taxRecordMap, bills, taxEntryKey);
                } else if (getOption().getVariables().containsKey("botptag_of_datasource") && String.valueOf(true).equals(getOption().getVariables().get("botptag_of_datasource"))) {
                    //走缓存直接处理
                    if (botpBacthPush_bills.size() > 0 && botpBacthPush_taxRecordMap.size() > 0) {
                        // This path saves only when both the bills and the records from
                        // beginOperationTransaction are non-empty; otherwise nothing is saved or
                        // removed. The same instance-wide lists are passed for every organization
                        // group.
                        List<DynamicObject> botpBacthPush_taxRecords = new ArrayList<>(botpBacthPush_taxRecordMap.values());
                        saveTradingTax(tracingTaxEntityType, botpBacthPush_taxRecords, botpBacthPush_taxRecordMap, botpBacthPush_bills, taxEntryKey);
                        //如果使用缓存，保存完以后清理后台缓存
                        botpBacthPush_bills.forEach(bill -> TradingTaxServiceHelper.clearBackEndCache(billEntityType.getName(), String.valueOf(bill.get("id"))));
                    }
                }
            } else if ("delete".equals(operateMeta.get("type"))) {
                // Delete passes all of the operation's bills, not only this organization's group,
                // to the removal helper.
                TradingTaxServiceHelper.removeAllTaxRecords(getTracingTaxEntity(), e.getDataEntities());
            }

            //单据调整场景下的修改和删除
            if ("submit".equals(operateMeta.get("type"))) {
                // This mirrors the adjustment condition in beginOperationTransaction, so records
                // are saved only for bills that were sent to the service there.
                if (!(getOption().getVariables().containsKey("page_tracingtax_info") || (getOption().getVariables().containsKey("botptag_of_datasource") && String.valueOf(true).equals(getOption().getVariables().get("botptag_of_datasource"))))) {
                    // When no bill was recomputed, the lists stay empty and the stored records are
                    // left as they are.
                    if (botpBacthPush_bills.size() > 0 && botpBacthPush_taxRecordMap.size() > 0) {
                        List<DynamicObject> botpBacthPush_taxRecords = new ArrayList<>(botpBacthPush_taxRecordMap.values());
                        saveTradingTax(tracingTaxEntityType, botpBacthPush_taxRecords, botpBacthPush_taxRecordMap, botpBacthPush_bills, taxEntryKey);
                    }
                }
            }
        });
    }

    /**
     * With no new records, every stored record of the bills is removed. Otherwise, for the
     * msbd_tradingtaxrecord entity only, stored pointers and records are loaded, the bills are
     * grouped, stale pointers are collected, and deletes run before inserts. This happens either
     * in the current transaction or in a new one when the database routes differ.
     */
    private void saveTradingTax(MainEntityType tracingTaxEntityType, List<DynamicObject> taxRecords, Map<Object, DynamicObject> taxRecordMap, List<DynamicObject> bills, String taxEntryKey) {
        //保存交易税务记录
        if (taxRecords.size() > 0) {
            // 仅处理交易税务记录实体
            if ("msbd_tradingtaxrecord".equals(tracingTaxEntityType.getName())) {
                // Bills with a non-positive id have never been saved, so they cannot have pointers
                // and are left out of the query.
                Set<Object> bizBillIDs = new HashSet<>();
                for (DynamicObject bill : bills) {
                    if (bill.getLong("id") > 0) {
                        bizBillIDs.add(bill.getLong("id"));
                    }
                }
                // 查询单据对应的指针数据
                List<DynamicObject> pointers = Arrays.asList(TradingTaxServiceHelper.getTradingTaxPointer(billEntityType.getName(), bizBillIDs, null));
                // allPointMap maps each bill entry id to its pointer, keeping the last one for an
                // entry; pointerIDs holds the ids of the stored records that the pointers
                // reference.
                Map<Object, DynamicObject> allPointMap = new HashMap<>();
                Set<Object> pointerIDs = new HashSet<>();
                for (DynamicObject pointer : pointers) {
                    Long pointID = pointer.getLong("pointer");
                    Long bizbillEntryid = pointer.getLong("bizbillentryid");
                    pointerIDs.add(pointID);
                    allPointMap.put(bizbillEntryid, pointer);
                }
                // 查询指定的交易税务记录
                MainEntityType taxRecordEntity = EntityMetadataCache.getDataEntityType("msbd_tradingtaxrecord");
                // The stored records are loaded by id so they can be compared with the new ones in
                // getActualUpdateBill.
                DynamicObject[] taxRecordsFromDB = BusinessDataServiceHelper.load(pointerIDs.toArray(), taxRecordEntity);
                // 根据交易税务指针找对应的bizbillentryid，找不到时取交易记录上的bizbillentryid
                Map<Object, DynamicObject> taxRecordFromDBMap = new HashMap<>();
                // Each stored record is keyed by the entry id of the pointer that references it,
                // and falls back to its own bizbillentryid. For example, record 500 with a pointer
                // {pointer 500, bizbillentryid 1001} is keyed as 1001.
                Arrays.stream(taxRecordsFromDB).forEach(tradingTaxRecord -> {
                    Long bizBillEntryId = Optional.ofNullable(pointers)
                            .flatMap(ptrs -> ptrs.stream()
                                    .filter(pointer -> tradingTaxRecord.getLong("id") == pointer.getLong("pointer"))
                                    .findFirst()
                                    .map(pointer -> pointer.getLong("bizbillentryid")))
                            .orElse(tradingTaxRecord.getLong("bizbillentryid"));
                    taxRecordFromDBMap.put(bizBillEntryId, tradingTaxRecord);
                });

                // Bills having any entry with a new record but no pointer go to item1 and are
                // rebuilt in full; the rest go to item2 and are compared with the stored records
                // first.
                OptimizedBillTaxRecordGrouper billTaxRecordGrouper = new OptimizedBillTaxRecordGrouper();
                // 对单据按处理方式分组
                Tuple<List<DynamicObject>, List<DynamicObject>> tupleGroup = billTaxRecordGrouper.groupBillsByTaxRecordStatus(
                        bills, taxRecords, pointers, taxEntryKey
                );
                // 纯新增的单据
                List<DynamicObject> addTaxRecordsBill = tupleGroup.item1;
                Tuple<List<DynamicObject>, List<DynamicObject>> insertSourcePointers = null;
                // 新增单据的交易记录
                Tuple<List<DynamicObject>, List<DynamicObject>> resultNew = buildTaxRecordInfo(taxEntryKey, allPointMap, taxRecordMap, addTaxRecordsBill);

                // 待更新的单据
                List<DynamicObject> updateTaxRecordsBills = tupleGroup.item2;
                // 所有待删除的指针
                List<DynamicObject> allDeletePointers = new ArrayList<>();
                // 找出已不在新交易记录中的指针
                List<DynamicObject> deletePointers = findNotInTarget(pointers, taxRecords, "id", "pointer");
                // Pointers whose referenced record id matches no new record's id are deleted. For
                // example, pointers to records 10 and 11 with new record ids {10} delete the
                // pointer to 11.
                allDeletePointers.addAll(deletePointers);
                //根据之前的交易税务记录对比，筛选出实际需要更新的单据
                List<DynamicObject> actualUpdateTaxRecordsBill = getActualUpdateBill(taxEntryKey, taxRecordFromDBMap, taxRecordMap, updateTaxRecordsBills);

                // Only bills with at least one changed entry are rebuilt; their entries' existing
                // pointers join the delete list, and their records are inserted again.
                Tuple<List<DynamicObject>, List<DynamicObject>> result = buildTaxRecordInfo(taxEntryKey, allPointMap, taxRecordMap, actualUpdateTaxRecordsBill);
                allDeletePointers.addAll(result.item2);

                // Pointers already present on entries of the pure-new group are queued for
                // deletion too, before those records are inserted.
                if (resultNew != null) {
                    allDeletePointers.addAll(resultNew.item2);
                }
                if (insertSourcePointers != null) {
                    allDeletePointers.addAll(insertSourcePointers.item2);
                }
                //交易记录实体与单据的DBRouteKey不同时，在新事务中处理
                if (tracingTaxEntityType.getDBRouteKey().equals(billEntityType.getDBRouteKey())) {
                    // 包含待删除指针，则删除交易税务记录
                    TradingTaxServiceHelper.deleteTaxcRecordsByPointer(tracingTaxEntityType.getName(), allDeletePointers, billEntityType.getName());
                    if (insertSourcePointers != null) {
                        List<DynamicObject> saveTaxPointers = insertSourcePointers.item1;
                        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("msbd_tradingtaxpointer"), saveTaxPointers.toArray(new DynamicObject[saveTaxPointers.size()]));
                    }
                    // With the same database route key, the deletes and inserts run inside the
                    // operation's own transaction, with deletes first so replaced pointers are
                    // gone before the new records are written.
                    TradingTaxServiceHelper.insertTaxcRecordsAndPointer(tracingTaxEntityType.getName(), result.item1);
                    //新增的交易记录，同时维护指针
                    TradingTaxServiceHelper.insertTaxcRecordsAndPointer(tracingTaxEntityType.getName(), resultNew.item1);
                } else {
                    // With a different route, the writes run in a separate transaction that
                    // commits only after every step has succeeded.
                    try (TXHandle tx = TX.requiresNew(BillTradingTaxOp.class.getName())) {
                        try {
                            // 包含待删除指针，则删除交易税务记录
                            TradingTaxServiceHelper.deleteTaxcRecordsByPointer(tracingTaxEntityType.getName(), allDeletePointers, billEntityType.getName());
                            if (insertSourcePointers != null) {
                                List<DynamicObject> saveTaxPointers = insertSourcePointers.item1;
                                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("msbd_tradingtaxpointer"), saveTaxPointers.toArray(new DynamicObject[saveTaxPointers.size()]));
                            }
                            TradingTaxServiceHelper.insertTaxcRecordsAndPointer(tracingTaxEntityType.getName(), result.item1);
                            //新增的交易记录，同时维护指针
                            TradingTaxServiceHelper.insertTaxcRecordsAndPointer(tracingTaxEntityType.getName(), resultNew.item1);

                        } catch (Exception ex) {
                            // On failure the new transaction is marked for rollback and the
                            // exception is logged and rethrown, so the operation fails as well.
                            tx.markRollback();
                            LOGGER.error(ex);
                            throw ex;
                        }
                        tx.commit();
                    }
                }
            }
        } else {
            // 无交易记录时，删除单据的全部交易税务记录
            TradingTaxServiceHelper.removeAllTaxRecords(tracingTaxEntityType.getName(), bills.toArray(new DynamicObject[bills.size()]));
        }
    }

    /**
     * 构建交易税务记录信息
     *
     * @return item1为待保存的交易记录，item2为待删除的指针
     */
    private Tuple<List<DynamicObject>, List<DynamicObject>> buildTaxRecordInfo(String taxEntryKey, Map<Object, DynamicObject> allPointMap, Map<Object, DynamicObject> taxRecordMap, List<DynamicObject> taxRecordsBill) {
        // Walks each bill's tax entries. Every entry's existing pointer is queued for deletion,
        // and its new record, if one exists, is stamped with the entry's position, the entry key,
        // the bill id and the entry id. Records owned by another bill entity become fresh copies.
        List<DynamicObject> updateTaxRecords = new ArrayList<>();
        List<DynamicObject> deletePointers = new ArrayList<>();
        // One timestamp serves as the calculation date for every copied record in this call.
        Date now = TimeServiceHelper.now();
        // A single entity reference, whose id is this bill's entity name, is shared by all copied
        // records.
        DynamicObject bizbillentity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        bizbillentity.set("id", billEntityType.getName());
        for (DynamicObject updateTaxRecordsBill : taxRecordsBill) {
            DynamicObjectCollection updateBillEntry = updateTaxRecordsBill.getDynamicObjectCollection(taxEntryKey);
            // seq counts every entry, including ones skipped for a null id, so it stays equal to
            // the entry's position in the collection; the record's sequence is 1-based.
            int seq = -1;
            for (DynamicObject updateBillEntryItem : updateBillEntry) {
                seq += 1;
                // 单据分录ID
                Long billEntryID = updateBillEntryItem.getLong("id");
                if (billEntryID == null) {
                    continue;
                }
                // The pointer is queued even when no new record exists for the entry, so that
                // entry's old link is removed either way.
                DynamicObject point = allPointMap.get(billEntryID);
                if (point != null) {
                    deletePointers.add(point);
                }
                DynamicObject taxRecord = taxRecordMap.get(billEntryID);
                if (taxRecord != null) {
                    taxRecord.set("bizbillentryseq", seq + 1);
                    taxRecord.set("bizbillentry", taxEntryKey);
                    taxRecord.set("bizbillid", updateTaxRecordsBill.getLong("id"));
                    taxRecord.set("bizbillentryid", updateBillEntryItem.getLong("id"));

                    // 来自其他单据的交易记录，复制为本单据的新记录
                    if (taxRecord.getDynamicObject("bizbillentity") != null && !billEntityType.getName().equals(taxRecord.getDynamicObject("bizbillentity").getString("id"))) {
                        // A record taken over from another bill entity gets new ids for itself and
                        // for each of its tradingtaxrentry rows, so inserting it does not
                        // overwrite the record of the source bill.
                        taxRecord.set("id", DB.genGlobalLongId());
                        taxRecord.set("taxcalcdate", now);
                        taxRecord.set("bizbillentity", bizbillentity);
                        DynamicObjectCollection taxRecordCollection = taxRecord.getDynamicObjectCollection("tradingtaxrentry");
                        if (taxRecordCollection != null) {
                            for (DynamicObject taxRecordEntry : taxRecordCollection) {
                                taxRecordEntry.set("id", DB.genGlobalLongId());
                            }
                        }
                    }
                    updateTaxRecords.add(taxRecord);
                }
            }
        }

        return new Tuple<>(updateTaxRecords, deletePointers);
    }

    /**
     * Subclasses may return another entity name; saveTradingTax writes records only when the name
     * is msbd_tradingtaxrecord.
     */
    protected String getTracingTaxEntity() {
        return "msbd_tradingtaxrecord";
    }

    /**
     * Returns the source items whose value of property is not among the target's values of
     * targetProperty. An empty source gives an immutable empty list, an empty target returns a
     * copy of the whole source, and a source item with a null value is always kept.
     */
    private List<DynamicObject> findNotInTarget(List<DynamicObject> source, List<DynamicObject> target, String targetProperty, String property) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }

        if (target == null || target.isEmpty()) {
            return new ArrayList<>(source);
        }

        // 一次性收集target中的属性值，过滤掉null
        Set<Object> targetValues = target.stream()
                .map(item -> item.get(targetProperty))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // 使用Set的contains方法，O(1)时间复杂度
        return source.stream()
                .filter(item -> {
                    Object value = item.get(property);
                    return value == null || !targetValues.contains(value);  // 只保留不在target中的
                })
                .collect(Collectors.toList());
    }


    /**
     * 交易税务记录分组器
     * 按单据分录是否存在尚无指针的交易记录，将单据分为纯新增和混合处理两组
     */
    private class OptimizedBillTaxRecordGrouper {

        /**
         * 对整批单据按处理方式分组
         *
         * @param bills        待处理单据集合
         * @param taxRecords   交易税务记录集合
         * @param pointers     对应的关联关系集合
         * @param taxEntryKey  单据分录key
         * @return 分组结果：tuple1为纯新增单据，tuple2为混合处理单据
         */
        private Tuple<List<DynamicObject>, List<DynamicObject>> groupBillsByTaxRecordStatus(
                List<DynamicObject> bills,
                List<DynamicObject> taxRecords,
                List<DynamicObject> pointers,
                String taxEntryKey) {

            // 初始化：构建查找映射
            Map<Object, DynamicObject> taxRecordMap = taxRecords.stream()
                    .filter(record -> record.get("bizbillentryid") != null)
                    .collect(Collectors.toMap(
                            record -> record.get("bizbillentryid"),
                            record -> record
                    ));

            // The record map above is built with toMap without a merge function, so it throws on
            // two records with the same bizbillentryid; entries whose pointers lack an entry id
            // are simply not counted as having a pointer.
            Set<Object> pointerEntryIds = pointers.stream()
                    .map(pointer -> pointer.get("bizbillentryid"))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            List<DynamicObject> pureNewBills = new ArrayList<>();
            List<DynamicObject> mixedBills = new ArrayList<>();

            // 核心遍历
            for (DynamicObject bill : bills) {
                // Every bill falls into exactly one of the two lists, because the analysis returns
                // only PURE_NEW or MIXED.
                BillTaxStatus status = analyzeBillTaxStatus(bill, taxRecordMap, pointerEntryIds, taxEntryKey);

                switch (status) {
                    case PURE_NEW:
                        pureNewBills.add(bill);
                        break;
                    case MIXED:
                        mixedBills.add(bill);
                        break;
                    default:
                        break;
                }
            }

            return new Tuple<>(pureNewBills, mixedBills);
        }


        /**
         * 分析单据的交易记录状态
         *
         * @param bill         待分析单据
         * @param taxRecordMap 交易记录映射表
         * @param pointerEntryIds 指针映射表
         * @param taxEntryKey  单据分录key
         * @return 单据交易记录状态
         */
        private BillTaxStatus analyzeBillTaxStatus(
                DynamicObject bill,
                Map<Object, DynamicObject> taxRecordMap,
                Set<Object> pointerEntryIds,
                String taxEntryKey) {

            // A bill without tax entries is treated as pure new, so buildTaxRecordInfo finds
            // nothing to stamp for it.
            DynamicObjectCollection billEntryCollection = bill.getDynamicObjectCollection(taxEntryKey);
            if (billEntryCollection == null || billEntryCollection.size() == 0) {
                // 单据的分录为空：按纯新增处理
                return BillTaxStatus.PURE_NEW;
            }

            boolean hasAddRecords = false;  // 是否包含待新增分录

            // The loop stops at the first entry that has a new record but no pointer. For example,
            // entries 1001 (record and pointer) and 1002 (record only) make the bill PURE_NEW, and
            // a bill whose entries all have pointers is MIXED.
            for (int i = 0; i < billEntryCollection.size(); i++) {
                DynamicObject entry = billEntryCollection.get(i);
                Object entryId = entry.getLong("id");

                if (entryId != null) {
                    boolean hasTaxRecord = taxRecordMap.containsKey(entryId);
                    boolean hasPointer = pointerEntryIds.contains(entryId);

                    if (hasTaxRecord && !hasPointer) {
                        //有交易记录但尚无指针，走新增
                        hasAddRecords = true;
                        break;
                    }

                }
            }

            // 根据状态返回
            if (hasAddRecords) {
                return BillTaxStatus.PURE_NEW;
            }
            return BillTaxStatus.MIXED;
        }
    }

    /**
     * 单据交易记录状态枚举
     */
    enum BillTaxStatus {
        /**
         * PURE_NEW bills are rebuilt without comparison; MIXED bills are rebuilt only when
         * getActualUpdateBill finds a difference.
         */
        PURE_NEW,    // 纯新增方式 - 分录存在尚无指针的交易记录，或分录为空
        MIXED        // 混合处理 - 需与已有交易记录比对更新
    }


    /**
     * 根据之前的交易税务记录对比，筛选出实际需要更新的单据
     */
    private List<DynamicObject> getActualUpdateBill(String taxEntryKey, Map<Object, DynamicObject> taxRecordFromDBMap, Map<Object, DynamicObject> taxRecordMap, List<DynamicObject> updateTaxRecordsBills) {
        // A bill is kept when compareTaxRecordDB reports a difference for any entry, and the loop
        // stops at the first one. Null new or stored records for an entry are passed to the helper
        // unchanged.
        List<DynamicObject> actualUpdateTaxRecordsBill = new ArrayList<>();
        for (DynamicObject updateTaxRecordsBill : updateTaxRecordsBills) {
            boolean isUpdate = false;
            DynamicObjectCollection updateBillEntry = updateTaxRecordsBill.getDynamicObjectCollection(taxEntryKey);
            for (DynamicObject updateBillEntryItem : updateBillEntry) {
                // 单据分录ID
                Long billEntryID = updateBillEntryItem.getLong("id");
                if (billEntryID == null) {
                    continue;
                }
                DynamicObject taxRecord = taxRecordMap.get(billEntryID);
                DynamicObject taxRecordFromDB = taxRecordFromDBMap.get(billEntryID);
                isUpdate = TradingTaxServiceHelper.compareTaxRecordDB(taxRecord, taxRecordFromDB);
                if (isUpdate) {
                    // 有其中一行明细更新，那整单更新
                    break;
                }
            }
            if (isUpdate) {
                actualUpdateTaxRecordsBill.add(updateTaxRecordsBill);
            }
        }
        return actualUpdateTaxRecordsBill;
    }

    /**
     * 继承指定模板且分录为billentry的单据，需要额外加载源单字段
     *
     * @param taxEntryKey 单据分录key
     * @return 源单字段，不需要时返回null
     */
    private String[] getSourcebillKey(String taxEntryKey) {
        // Returns the three source-bill fields only when the inheritance path contains one of the
        // four template identifiers and the tax entry key is exactly billentry; otherwise it
        // returns null and onPreparePropertys adds nothing.
        String billInheritPath = billEntityType.getInheritPath();
        if ((!billInheritPath.contains(CONM_TPL) && !billInheritPath.contains(SM_TPL) && !billInheritPath.contains(PM_TPL) && !billInheritPath.contains(IM_TPL))
                || !"billentry".equals(taxEntryKey)) {
            return null;
        }
        return new String[]{"srcbillentity", "srcbillid", "srcbillentryid"};
    }

    /**
     * 批量加载数据库数据
     */
    private Map<Object, DynamicObject> batchLoadFromDB(List<DynamicObject> bills) {
        // Bills without a primary key are ignored, and with none left the query is skipped. The
        // result is used only to test whether each key exists, and duplicate keys keep the first
        // loaded bill.
        Set<Object> pkValues = bills.stream()
                .map(DataEntityBase::getPkValue)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (pkValues.isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObject[] loaded = BusinessDataServiceHelper.load(pkValues.toArray(), billEntityType);
        return Arrays.stream(loaded)
                .collect(Collectors.toMap(
                        DataEntityBase::getPkValue,
                        Function.identity(),
                        (v1, v2) -> v1
                ));
    }

    private Map<Object, DynamicObject> batchLoadFromTaxRecordDB(List<DynamicObject> bills) {
        // Pointers are keyed by bizbillid, so the map answers whether a bill has at least one
        // pointer; when a bill has several, the first is kept.
        Set<Object> pkValues = bills.stream()
                .map(DataEntityBase::getPkValue)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (pkValues.isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObject[] pointer = TradingTaxServiceHelper.getTradingTaxPointer(billEntityType.getName(), pkValues, null);
        return Arrays.stream(pointer)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(
                        p -> p.get("bizbillid"),
                        Function.identity(),
                        (v1, v2) -> v1
                ));
    }

    /**
     * 批量获取缓存
     */
    private Map<Object, Map<String, String>> batchGetFromCache(List<DynamicObject> bills) {
        // Keys are primary key strings from buildCacheKey, the same form beginOperationTransaction
        // uses for lookups. Null cache results are left out, so containsKey on the result means a
        // cache hit.
        Map<Object, Map<String, String>> result = new HashMap<>();
        // 按单据ID生成缓存键
        List<String> cacheKeys = bills.stream()
                .map(this::buildCacheKey)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (cacheKeys.isEmpty()) {
            return result;
        }
        cacheKeys.forEach(cacheKey -> {
            Map<String, String> singleCacheResult = TradingTaxServiceHelper.getBackEndCache(billEntityType.getName(), cacheKey);
            if (singleCacheResult != null) {
                result.put(cacheKey, singleCacheResult);
            }
        });
        return result;
    }

    /**
     * 按单据主键生成缓存键
     */
    private String buildCacheKey(DynamicObject bill) {
        // For example, a primary key of 123456 becomes "123456"; a bill without a key gets null
        // and is skipped by the cache lookup.
        Object pkValue = bill.getPkValue();
        if (pkValue == null) {
            return null;
        }
        return String.valueOf(pkValue);
    }

    /**
     * 批量调用交易税务计算服务
     */
    private Map<Object, DynamicObject> callTaxService(List<DynamicObject> bills) {
        // All bills go to the calculation helper in one array, and the returned map is used as-is
        // as records keyed for botpBacthPush_taxRecordMap.
        return TradingTaxCalcHelper.billTaxService(bills.toArray(new DynamicObject[bills.size()]));
    }

}
