/*
 * Writes trading-tax results back into a bill's own fields during an operation. While properties
 * are being prepared it sets the open_fill_back option and adds the business fields configured as
 * fill-back targets for msbd_tradingtaxrecord to the loaded field list. At transaction begin and
 * end it reads a JSON map of serialized tax records, keyed by entry id, from an operation
 * variable, and groups the bills by organization. For each enabled organization it splits the
 * configured mappings into head and entry fields. The subclass's synchTaxAmount computes values on
 * a clone, and those values are then copied onto the real bill. orgSign and taxEntryKey are looked
 * up lazily and cached: null means not yet looked up, and an empty string means the bill has no
 * such key.
 */
package kd.bos.ext.scmc.taxc.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.taxc.RefConfigReCalMapping;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.ext.scmc.taxc.servicehelper.RefConfigHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Title: 交易税金回填
 * @Description: 交易税金引用实体回填主实体指定字段（抽象类）
 */
public abstract class AbstractTradingTaxFilBackOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(AbstractTradingTaxFilBackOp.class);

    /** 单据明细标识 **/
    protected String taxEntryKey = null;

    /** 组织标识 **/
    protected String orgSign = null;

    /**
     * Runs the base preparation first, then extends the requested field list with the fill-back
     * target fields.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 交易税金单据明细回填
        openFillBack(e);
    }

    /**
     * Subclasses may override this to change how fill-back fields are requested; the default also
     * marks the operation option with open_fill_back.
     */
    protected void openFillBack(PreparePropertysEventArgs e) {
        this.getOption().setVariableValue("open_fill_back", "true");
        // A null field list is replaced by a new empty list, so the additions below cannot throw.
        List<String> fieldKeys = e.getFieldKeys() == null ? new ArrayList<>() : e.getFieldKeys();
        // 添加回填字段
        addFillBackFields(fieldKeys, e.getIds());
    }

    /**
     * 添加回填字段
     * @param fieldKeys 字段key
     * @param ids 单据id
     */
    private void addFillBackFields(List<String> fieldKeys, Object[] ids) {
        // With no bill ids there is nothing to query, so orgSign stays unresolved and is looked up
        // again on a later call.
        if (ids == null || ids.length == 0) {
            return;
        }
        String billEntityName = this.billEntityType.getName();
        // The organization field key is resolved once per plug-in instance and reused by fillback.
        if (null == orgSign) {
            orgSign = TradingTaxServiceHelper.getTaxOrgKey(billEntityName);
        }
        if (StringUtils.isNotEmpty(orgSign)) {
            QFilter qFilter = new QFilter("id", "in", ids);
            // Only the organization field is loaded for the bills in this operation, just to learn
            // which organizations are involved.
            DynamicObjectCollection collection = QueryServiceHelper.query(billEntityName, orgSign, new QFilter[] { qFilter });
            if (collection == null || collection.isEmpty()) {
                return;
            }
            Set<Long> orgIds = new HashSet<>();
            for (DynamicObject row : collection) {
                // The organization value may arrive as a bare Long id or as a referenced
                // DynamicObject, and both forms yield the id. Any other type, including null, is
                // ignored.
                Object org = row.get(orgSign);
                if (org instanceof Long) {
                    orgIds.add((Long) org);
                }
                if (org instanceof DynamicObject) {
                    orgIds.add(((DynamicObject) org).getLong("id"));
                }
            }
            if (!orgIds.isEmpty()) {
                // 获取金税参数中心引用实体配置
                List<RefConfigReCalMapping> refConfigReCalInfo = RefConfigHelper.getRefConfigReCalInfo(billEntityName, "msbd_tradingtaxrecord", null);
                if (!refConfigReCalInfo.isEmpty()) {
                    for (RefConfigReCalMapping mapping : refConfigReCalInfo) {
                        fieldKeys.add(mapping.getBizFiled());
                    }
                } else {
                    // The set removes duplicates across organizations. For example, if
                    // organizations A and B both map taxamount to the same field, that field is
                    // added once.
                    Set<String> fillFields = new HashSet<>();
                    // 获取金税参数中心引用实体配置
                    Map<Long, List<RefConfigReCalMapping>> orgRefConfigReCalInfo = RefConfigHelper.batchGetSingleRefConfigReCalInfo(billEntityName, "msbd_tradingtaxrecord", orgIds);
                    if (!orgRefConfigReCalInfo.isEmpty()) {
                        for (List<RefConfigReCalMapping> list : orgRefConfigReCalInfo.values()) {
                            for (RefConfigReCalMapping mapping : list) {
                                fillFields.add(mapping.getBizFiled());
                            }
                        }
                        fieldKeys.addAll(fillFields);
                    }
                }
            }
        } else {
            // An empty string records that the bill has no organization field, so later calls skip
            // both the lookup and the fill-back.
            orgSign = "";
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The tax entry key is resolved here if preparation did not need it. The push-and-save
        // result cached under batch_pushandsave_tracingtax_info is applied inside the transaction.
        super.beginOperationTransaction(e);
        if (null == taxEntryKey) {
            taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(this.billEntityType.getName(), null);
        }
        if (StringUtils.isNotEmpty(taxEntryKey)) {
            fillback(e.getDataEntities(), taxEntryKey, "batch_pushandsave_tracingtax_info");
            // The variable is removed after use, so this serialized result is not filled back
            // again from this option.
            this.getOption().getVariables().remove("batch_pushandsave_tracingtax_info");
        } else {
            // An empty key marks a bill with no tax entry, and the helper is not queried again.
            taxEntryKey = "";
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        if (null == taxEntryKey) {
            taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(this.billEntityType.getName(), null);
        }
        if (StringUtils.isNotEmpty(taxEntryKey)) {
            // At transaction end the result cached under batch_calc_tracingtax_info is applied.
            // Unlike the begin phase, that variable is left in place.
            fillback(e.getDataEntities(), taxEntryKey, "batch_calc_tracingtax_info");
        } else {
            taxEntryKey = "";
        }
    }

    /**
     * 同步单据税金
     * 
     * @param bill 单据数据包
     * @param entryKey 单据行标识
     * @param taxRecordDtl 交易税金记录
     */
    protected abstract TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey, List<DynamicObject> taxRecordDtl);
    
    /**
     * 执行回填操作
     * 
     * @param sourceBill 源单据数据包
     * @param billNew 新单据数据包（克隆后的，用于传入同步税金方法，不更新到数据库）
     * @param fillBackInfo 回填信息
     * @param headFillFields 主表回填字段映射
     * @param entryFillFields 分录回填字段映射
     */
    private void executeFillBack(DynamicObject sourceBill, DynamicObject billNew, 
            TaxcRecordFillBack fillBackInfo, Map<String, RefConfigReCalMapping> headFillFields, Map<String, RefConfigReCalMapping> entryFillFields) {
        // The order is entry fields, then head fields, then the subclass extension, so
        // executeFillBackExt sees the bill with all configured fields already written.
        try {
            LOGGER.info("开始执行回填操作");
            // A missing bill, clone or result is logged and skipped without an exception.
            if (sourceBill == null || billNew == null || fillBackInfo == null) {
                LOGGER.error("参数为空，回填失败");
                return;
            }
            // 处理分录字段回填
            handleEntryFields(sourceBill, fillBackInfo, entryFillFields);
            // 处理主表字段回填
            handleHeadFields(sourceBill, fillBackInfo, headFillFields);
            // 执行扩展回填
            executeFillBackExt(sourceBill, billNew);
        } catch (Exception e) {
            // Any failure during writing is logged with its cause and rethrown as a localized
            // business exception, which stops the operation.
            LOGGER.error("执行回填失败，失败原因{}", e);
            throw new KDBizException(ResManager.loadKDString("税额修改回填异常，请先检查配置信息。",
                    "TaxFillBackValidator_1", "bos-ext-scmc", new Object[0]));
        }
    }
    
    /**
     * 处理分录字段回填
     * 
     * @param sourceBill 源单据数据包
     * @param fillBackInfo 回填信息
     * @param entryFillFields 分录回填字段映射
     */
    private void handleEntryFields(DynamicObject sourceBill, 
            TaxcRecordFillBack fillBackInfo, Map<String, RefConfigReCalMapping> entryFillFields) {
        // 构建字段映射
        Map<String, TreeMap<Integer, ?>> fieldMap = new HashMap<>();
        // Each calculation field name maps to the result's per-row values. Each TreeMap is keyed
        // by row index within the entry collection.
        fieldMap.put("taxamount", fillBackInfo.getTaxAmount());
        fieldMap.put("taxrateid", fillBackInfo.getTaxRateId());
        fieldMap.put("taxrate", fillBackInfo.getTaxRate());
        fieldMap.put("curtaxamount", fillBackInfo.getCurTaxAmount());
        fieldMap.put("discountamount", fillBackInfo.getDiscountAmount());
        fieldMap.put("amountandtax", fillBackInfo.getAmountAndTax());
        fieldMap.put("curamountandtax", fillBackInfo.getCurAmountAndTax());
        fieldMap.put("priceandtax", fillBackInfo.getPriceAndTax());
        fieldMap.put("actualprice", fillBackInfo.getActualPrice());
        fieldMap.put("actualtaxprice", fillBackInfo.getActualTaxPrice());
        fieldMap.put("intercostamt", fillBackInfo.getInterCostAmt());
        // Only calculation fields configured as entry mappings are written. A configured name with
        // no matching key here, or with no values, is skipped.
        for (Map.Entry<String, RefConfigReCalMapping> entry : entryFillFields.entrySet()) {
            String calField = entry.getKey();
            RefConfigReCalMapping config = entry.getValue();
            TreeMap<Integer, ?> valueMap = fieldMap.get(calField);
            if (valueMap == null || valueMap.isEmpty()) {
                continue;
            }
            String entryKey = config.getEntryKey();
            String bizField = config.getBizFiled();
            // A mapping without an entry key or a business field cannot locate a target and is
            // skipped.
            if (StringUtils.isEmpty(entryKey) || StringUtils.isEmpty(bizField)) {
                continue;
            }
            // The entry collection comes from the mapping's own entry key, which can differ from
            // the tax entry key used to find the records.
            DynamicObjectCollection billEntryColl = sourceBill.getDynamicObjectCollection(entryKey);
            if (billEntryColl == null || billEntryColl.isEmpty()) {
                continue;
            }
            // 回填分录字段
            for (Map.Entry<Integer, ?> rowEntry : valueMap.entrySet()) {
                Integer rowIndex = rowEntry.getKey();
                Object rowValue = rowEntry.getValue();
                // The row index is a position in the collection. For example, values {0: 13, 5: 9}
                // against 3 rows set row 0 to 13 and ignore index 5. Null values never overwrite a
                // field.
                if (rowIndex < billEntryColl.size() && rowValue != null) {
                    DynamicObject billEntry = billEntryColl.get(rowIndex);
                    billEntry.set(bizField, rowValue);
                }
            }
        }
    }
    
    /**
     * 处理主表字段回填
     * 
     * @param sourceBill 源单据数据包
     * @param fillBackInfo 回填信息
     * @param headFillFields 主表回填字段映射
     */
    private void handleHeadFields(DynamicObject sourceBill, TaxcRecordFillBack fillBackInfo, 
            Map<String, RefConfigReCalMapping> headFillFields) {
        // 回填主表字段 - 税额合计
        BigDecimal totalTaxAmount = fillBackInfo.getTotalTaxAmount();
        // Each head total is written only when the result has a value and a mapping exists for its
        // fixed calculation key. Other head mappings are not applied here.
        if (totalTaxAmount != null && headFillFields.containsKey("totaltaxamount")) {
            String totalTaxAmountField = headFillFields.get("totaltaxamount").getBizFiled();
            sourceBill.set(totalTaxAmountField, totalTaxAmount);
        }
        // 回填主表字段 - 价税合计
        BigDecimal totalAllAmount = fillBackInfo.getTotalAllAmount();
        if (totalAllAmount != null && headFillFields.containsKey("totalallamount")) {
            String totalAllAmountField = headFillFields.get("totalallamount").getBizFiled();
            sourceBill.set(totalAllAmountField, totalAllAmount);
        }
        // 回填主表字段 - 本位币价税合计
        BigDecimal curTotalAllAmount = fillBackInfo.getCurTotalAllAmount();
        if (curTotalAllAmount != null && headFillFields.containsKey("curtotalallamount")) {
            String curTotalAllAmountField = headFillFields.get("curtotalallamount").getBizFiled();
            sourceBill.set(curTotalAllAmountField, curTotalAllAmount);
        }
    }

    /**
     * 执行扩展回填（子类可重写以实现特定的回填逻辑）
     * 
     * @param sourceBill 源单据数据包
     * @param billNew 新单据数据包
     */
    protected void executeFillBackExt(DynamicObject sourceBill, DynamicObject billNew) {
    }

    /**
     * Gives the entity whose metadata deserializes the tax records and whose reference
     * configuration fillback reads. Subclasses may override it.
     */
    protected String getTracingTaxEntity() {
        return "msbd_tradingtaxrecord";
    }

    private void fillback(DynamicObject[] bills, String taxEntryKey, String cacheKey) {
        // Nothing happens unless the cache key is present and holds a non-empty JSON string.
        if (this.getOption().getVariables().containsKey(cacheKey)) {
            String taxResult = (String) this.getOption().getVariables().get(cacheKey);
            if (StringUtils.isNotEmpty(taxResult)) {
                MainEntityType tracingTaxEntityType = EntityMetadataCache.getDataEntityType(getTracingTaxEntity());
                // 获取交易税金记录结果
                Map<String, String> taxResultMap = SerializationUtils.fromJsonString(taxResult, Map.class);
                List<DynamicObject> taxRecords = new ArrayList<>();
                if (null == orgSign) {
                    orgSign = TradingTaxServiceHelper.getTaxOrgKey(this.billEntityType.getName());
                }
                if (StringUtils.isNotEmpty(orgSign)) {
                    // Every bill's organization field must be a non-null reference. Bills are
                    // grouped by its id, so configuration is loaded once per organization.
                    Map<Long, List<DynamicObject>> groupedByOrgSign = Arrays.stream(bills).collect(Collectors.groupingBy(t -> t.getDynamicObject(orgSign).getLong("id")));
                    groupedByOrgSign.forEach((org, objs) -> {
                        // 根据组织获取当前实体是否启用交易实体
                        if (TradingTaxServiceHelper.isEnableTracingTax(org, this.billEntityType.getName(), "msbd_tradingtaxrecord")) {
                            // 获取金税参数中心引用实体配置
                            List<RefConfigReCalMapping> refConfigReCalInfo = RefConfigHelper.getRefConfigReCalInfo(this.billEntityType.getName(), getTracingTaxEntity(), org);
                            if (!refConfigReCalInfo.isEmpty()) {
                                Map<String, RefConfigReCalMapping> headFillFields = new HashMap<>();
                                Map<String, RefConfigReCalMapping> entryFillFields = new HashMap<>();
                                for (RefConfigReCalMapping config : refConfigReCalInfo) {
                                    String calField = config.getCalField();
                                    // A mapping whose entry flag is null or false counts as a head
                                    // mapping. When two mappings share a calculation field, the
                                    // later one replaces the earlier.
                                    if (Boolean.TRUE.equals(config.getIsEntry())) {
                                        entryFillFields.put(calField, config);
                                    } else {
                                        headFillFields.put(calField, config);
                                    }
                                }
                                for (DynamicObject bill : objs) {
                                    // The record list is shared across bills and cleared per bill,
                                    // but it accumulates across rows within a bill.
                                    taxRecords.clear();
                                    // 获取当前单据行交易税金记录
                                    DynamicObjectCollection billEntryColl = bill.getDynamicObjectCollection(taxEntryKey);
                                    // For example, if rows with ids 11 and 12 both have records,
                                    // row 0 syncs with [r11] and row 1 syncs again with [r11,
                                    // r12]. Once the list is non-empty, synchTaxAmount runs after
                                    // every row.
                                    for (int seq = 0; billEntryColl != null && seq < billEntryColl.size(); seq++) {
                                        DynamicObject billEntryInfo = billEntryColl.get(seq);
                                        Long entryId = billEntryInfo.getLong("id");
                                        // Rows without a positive id have no saved key in the
                                        // result map, so they add no records.
                                        if (entryId != null && entryId > 0L) {
                                            String taxRecordStr = taxResultMap.get(String.valueOf(entryId));
                                            if (StringUtils.isNotEmpty(taxRecordStr)) {
                                                DataEntityDeserializerOption option = new DataEntityDeserializerOption();
                                                // Records are rebuilt without data-entity state, as
                                                // plain values for the calculation.
                                                option.setIncludeDataEntityState(false);
                                                DynamicObject taxRecord = (DynamicObject) DataEntitySerializer.deSerializerFromString(taxRecordStr, tracingTaxEntityType, option);
                                                taxRecords.add(taxRecord);
                                            }
                                        }
                                        if (taxRecords.isEmpty()) {
                                            LOGGER.info("当前组织{}，对应单据分录{} ，没有交易税金单记录", org, entryId);
                                        } else {
                                            // 克隆单据数据包，仅用于传入同步税金方法，不更新到数据库
                                            CloneUtils cloneUtils = new CloneUtils(false,false);
                                            // The subclass computes on this clone. Only the mapped
                                            // fields then reach the real bill through
                                            // executeFillBack.
                                            DynamicObject billNew = (DynamicObject) cloneUtils.clone(bill);
                                            // 同步单据分录税金
                                            TaxcRecordFillBack fillBackInfo = synchTaxAmount(billNew, taxEntryKey, taxRecords);
                                            // A null result from the subclass means nothing is
                                            // written for this row.
                                            if (fillBackInfo != null) {
                                                // 执行回填操作
                                                executeFillBack(bill, billNew, fillBackInfo, headFillFields, entryFillFields);
                                            }
                                        }
                                    }
                                }
                            } else {
                                LOGGER.info("当前组织{}，当前实体{}，没有启用的交易税金单引用实体配置", org, this.billEntityType.getName());
                            }
                        }
                    });
                } else {
                    // An empty string marks the bill as having no organization field, so later
                    // fill-backs skip the lookup.
                    orgSign = "";
                }
            }
        }
    }
}
