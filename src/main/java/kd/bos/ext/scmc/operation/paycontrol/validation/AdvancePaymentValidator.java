/*
 * Blocks the current operation on sales orders and on linked downstream bills when the amounts
 * received against a sales order's receipt plan fall short of the advance amounts the plan
 * requires. For sales orders the check is done locally. Receipt-plan rows flagged r_needrecadvance
 * are summed, either as a whole or grouped by the dimension fields mapped from the header
 * recdimension, and each short total adds a fatal error. For other bills, each entry row becomes a
 * map holding its upstream link ids, its tax-inclusive amount and its receivable-dimension values,
 * and the whole list goes to the remote DeliverControlService, whose per-bill messages become
 * fatal errors. A database parameter can exempt a bill type, and exceptions are logged instead of
 * stopping the operation.
 */
package kd.bos.ext.scmc.operation.paycontrol.validation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 预收款履约控制校验器
 */
public class AdvancePaymentValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(AdvancePaymentValidator.class);

    /**
     * Besides naming the sales order entity, ENTITY_SALORDERBILL is the value compared against
     * each plan row's r_controlsend to decide whether that row is controlled.
     */
    private static final String ENTITY_SALORDERBILL = "sm_salorder";
    private static final String ENTITY_DELIVERNOTICE = "sm_delivernotice";
    private static final String ENTITY_SALOUTBILL = "im_saloutbill";
    private static final String ENTITY_OM_MTFORDER = "om_mftorder";
    private static final String ENTITY_POM_MTFORDER = "pom_mftorder";
    private static final String ENTITY_CONTROLSETTING = "sm_delcontrolsetting";
    private static String MSBD_DBPARAM_EENTITY = "msbd_dbparam";
    private static String SBS_BILLFIELDMAPPING = "sbs_billfieldmapping";

    private static final String REC_PLAN_ENTRY = "recplanentry";
    /**
     * Shared by all validator instances and written at runtime by getLinkEntryKey, so it is
     * wrapped for synchronized access; the four seeded bill types never need the mapping query.
     */
    private static final Map<String, String> entityToEntryKeyMap = Collections.synchronizedMap(new HashMap<>(4));
    /**
     * Holds at most the one entry added in the static block; packageRowInfo reads it under
     * im_saloutbill for out-bill rows that have no link records, and gets null when nothing was
     * stored under that key.
     */
    private static final Map<String, Long> entityToTableIdMap = new HashMap<>(2);

    static {
        entityToEntryKeyMap.put(ENTITY_DELIVERNOTICE, "billentry");
        entityToEntryKeyMap.put(ENTITY_SALOUTBILL, "billentry");
        entityToEntryKeyMap.put(ENTITY_OM_MTFORDER, "treeentryentity");
        entityToEntryKeyMap.put(ENTITY_POM_MTFORDER, "treeentryentity");

        // Loaded once at class initialisation; when no table define is returned, no entry is
        // added.
        TableDefine salOutTable = EntityMetadataCache.loadTableDefine(ENTITY_SALOUTBILL, "billentry");
        if (salOutTable != null) {
            entityToTableIdMap.put(salOutTable.getEntityNumber(), salOutTable.getTableId());
        }
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> fieldKeys =  super.preparePropertys();
        fieldKeys.add("recplanentry.r_needrecadvance");
        fieldKeys.add("recplanentry.r_recamount");
        fieldKeys.add("recplanentry.r_controlsend");
        fieldKeys.add("recplanentry.r_recadvanceamount");
        fieldKeys.add("ischargeoff");
        fieldKeys.add("invscheme");
        fieldKeys.add("billentry");
        fieldKeys.add("billentry_lk");
        fieldKeys.add("billentry_lk_sbillid");
        fieldKeys.add("billentry_lk_sid");
        fieldKeys.add("billentry_lk_stableid");
        fieldKeys.add("billentry.amountandtax");
        fieldKeys.add("billentry.srcbillid");
        fieldKeys.add("billentry.srcbillentryid");
        fieldKeys.add("recdimension");
        return fieldKeys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // Entity number of the bills being validated; it selects the path below and is matched
        // against the exemption parameter.
        String entityNumber = this.entityKey;

        //ParamFilter check
        QFilter qFilter = new QFilter("key", "=", "payment_control_extbill");
        try {
            DynamicObject dbParam = BusinessDataServiceHelper.loadSingleFromCache(
                    MSBD_DBPARAM_EENTITY, qFilter.toArray());
            if (dbParam != null) {
                String value = dbParam.getString("value");
                if (value.contains(entityNumber)) {
                    // 参数中已配置的单据跳过校验
                    return;
                }
            }
        } catch (Exception e) {
            // A failed parameter lookup skips the whole check rather than blocking the operation.
            logger.error("msbd_dbparam query error", e);
            return;
        }

        // Any exception thrown by either path is only logged, so in that case the operation goes
        // on without errors from this validator.
        try {
            if (ENTITY_SALORDERBILL.equals(entityNumber)) {
                doSalOrderControlValid();
            } else {
                doOtherControlValid(entityNumber);
            }
        } catch (Exception e) {
            logger.error("controlValid error", e);
        }
    }

    private void doOtherControlValid(String entityNumber) {

        // A blank entry key means the bill type is neither seeded nor mapped to the control
        // setting, and no check is made.
        String entryKey = getLinkEntryKey(entityNumber);
        if (StringUtils.isBlank(entryKey)) {
            return;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Finds the link sub-entity whose parent is the resolved entry, for example billentry_lk
        // under billentry; its name is the prefix of the source bill, source entry and source
        // table fields read below.
        Optional<EntityType> lk = dataEntityType.getAllEntities().values().stream()
                .filter(e -> e instanceof LinkEntryType)
                .filter(e -> Objects.equals(e.getParent().getName(), entryKey)).findFirst();

        if (lk.isPresent()) {
            //lkKey
            String entryLkKey = lk.get().getName();
            if (StringUtils.isBlank(entryLkKey)) {
                return;
            }
            String sBillIdKey = getLkKey(entryLkKey, "sbillid");
            String sIdKey = getLkKey(entryLkKey, "sid");
            String sTableIdKey = getLkKey(entryLkKey, "stableid");
            ExtendedDataEntity[] extDatas = getDataEntities();
            List<ExtendedDataEntity> newExtDatas = Arrays.stream(extDatas).collect(Collectors.toList());

            boolean isNegativeBill = false;
            // The negative-bill flag is asked for only when one out bill is validated alone; in a
            // batch of several out bills, or for other bill types, amounts keep their sign as
            // stored.
            if (isSalOutBill() && newExtDatas.size() == 1) {
                DynamicObject dataEntity = extDatas[0].getDataEntity();
                // The remote service decides from the inventory scheme id and the charge-off flag;
                // its result is cast straight to Boolean.
                isNegativeBill = (Boolean) DispatchServiceHelper.invokeBizService("scmc", "sm",
                        "DeliverControlService", "isNegativeBill", new Object[] {
                                dataEntity.getLong("invscheme.id"), dataEntity.getBoolean("ischargeoff") });
            }

            // Effectively final copy so the flag can be used inside the stream lambda below.
            boolean finalIsNegativeBill = isNegativeBill;
            // Dimension field names are queried once for the entity and reused for every row of
            // every bill.
            Set<String> allDimFieldNames = queryAllRecDimFieldNames(entityNumber);
            // All entry rows of all bills are flattened into one list; rows that yield no link
            // information come back as null and are filtered out in packageDataInfo.
            List<Map<String, Object>> rowInfos = newExtDatas.stream().flatMap(s -> packageDataInfo(s,
                    entryKey, entryLkKey, sBillIdKey, sIdKey, sTableIdKey, finalIsNegativeBill, allDimFieldNames))
                    .collect(Collectors.toList());

            if (CollectionUtils.isEmpty(rowInfos)) {
                logger.info("AdvancePaymentValidator: linkData is empty, entryKey -> {}", entryKey);
                return;
            }

            // The service receives the entity key, operation name and row list, and returns bill
            // id mapped to an error message.
            Map<Long, String> result = (Map<Long, String>) DispatchServiceHelper.invokeBizService("scmc", "sm",
                    "DeliverControlService", "executeOpRecController", new Object[] {
                            this.getEntityKey(), this.getValidateContext().getOperateName(), rowInfos });


            if (result != null) {
                // Messages are matched to bills by primary key; bills with no entry in the result,
                // or with a blank message, pass.
                for (ExtendedDataEntity extData : extDatas) {
                    Object pkValue = extData.getDataEntity().getPkValue();
                    String errorMsg = result.get(pkValue);
                    if (errorMsg != null && StringUtils.isNotBlank(errorMsg)) {
                        addFatalErrorMessage(extData, errorMsg);
                    }
                }
            }
        } else {
            logger.error("not link entry error");
        }
    }

    /**
     * Resolves which entry of the bill carries the link records: first from the cache, then from
     * the enabled field mapping whose target is sm_delcontrolsetting and whose source is this
     * entity, taking the source column of the colsmap row that maps to billentry. A found key is
     * cached; a miss is not cached, so the query runs again next time.
     */
    private String getLinkEntryKey(String entityNumber) {
        String entryKey = entityToEntryKeyMap.get(entityNumber);
        if (StringUtils.isBlank(entryKey)) {
            QFilter qFilter = new QFilter("targetobj", "=", ENTITY_CONTROLSETTING);
            qFilter.and("sourcebill", "=", entityNumber);
            qFilter.and("isenable", "=", true);
            // 获取字段映射关系
            DynamicObject mapping = BusinessDataServiceHelper.loadSingleFromCache(
                    SBS_BILLFIELDMAPPING, qFilter.toArray());
            if (mapping != null) {
                DynamicObjectCollection colsmap = mapping.getDynamicObjectCollection("colsmap");
                if (colsmap == null || colsmap.isEmpty()) {
                    return null;
                }
                for (DynamicObject row : colsmap) {
                    String targetField = row.getString("targetobjcol");
                    if ("billentry".equals(targetField)) {
                        String sourceBillCol = row.getString("sourcebillcol");
                        entityToEntryKeyMap.put(entityNumber, sourceBillCol);
                        return sourceBillCol;
                    }
                }
            }
        }
        return entryKey;
    }

    /**
     * Produces one row map per entry row, each tagged with the header id so the service can group
     * results by bill.
     */
    private Stream<Map<String, Object>> packageDataInfo(ExtendedDataEntity extendedDataEntity, String entryKey,
                                                        String entryLkKey, String sBillIdKey, String sIdKey,
                                                        String sTableIdKey, boolean isNegativeBill,
                                                        Set<String> allDimFieldNames) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        return rows.stream().map(s -> packageRowInfo(s, entryLkKey, sBillIdKey, sIdKey, sTableIdKey, dataEntity.getLong("id"),
                isNegativeBill, allDimFieldNames)).filter(Objects::nonNull);
    }

    /**
     * Rows with link records turn every link record into a BFRowId, so a row linked to two source
     * rows carries two ids. Out-bill rows with no link records fall back to the srcbillid and
     * srcbillentryid fields as a single BFRowId. Rows of other bills without links, and out-bill
     * rows while the header id is null or 0, give null and are dropped.
     */
    private Map<String, Object> packageRowInfo(DynamicObject row, String entryLkKey, String sBillIdKey,
                                               String sIdKey, String sTableIdKey, Long billId, boolean isNegativeBill,
                                               Set<String> allDimFieldNames) {
        DynamicObjectCollection lkRows = null;
        Long entryId = row.getLong("id");
        if (row.containsProperty(entryLkKey)) {
            lkRows = row.getDynamicObjectCollection(entryLkKey);
        }
        if (lkRows != null && !lkRows.isEmpty()) {
            List<BFRowId> bfRowIds = lkRows.stream().map(s -> packageLkRowInfo(s, sBillIdKey, sIdKey, sTableIdKey))
                    .collect(Collectors.toList());
            Map<String, Object> dimFieldValues = collectDimFieldValues(row, allDimFieldNames);
            return buildRowInfo(bfRowIds, getAmountAndTax(row, isNegativeBill), entryId, billId, dimFieldValues);
        } else if (isSalOutBill() && billId != null && billId != 0) {
            // 无关联记录的出库单，按分录上的源单字段构建
            List<BFRowId> bfRowIds = new ArrayList<>(1);
            BFRowId bfRowId = new BFRowId(null, row.getLong("srcbillid"),
                    entityToTableIdMap.get(ENTITY_SALOUTBILL), row.getLong("srcbillentryid"));
            bfRowIds.add(bfRowId);
            Map<String, Object> dimFieldValues = collectDimFieldValues(row, allDimFieldNames);
            return buildRowInfo(bfRowIds, getAmountAndTax(row, isNegativeBill), entryId, billId, dimFieldValues);
        }
        return null;
    }

    private boolean isSalOutBill() {
        return ENTITY_SALOUTBILL.equals(this.entityKey);
    }

    /**
     * Builds the row map read by DeliverControlService under the keys bfRowIds, amount, rowId,
     * billId and dimFieldValues; the dimension key is left out when no dimension values were
     * collected.
     */
    private Map<String, Object> buildRowInfo(List<BFRowId> bfRowIds, BigDecimal amountAndTax,
            Long entryId, Long billId, Map<String, Object> dimFieldValues) {
        Map<String, Object> rowInfo = new HashMap<>(8);
        rowInfo.put("bfRowIds", bfRowIds);
        rowInfo.put("amount", amountAndTax);
        rowInfo.put("rowId", entryId);
        rowInfo.put("billId", billId);
        if (dimFieldValues != null && !dimFieldValues.isEmpty()) {
            rowInfo.put("dimFieldValues", dimFieldValues);
        }
        return rowInfo;
    }

    /**
     * On the delete operation every row reports zero. Otherwise the entry's amountandtax is used,
     * or zero when the row has no such property. For a negative bill the sign is forced negative
     * whatever its stored sign: 100 becomes -100 and -100 stays -100.
     */
    private BigDecimal getAmountAndTax(DynamicObject row, boolean isNegativeBill) {
        if ("delete".equals(this.getOperateKey())) {
            return BigDecimal.ZERO;
        }
        BigDecimal amountAndTax = BigDecimal.ZERO;
        if (row.containsProperty("amountandtax")) {
            amountAndTax = row.getBigDecimal("amountandtax");
            if (isNegativeBill) {
                amountAndTax = amountAndTax.abs().negate();
            }
        }
        return amountAndTax;
    }

    /**
     * Reads source bill id, source entry id and source table id from one link record, using the
     * field names built by getLkKey.
     */
    private BFRowId packageLkRowInfo(DynamicObject lkRow, String sBillIdKey, String sIdKey, String sTableIdKey) {
        BFRowId bfRowId = new BFRowId();
        bfRowId.setBillId(lkRow.getLong(sBillIdKey));
        bfRowId.setEntryId(lkRow.getLong(sIdKey));
        bfRowId.setTableId(lkRow.getLong(sTableIdKey));
        return bfRowId;
    }

    /**
     * Builds a link subfield name, for example billentry_lk plus sid gives billentry_lk_sid.
     */
    private String getLkKey(String entryLkKey, String suffix) {
        return entryLkKey + "_" + suffix;
    }

    /**
     * 从 prentry 字段映射中提取排序后的字段名列表。
     * 按映射的键排序后依次取值，值格式如 prentry.material -> material（取最后一段作为字段名）。
     *
     * @param fieldMap 字段映射 Map（值为完整字段路径如 prentry.material）
     * @return 排序后的字段名列表
     */
    private static List<String> extractSortedFieldPaths(Map<String, String> fieldMap) {
        // Copying into a TreeMap orders the paths by mapping key, so every row of a bill is keyed
        // in the same field order; for example {b=prentry.customer, a=prentry.material} gives
        // [material, customer].
        List<String> paths = new ArrayList<>();
        // 按映射的键排序
        for (String fullPath : new TreeMap<>(fieldMap).values()) {
            // 提取字段名：取最后一个点号后的部分
            int dotIdx = fullPath.lastIndexOf('.');
            paths.add(dotIdx >= 0 ? fullPath.substring(dotIdx + 1) : fullPath);
        }
        return paths;
    }

    /**
     * 查询所有 isrec=true 的维度字段名（去掉 prentry. 前缀后的字段名集合，LinkedHashSet 保持顺序）。
     *
     * @param entityNumber 单据实体编码（如 im_saloutbill）
     * @return 维度字段名集合；无维度配置时返回空集合
     */
    private Set<String> queryAllRecDimFieldNames(String entityNumber) {
        // Reads the receivable-dimension members marked isrec for this bill type; the
        // LinkedHashSet drops duplicate names and keeps query order, and "prentry.material" is
        // stored as "material".
        QFilter[] filters = new QFilter[]{
                new QFilter("isrec", "=", true),
                new QFilter("colmap.businessbill", "=", entityNumber)
        };
        DynamicObjectCollection results = QueryServiceHelper.query(
                "bd_recpaydimember", "colmap.matfieldkey", filters);
        if (results == null || results.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> fieldNames = new LinkedHashSet<>();
        for (DynamicObject row : results) {
            String matFieldKey = row.getString("colmap.matfieldkey");
            if (StringUtils.isNotBlank(matFieldKey)) {
                // 去掉前缀 prentry：取最后一个点号（.）后的部分作为字段名
                int dotIdx = matFieldKey.lastIndexOf('.');
                fieldNames.add(dotIdx >= 0 ? matFieldKey.substring(dotIdx + 1) : matFieldKey);
            }
        }
        return fieldNames;
    }

    /**
     * 从分录行动态采集各维度字段的值（仅 isrec=true 的字段）。
     * DynamicObject 类型的维度字段取 masterid（主键），String 类型取字符串值。
     *
     * @param row            分录行
     * @param fieldNames     维度字段名集合（去掉 prentry. 前缀后的字段名，如 material、customer）
     * @return 维度字段名到字段值的映射（DynamicObject 存 Long ID，String 存字符串值）；无维度字段时返回 null
     */
    private Map<String, Object> collectDimFieldValues(DynamicObject row, Set<String> fieldNames) {
        // Fields the row's type does not declare are skipped; reference values are stored as their
        // id, with 0 left out; non-blank strings are stored as they are; values of any other type
        // are ignored. An empty result is turned into null so buildRowInfo leaves the key out.
        if (fieldNames == null || fieldNames.isEmpty()) {
            return null;
        }
        Map<String, Object> values = new HashMap<>(fieldNames.size());
        for (String fieldName : fieldNames) {
            if (!row.getDataEntityType().getProperties().containsKey(fieldName)) {
                continue;
            }
            Object val = row.get(fieldName);
            if (val instanceof DynamicObject) {
                long id = getDimFieldId(val);
                if (id != 0L) {
                    values.put(fieldName, id);
                }
            } else if (val instanceof String && StringUtils.isNotBlank((String) val)) {
                values.put(fieldName, val);
            }
        }
        return values.isEmpty() ? null : values;
    }

    /**
     * 从行的动态对象属性构建维度组合键字符串。
     * 按 prEntryFieldList 顺序拼接各维度字段 ID（DynamicObject 取 masterid 或主键，其余及缺失字段为 0），以 | 分隔。
     *
     * @param row             分录行
     * @param prEntryFieldList 维度字段名列表（顺序固定）
     * @return 维度组合键，如 "1921777928309708800|1925497011487681536"
     */
    private String buildDimValueKey(DynamicObject row, List<String> prEntryFieldList) {
        // Every field keeps its position, so rows with equal dimension values give equal keys; a
        // field missing from the row, or holding a non-reference value, contributes 0. For fields
        // [material, customer], material id 11 and no customer property, the key is "11|0". Text
        // values therefore all key as 0.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < prEntryFieldList.size(); i++) {
            if (i > 0) {
                sb.append("|");
            }
            String fieldPath = prEntryFieldList.get(i);
            if (!row.getDataEntityType().getProperties().containsKey(fieldPath)) {
                sb.append("0");
                continue;
            }
            Object val = row.get(fieldPath);
            sb.append(getDimFieldId(val));
        }
        return sb.toString();
    }

    /**
     * 从维度字段值中提取 Long ID。
     * 基础资料类型优先取 masterid（复合主键场景），否则取 PK；其他类型或 null 返回 0。
     *
     * @param val 字段值
     * @return 字段 ID 值，取不到返回 0L
     */
    private long getDimFieldId(Object val) {
        // masterid may hold a reference or a raw Long; a missing or zero masterid falls back to
        // the object's own primary key, and a non-Long key gives 0.
        if (val instanceof DynamicObject) {
            DynamicObject dObj = (DynamicObject) val;
            if (dObj.getDataEntityType().getProperties().containsKey("masterid")) {
                Object masterId = dObj.get("masterid");
                if (masterId instanceof DynamicObject) {
                    masterId = ((DynamicObject) masterId).getPkValue();
                }
                if (masterId instanceof Long && (Long) masterId != 0L) {
                    return (Long) masterId;
                }
            }
            Object pk = dObj.getPkValue();
            return pk instanceof Long ? (Long) pk : 0L;
        }
        return 0L;
    }

    /**
     * 从行对象构建维度组合展示字符串，格式：【值1+值2】。
     * 按 prEntryFieldList 顺序拼接。
     *
     * @param row              分录行
     * @param prEntryFieldList 维度字段名列表
     * @return 维度展示字符串，无可展示值时返回空串
     */
    private String buildDimDisplay(DynamicObject row, List<String> prEntryFieldList) {
        // Values that give no display text are skipped without leaving a separator; material "M01"
        // and customer "C02" give 【M01+C02】, and no values give an empty string.
        StringBuilder sb = new StringBuilder();
        for (String fieldPath : prEntryFieldList) {
            if (!row.getDataEntityType().getProperties().containsKey(fieldPath)) {
                continue;
            }
            Object val = row.get(fieldPath);
            String display = getDimFieldDisplay(val);
            if (display != null && !display.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append("+");
                }
                sb.append(display);
            }
        }
        return sb.length() > 0 ? "【" + sb + "】" : "";
    }

    /**
     * 从维度字段值中提取展示文本。
     * 基础资料依次取 masterid.number、number、name，均取不到时取 PK；其他非空值取 toString；null 返回 null。
     *
     * @param val 字段值
     * @return 维度展示文本，取不到返回 null
     */
    private String getDimFieldDisplay(Object val) {
        // When no masterid number, number or name is found, the primary key is used as text, which
        // String.valueOf renders as "null" for a null key.
        if (val instanceof DynamicObject) {
            DynamicObject dObj = (DynamicObject) val;
            // 优先从 masterid.number 获取（复合主键场景）
            if (dObj.getDataEntityType().getProperties().containsKey("masterid")) {
                Object masterObj = dObj.get("masterid");
                if (masterObj instanceof DynamicObject) {
                    DynamicObject master = (DynamicObject) masterObj;
                    if (master.getDataEntityType().getProperties().containsKey("number")) {
                        String number = master.getString("number");
                        if (number != null && !number.isEmpty()) {
                            return number;
                        }
                    }
                }
            }
            // 直接取 number 属性
            if (dObj.getDataEntityType().getProperties().containsKey("number")) {
                String number = dObj.getString("number");
                if (number != null && !number.isEmpty()) {
                    return number;
                }
            }
            // 降级取 name
            if (dObj.getDataEntityType().getProperties().containsKey("name")) {
                String name = dObj.getString("name");
                if (name != null && !name.isEmpty()) {
                    return name;
                }
            }
            return String.valueOf(dObj.getPkValue());
        }
        if (val != null) {
            return val.toString();
        }
        return null;
    }

    /**
     * Runs in two passes over the bills: the first collects the distinct non-zero header dimension
     * ids of bills that have plan rows, so one remote call fetches all dimension mappings; the
     * second validates each bill with its cached mapping.
     */
    private void doSalOrderControlValid() {
        //获取收款开关参数
        QFilter qFilter = new QFilter("number", "=", "SM00001");
        DynamicObject advancePayParam = BusinessDataServiceHelper.loadSingleFromCache("sbs_scmcapplevelparam",
                "enable", qFilter.toArray());
        // A missing parameter record counts as disabled; the flag chooses which plan rows count
        // toward the received amount.
        boolean enableAdvancePayParam = advancePayParam != null && advancePayParam.getBoolean("enable");

        // 批量预加载所有维度映射：收集所有涉及的表头维度 ID，一次性获取字段映射
        Set<Long> allDimIds = new HashSet<>(16);
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject validData = data.getDataEntity();
            DynamicObjectCollection recPlanEntry = validData.getDynamicObjectCollection(REC_PLAN_ENTRY);
            if (recPlanEntry == null || recPlanEntry.isEmpty()) {
                continue;
            }
            DynamicObject recDimObj = validData.getDynamicObject("recdimension");
            if (recDimObj != null && recDimObj.getLong("id") != 0) {
                allDimIds.add(recDimObj.getLong("id"));
            }
        }
        Map<Long, Map<String, Object>> dimMappingCache = new HashMap<>(allDimIds.size());
        // The dimension service is skipped when no bill has a header dimension; if it returns
        // null, bills with a dimension find no mapping and doSalOrderControlValidByDim returns
        // without checking them.
        if (!allDimIds.isEmpty()) {
            @SuppressWarnings("unchecked")
            Map<Long, Map<String, Object>> batchResult = (Map<Long, Map<String, Object>>)
                    DispatchServiceHelper.invokeBizService("bd", "sbd", "RecPayDimensionService",
                    "batchGetDimFieldMappings", new Object[]{"sm_salorder", allDimIds});
            if (batchResult != null) {
                dimMappingCache.putAll(batchResult);
            }
        }

        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject validData = data.getDataEntity();
            DynamicObjectCollection recPlanEntry = validData.getDynamicObjectCollection(REC_PLAN_ENTRY);
            if (recPlanEntry == null || recPlanEntry.isEmpty()) {
                continue;
            }

            // 使用表头 recdimension 查维度配置
            Long dimId = null;
            DynamicObject recDimObj = validData.getDynamicObject("recdimension");
            if (recDimObj != null && recDimObj.getLong("id") != 0) {
                dimId = recDimObj.getLong("id");
            }

            if (dimId != null) {
                // 走维度分组校验逻辑
                Map<String, Object> dimMapping = dimMappingCache.get(dimId);
                doSalOrderControlValidByDim(data, validData, recPlanEntry, dimMapping, enableAdvancePayParam);
            } else {
                // 无表头维度，按全部条款明细行汇总
                doSalOrderControlValidNoDim(data, validData, recPlanEntry, enableAdvancePayParam);
            }
        }
    }

    /**
     * 无维度时按全部条款明细行汇总校验。
     */
    private void doSalOrderControlValidNoDim(ExtendedDataEntity data, DynamicObject validData,
                                             DynamicObjectCollection recPlanEntry, boolean enableAdvancePayParam) {
        // Only rows flagged r_needrecadvance count. The required advance always sums only rows
        // controlled by the sales order. The received amount sums all such rows when the parameter
        // is off, and only controlled rows when it is on. Example: row A (controlled, received 30,
        // advance 50), row B (other control, received 40, advance 20); off gives 70 against 50 and
        // passes, on gives 30 against 50 and fails.
        boolean isContainControl = false;
        BigDecimal totalRecAmount = BigDecimal.ZERO;
        BigDecimal recAdvanceAmount = BigDecimal.ZERO;
        for (DynamicObject recPlanRow : recPlanEntry) {
            if (!recPlanRow.getBoolean("r_needrecadvance")) {
                continue;
            }
            if (!enableAdvancePayParam) {
                totalRecAmount = totalRecAmount.add(recPlanRow.getBigDecimal("r_recamount"));
            }
            if (ENTITY_SALORDERBILL.equals(recPlanRow.getString("r_controlsend"))) {
                isContainControl = true;
                recAdvanceAmount = recAdvanceAmount.add(recPlanRow.getBigDecimal("r_recadvanceamount"));
                if (enableAdvancePayParam) {
                    totalRecAmount = totalRecAmount.add(recPlanRow.getBigDecimal("r_recamount"));
                }
            }
        }
        // A bill with no controlled row is never blocked; this path fills the dimension
        // placeholder {1} with an empty string.
        if (isContainControl && totalRecAmount.compareTo(recAdvanceAmount) < 0) {
            String salOrderBillNo = validData.getString("billno");
            logger.info("doSalOrderControlValid false,salOrderBillNo -> {},totalRecAmount -> {},recAdvanceAmount -> {}", salOrderBillNo, totalRecAmount, recAdvanceAmount);
            String message = ResManager.loadKDString(
                "根据销售订单的预收款履约控制策略，订单“{0}”{1}关联已收金额合计{2}小于应收金额{3}，不允许{4}。", "SM-W-016553",
                "bos-ext-scmc", new Object[]{
                    salOrderBillNo,
                    "",
                    totalRecAmount,
                    recAdvanceAmount,
                    getOperationName()});
            addFatalErrorMessage(data, message);
        }
    }

    /**
     * 按 prEntry 维度分组校验。
     * 仅对包含 r_controlsend=sm_salorder 行的维度组校验，按维度组合分别校验 recAmount>=recAdvanceAmount。
     * 维度配置无 prentry 映射时按全部条款明细行汇总校验。
     */
    private void doSalOrderControlValidByDim(ExtendedDataEntity data, DynamicObject validData,
                                             DynamicObjectCollection recPlanEntry,
                                             Map<String, Object> dimMapping, boolean enableAdvancePayParam) {
        // Without a mapping for the bill's dimension id the bill is not checked at all.
        if (dimMapping == null) {
            return;
        }
        // The prentry entry of the mapping is expected to map keys to plan-entry field paths.
        Map<String, String> prFieldMap = (Map<String, String>) dimMapping.get("prentry");
        if (prFieldMap == null || prFieldMap.isEmpty()) {
            // 维度配置无 prentry 映射，fallback
            doSalOrderControlValidNoDim(data, validData, recPlanEntry, enableAdvancePayParam);
            return;
        }
        // Ordered field names shared by the key and display builders, so all rows of this bill are
        // compared on the same layout.
        List<String> prFieldPaths = extractSortedFieldPaths(prFieldMap);

        // 按 prEntry 维度分组累计金额
        Map<String, BigDecimal> dimRecAmountMap = new LinkedHashMap<>();
        Map<String, BigDecimal> dimAdvanceAmountMap = new LinkedHashMap<>();
        // 各维度组合是否包含 sm_salorder 控制类型的行
        Map<String, Boolean> dimContainControlMap = new LinkedHashMap<>();
        // 维度组合键到展示文本的映射，收集完后再生成带编码的消息
        Map<String, String> dimKeyDisplayMap = new HashMap<>();

        for (DynamicObject recPlanRow : recPlanEntry) {
            if (!recPlanRow.getBoolean("r_needrecadvance")) {
                continue;
            }
            // Rows with equal values in every mapped field land in the same group.
            String dimKey = buildDimValueKey(recPlanRow, prFieldPaths);

            // The first row seen for a group supplies the display text used in its message.
            if (!dimKeyDisplayMap.containsKey(dimKey)) {
                dimKeyDisplayMap.put(dimKey, buildDimDisplay(recPlanRow, prFieldPaths));
            }

            // Same rule as the no-dimension path, per group.
            if (!enableAdvancePayParam) {
                dimRecAmountMap.merge(dimKey, recPlanRow.getBigDecimal("r_recamount"), BigDecimal::add);
            }

            if (ENTITY_SALORDERBILL.equals(recPlanRow.getString("r_controlsend"))) {
                dimContainControlMap.put(dimKey, true);
                dimAdvanceAmountMap.merge(dimKey, recPlanRow.getBigDecimal("r_recadvanceamount"), BigDecimal::add);
                if (enableAdvancePayParam) {
                    dimRecAmountMap.merge(dimKey, recPlanRow.getBigDecimal("r_recamount"), BigDecimal::add);
                }
            }
        }

        // 按维度组合分别校验，仅校验包含 sm_salorder 控制类型的维度组
        for (Map.Entry<String, Boolean> entry : dimContainControlMap.entrySet()) {
            String dimKey = entry.getKey();
            BigDecimal totalRecAmount = dimRecAmountMap.getOrDefault(dimKey, BigDecimal.ZERO);
            BigDecimal recAdvanceAmount = dimAdvanceAmountMap.getOrDefault(dimKey, BigDecimal.ZERO);
            if (totalRecAmount.compareTo(recAdvanceAmount) >= 0) {
                continue;
            }

            String salOrderBillNo = validData.getString("billno");
            logger.info("doSalOrderControlValidByDim false, salOrderBillNo -> {}, dimKey -> {}, totalRecAmount -> {}, recAdvanceAmount -> {}",
                    salOrderBillNo, dimKey, totalRecAmount, recAdvanceAmount);

            // Falls back to the raw id key if no display text was recorded; the leading space
            // separates the dimension text from the bill number in the message.
            String dimDisplay = dimKeyDisplayMap.getOrDefault(dimKey, dimKey);
            String dimSuffix = " " + ResManager.loadKDString(
                    "{0}维度，", "AdvancePaymentValidator_1", "bos-ext-scmc", new Object[]{dimDisplay});

            String message = ResManager.loadKDString(
                    "根据销售订单的预收款履约控制策略，订单“{0}”{1}关联已收金额合计{2}小于应收金额{3}，不允许{4}。", "SM-W-016553",
                    "bos-ext-scmc", new Object[]{
                            salOrderBillNo,
                            dimSuffix,
                            totalRecAmount,
                            recAdvanceAmount,
                            getOperationName()});
            addFatalErrorMessage(data, message);
        }
    }

}
