/*
 * Computes available inventory quantities for form rows and writes them into a form model. Callers
 * pass query filters and a map from source quantity columns to target model fields. A
 * reserve-setting record decides where the data comes from: either the reserve aggregate entity,
 * grouped by the dimension columns a remote service returns, or real-time balances minus locked
 * and reserved amounts. Both paths go through mergeReserveQty, which adds separately stored
 * backflush quantities to the locked amounts when a supply-chain parameter is on. getAvbQtyMap
 * sums one total per filter set, batchGetAvbQty matches dataset rows against each selected row's
 * dimension values, and setAvbQtyWithAvbQtyMap writes results back by row index.
 */
package kd.bos.ext.scmc.operation.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 *
 * 可用量查询工具类
 */
public class InvAvbQtyQueryExtHelper {

    private static final Log logger = LogFactory.getLog(InvAvbQtyQueryExtHelper.class);
    /**
     * Used as the algo key for the dataset queries issued against the aggregate and balance
     * entities.
     */
    private static final String algoKey = InvAvbQtyQueryExtHelper.class.getName();
    /**
     * Maps requested column names to the names getAvbbaseqty gives its computed columns. Names
     * without an entry, such as avbbaseqty, are read unchanged.
     */
    private static final Map<String, String> avbQtyInvaccFieldsMap = new HashMap(8);
    private static final String AVBBQTY = "avbbqty";
    private static final String AVBBASEQTY = "avbbaseqty";
    private static final String AVBBTNDQTY = "avbbtndqty";
    private static final String REAL_BAL_TB = "im_inv_realbalance";
    /**
     * Number looked up in sbs_scmcapplevelparam by getScmParam. While it is enabled,
     * mergeReserveQty folds backflush quantities into the locked amounts.
     */
    private static final String CONFIG_CODE_HOT_REVERSE = "INV0007"; // 参数总控制反冲料参数

    /**
     * Used in the left join in mergeReserveQty, so inventory rows with no backflush record get 0
     * instead of null and the later lock additions stay numeric.
     */
    private static final String[] RESERVE_SP_FIELDS = new String[]{
            "case when spbaseqty is null then 0 else spbaseqty end as spbaseqty",
            "case when spqty is null then 0 else spqty end as spqty",
            "case when spqty2nd is null then 0 else spqty2nd end as spqty2nd"
    };

    static {
        // avbqty and avbqty2nd are renamed because getAvbbaseqty outputs avbbqty and avbbtndqty;
        // avbbaseqty keeps its own name there.
        avbQtyInvaccFieldsMap.put("avbqty", "avbbqty");
        avbQtyInvaccFieldsMap.put("avbqty2nd", "avbbtndqty");
    }

    /**
     * Returns one quantity map per key of filterMap, keyed by the same integer. Each inner map
     * goes from target field name to the summed value. A null or empty filterMap or
     * updateQtyFieldsMap yields an empty map without any query. filterFields is only logged.
     */
    public static Map<Integer, Map<String, BigDecimal>> getAvbQtyMap(Map<Integer, List<QFilter>> filterMap, Map<String, String> updateQtyFieldsMap, Object filterFields) {
        logger.info("InvAvbQtyQueryHelper-------------filterFields:" + filterFields + ";updateQtyFields:" + updateQtyFieldsMap);
        Map<Integer, Map<String, BigDecimal>> avbQtyMap = new HashMap(16);
        if (filterMap != null && !filterMap.isEmpty()) {
            if (updateQtyFieldsMap != null && !updateQtyFieldsMap.isEmpty()) {

                // The reserve setting is loaded by a fixed id and is not null-checked, so a
                // missing record makes the following getBoolean call fail.
                DynamicObject totalResCifDynamic = BusinessDataServiceHelper.loadSingle(1406552222187325440L, "msmod_total_reserveset");
                boolean isEnableTotalRes = totalResCifDynamic.getBoolean("isenable");
                DynamicObjectCollection cfgEntry = totalResCifDynamic.getDynamicObjectCollection("entryentity");
                boolean totalAggQty = Boolean.FALSE;

                // When several entries have relateditem showinvqty, the last one read decides
                // totalAggQty.
                for (DynamicObject dynamicObject : cfgEntry) {
                	if ("showinvqty".equals(dynamicObject.getString("relateditem"))) {
                		totalAggQty = dynamicObject.getBoolean("totalaggqty");
                	}
                }

                String isInit = totalResCifDynamic.getString("isinit");

                for (Entry<Integer, List<QFilter>> entry : filterMap.entrySet()) {
                    int index = entry.getKey();
                    List<QFilter> qFilters = entry.getValue();
                    logger.info("InvAvbQtyQueryHelper-------------qFilters:" + qFilters);

                    // The remote service receives this filter set and returns the dimension
                    // columns to query and group by. A null or empty result forces the
                    // balance-based path.
                    List<String> selColList = (List<String>) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "checkDimRange", new Object[] {qFilters});
            		Map<String, BigDecimal> qtyMap;
            		// The aggregate path needs all four conditions: total reserve enabled,
            		// showinvqty set to aggregate, a non-empty column list, and isinit equal to
            		// the string 1.
            		if (isEnableTotalRes && totalAggQty && selColList != null && selColList.size() != 0 && "1".equals(isInit)) {
            			StringBuilder selCols = new StringBuilder();
            			int i = 0;

            			for (String selCol : selColList) {
            				if (i++ > 0) {
            					selCols.append(',');
            				}
            				selCols.append(selCol);
            			}

            			// Appends the raw and locked quantities, the available columns derived as
            			// raw minus locked, and id. mergeReserveQty joins on id and recomputes the
            			// avb columns, so both must be present.
            			selCols.append(",baseqty,qty,qty2nd");
            			selCols.append(",lockbaseqty,lockqty,lockqty2nd");
            			selCols.append(",(baseqty-lockbaseqty) as avbbaseqty");
            			selCols.append(",(qty-lockqty) as avbqty");
            			selCols.append(",(qty2nd-lockqty2nd) as avbqty2nd");
            			selCols.append(",id");

            			DataSet totalResDs = QueryServiceHelper.queryDataSet(algoKey, "msmod_reserveaggre", selCols.toString(), qFilters.toArray(new QFilter[qFilters.size()]), null);
                        // 对于区分核算维度的物料，合计预留记录库存数已更新，需要减去未更新部分的热反冲料
                        totalResDs = mergeReserveQty(totalResDs);
            			qtyMap = getTotalSumQtyMap(totalResDs, selColList, updateQtyFieldsMap);

            		}
                    else {
                        // Balance path: available equals balance minus locked quantity,
                        // reservations and, if enabled, backflush quantities, summed over every
                        // matching balance row.
                        DataSet avbbaseqtyDs = getInvAvbDataSet(qFilters);
                        qtyMap = getSumQtyMap(avbbaseqtyDs, updateQtyFieldsMap);
                    }


                    avbQtyMap.put(index, qtyMap);
                    logger.info("InvAvbQtyQueryHelper-------------index:" + index + ";qtyMap:" + qtyMap);
                }

                return avbQtyMap;
            } else {
                return avbQtyMap;
            }
        } else {
            return avbQtyMap;
        }
    }

    /**
     * Groups by the dimension columns and sums the quantity columns. It then adds each group's
     * value for every source column into its target key. Example: two groups with avbqty 5 and 3
     * and the mapping avbqty to target t give t = 8. Source names are read as given, with no
     * renaming.
     */
    private static Map<String, BigDecimal> getTotalSumQtyMap(DataSet totalResDs, List<String> selColList, Map<String, String> updateQtyFieldsMap) {
        Map<String, BigDecimal> qtyMap = new HashMap(8);
        // Several group rows add up into the same keys.
        DataSet groupByDS = totalResDs.groupBy(selColList.toArray(new String[0]))
        		.sum("qty").sum("baseqty").sum("qty2nd")
        		.sum("avbqty").sum("avbbaseqty").sum("avbqty2nd")
        		.finish();

        for (Row row : groupByDS) {
            for (Entry<String, String> entry : updateQtyFieldsMap.entrySet()) {
                String field = entry.getKey();
                String qtyField = entry.getValue();
                qtyMap.merge(qtyField, row.getBigDecimal(field), BigDecimal::add);
            }
        }

        return qtyMap;
    }


    /**
     * The order matters: backflush amounts are added to lockqty before getAvbbaseqty adds
     * reservations to the locks and subtracts the total from the raw quantities.
     */
    public static DataSet getInvAvbDataSet(List<QFilter> qFilters) {
        DataSet ds = getInvaccDataSet(qFilters);
        ds = mergeReserveQty(ds);
        return getAvbbaseqty(ds);
    }

    /**
     * Selects every field declared in the im_inv_realbalance metadata plus the material name and
     * id, so later steps can join on id and rebuild columns by name. keycol is dropped from the
     * list.
     */
    private static DataSet getInvaccDataSet(List<QFilter> qFilters) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType("im_inv_realbalance");
        List<String> selectorSet = new ArrayList(dt.getAllFields().keySet());
        //兼容物料名称的查询
        selectorSet.add("material.name");
        selectorSet.add("id");
        selectorSet.remove("keycol");
        return QueryServiceHelper.queryDataSet(algoKey, "im_inv_realbalance", String.join(",", selectorSet), qFilters.toArray(new QFilter[qFilters.size()]), "");
    }


    /**
     * All groups are added into one map, so grouping by org and material affects only intermediate
     * rows, not the totals. With no matching rows the map stays empty, and setAvbQtyWithAvbQtyMap
     * then clears the fields instead of writing zero.
     */
    private static Map<String, BigDecimal> getSumQtyMap(DataSet dataSet, Map<String, String> updateQtyFieldsMap) {
        Map<String, BigDecimal> qtyMap = new HashMap(8);
        DataSet groupByDS = dataSet.groupBy(new String[]{"org", "material"}).sum("qty").sum("baseqty").sum("qty2nd").sum("avbbqty").sum("avbbaseqty").sum("avbbtndqty").finish();

        for (Row row : groupByDS) {
            for (Entry<String, String> entry : updateQtyFieldsMap.entrySet()) {
                String field = entry.getKey();
                // A name present in avbQtyInvaccFieldsMap is read from its renamed column; any
                // other name, such as avbbaseqty or qty, is read directly.
                String rowKey = avbQtyInvaccFieldsMap.get(field) == null ? field : avbQtyInvaccFieldsMap.get(field);
                String qtyField = entry.getValue();
                qtyMap.merge(qtyField, row.getBigDecimal(rowKey), BigDecimal::add);
            }
        }

        return qtyMap;
    }


    /**
     * Queries and writes in one step; see getAvbQtyMap and setAvbQtyWithAvbQtyMap.
     */
    public static void setAvbQty(Map<Integer, List<QFilter>> filterMap, Map<String, String> updateQtyFieldsMap, Object filterFields, IFormView view) {
        Map<Integer, Map<String, BigDecimal>> avbQtyMap = getAvbQtyMap(filterMap, updateQtyFieldsMap, filterFields);
        setAvbQtyWithAvbQtyMap(updateQtyFieldsMap, avbQtyMap, view);
    }

    /**
     * Each outer key is used as the entry row index for model.setValue. A row whose map is null or
     * empty has every target field in updateQtyFieldsMap set to null, so no stale values remain.
     */
    public static void setAvbQtyWithAvbQtyMap(Map<String, String> updateQtyFieldsMap, Map<Integer, Map<String, BigDecimal>> avbQtyMap, IFormView view) {
        IDataModel model = view.getModel();

        for (Entry<Integer, Map<String, BigDecimal>> entry : avbQtyMap.entrySet()) {
            int index = entry.getKey();
            Map<String, BigDecimal> qtyMap = entry.getValue();
            if (null != qtyMap && !qtyMap.isEmpty()) {
                for (Entry<String, BigDecimal> qtyEntry : qtyMap.entrySet()) {
                    model.setValue(qtyEntry.getKey(), qtyEntry.getValue(), index);
                }
            } else {
                for (String qtyField : updateQtyFieldsMap.values()) {
                    model.setValue(qtyField, null, index);
                }
            }
        }

    }

    public static DataSet getAvbbaseqty(DataSet ds) {
        // Reads every reservation whose supply form is im_inv_realbalance, with no narrowing by
        // the balance ids in ds. It then sums reservations per supply bill id, cast to Long so the
        // ids match the balance id in the join.
        DataSet reserveData = QueryServiceHelper.queryDataSet("ReserveHelper", "sbs_reservation", "supplybillid,reserveqty,reservebaseqty,reserveunit2ndqty", new QFilter[]{new QFilter("supplyformid", "=", "im_inv_realbalance")}, null);
        DataSet invaccSumReserve = reserveData.select("Cast(supplybillid as Long) supplybillid,reservebaseqty,reserveqty,reserveunit2ndqty").groupBy(new String[]{"supplybillid"}).sum("reservebaseqty").sum("reserveqty").sum("reserveunit2ndqty").finish();
        List<String> invaccFields = getDataSetCols(ds);
        List<String> reserveFields = getDataSetCols(invaccSumReserve);
        JoinHint hint = new JoinHint();
        // Null-as-zero fills the reserve sums for balance rows that have no reservation.
        hint.setNullAsZero(true);
        DataSet qty = ds.join(invaccSumReserve, JoinType.LEFT).on("id", "supplybillid").hint(hint).select(invaccFields.toArray(new String[0]), reserveFields.toArray(new String[0])).finish();
        // These expressions are added after the join and repeat the null-to-zero guard on the
        // selected reserve columns. The resulting dataset then has exactly one column per reserve
        // quantity.
        invaccFields.add("case when reserveqty is Null then 0 else reserveqty end as reserveqty");
        invaccFields.add("case when reservebaseqty is Null then 0 else reservebaseqty end as reservebaseqty");
        invaccFields.add("case when reserveunit2ndqty is Null then 0 else reserveunit2ndqty end as reserveunit2ndqty");
        DataSet avbbaseqty = qty.select(invaccFields.toArray(new String[0]));
        String[] fieldNames = avbbaseqty.getRowMeta().getFieldNames();

        // Rewrites each reserve column as lock plus reservation. Example: lockbaseqty 10 and
        // reservations 30 give reservebaseqty 40.
        for (int i = 0; i < fieldNames.length; ++i) {
            if (fieldNames[i].equals("reserveqty")) {
                fieldNames[i] = "lockqty + reserveqty AS reserveqty";
            }

            if (fieldNames[i].equals("reservebaseqty")) {
                fieldNames[i] = "lockbaseqty + reservebaseqty AS reservebaseqty";
            }

            if (fieldNames[i].equals("reserveunit2ndqty")) {
                fieldNames[i] = "lockqty2nd + reserveunit2ndqty AS reserveunit2ndqty";
            }
        }

        avbbaseqty = avbbaseqty.select(fieldNames);
        List<String> avbbaseqtyFields = getDataSetCols(avbbaseqty);
        // Continuing the example, baseqty 100 gives avbbaseqty 100 - 40 = 60. The other units
        // follow the same rule, under the names avbbqty and avbbtndqty.
        avbbaseqtyFields.add("(baseqty-reservebaseqty) as avbbaseqty");
        avbbaseqtyFields.add("(qty-reserveqty) as avbbqty");
        avbbaseqtyFields.add("(qty2nd-reserveunit2ndqty) as avbbtndqty");
        avbbaseqtyFields.add("reservebaseqty as reservoeqty");
        // Removes the existing plain avbbaseqty column, which only matches the bare name and not
        // the added expression. The recomputed avbbaseqty is then the only column of that name;
        // without it the select would carry two.
        avbbaseqtyFields.remove("avbbaseqty");
        return avbbaseqty.select(avbbaseqtyFields.toArray(new String[0]));
    }

    /**
     * Names are lowercased so the exact string comparisons elsewhere, such as removing avbbaseqty,
     * match whatever case the row metadata reports.
     */
    private static List<String> getDataSetCols(DataSet ds) {
        RowMeta rowMeta = ds.getRowMeta();
        Field[] fields = rowMeta.getFields();
        int count = fields.length;
        List<String> list = new ArrayList(count);

        for (int i = 0; i < count; ++i) {
            list.add(fields[i].getName().toLowerCase());
        }

        return list;
    }

    /**
     * 对于区分核算物料，合计记录为所有核算维度库存合计，移除热反冲料即可；
     */
    private static DataSet mergeReserveQty(DataSet invAccDataSet) {
        // 反冲料功能是否打开
        if (!getScmParam(CONFIG_CODE_HOT_REVERSE)) {
            // With the parameter off or absent, the dataset is returned untouched and lock
            // quantities stay as stored.
            return invAccDataSet;
        }
        // Reads every row of msmod_reserve_bal_sp with no filter and renames its quantities with
        // an sp prefix, so they do not collide with the inventory columns in the join.
        DataSet spDataSet = QueryServiceHelper.queryDataSet(
                InvAvbQtyQueryExtHelper.class.getName(),
                "msmod_reserve_bal_sp",
                "invid,baseqty as spbaseqty,qty as spqty ,qty2nd as spqty2nd",
                null, null);

        // With no backflush rows at all, the join and recomputation are skipped.
        if (!spDataSet.hasNext()) {
            return invAccDataSet;
        }

        // Sums per inventory id so each inventory row gets at most one match and the left join
        // does not duplicate it.
        spDataSet = spDataSet.groupBy(new String[]{"invid"}).sum("spbaseqty").sum("spqty").sum("spqty2nd").finish();
        String[] invaccFields = invAccDataSet.getRowMeta().getFieldNames();
        DataSet qty = invAccDataSet
                .join(spDataSet, JoinType.LEFT).on("id", "invid")
                .select(invaccFields, RESERVE_SP_FIELDS).finish();
        // The locks must be raised first, because calAvbQty computes availability from the updated
        // lock columns.
        DataSet lockQty = calReverseQty(qty);
        return calAvbQty(lockQty);
    }

    /**
     * Replaces each lock column with lock plus backflush quantity and keeps every other column as
     * it is. Example: lockqty 10 and spqty 4 give lockqty 14. The sp columns remain in the output.
     */
    private static DataSet calReverseQty(DataSet qty) {
        String[] spFieldNames = qty.getRowMeta().getFieldNames();

        for (int i = 0; i < spFieldNames.length; ++i) {
            if ("lockqty".equals(spFieldNames[i])) {
                spFieldNames[i] = "(lockqty + spqty) AS lockqty";
            }
            if ("lockbaseqty".equals(spFieldNames[i])) {
                spFieldNames[i] = "(spbaseqty + lockbaseqty) AS lockbaseqty";
            }

            if ("lockqty2nd".equals(spFieldNames[i])) {
                spFieldNames[i] = "(spqty2nd + lockqty2nd) AS lockqty2nd";
            }
        }
        return qty.select(spFieldNames);
    }

    /**
     * Only columns already named avbbaseqty, avbqty or avbqty2nd are replaced by raw minus lock. A
     * dataset without them passes through unchanged, and getAvbbaseqty later computes its own avb
     * columns from the locks.
     */
    private static DataSet calAvbQty(DataSet select) {
        String[] invFieldNames = select.getRowMeta().getFieldNames();
        for (int i = 0; i < invFieldNames.length; ++i) {
            if ("avbbaseqty".equals(invFieldNames[i])) {
                invFieldNames[i] = "(baseqty-lockbaseqty) as avbbaseqty";
            }
            if ("avbqty".equals(invFieldNames[i])) {
                invFieldNames[i] = "(qty-lockqty) as avbqty";
            }
            if ("avbqty2nd".equals(invFieldNames[i])) {
                invFieldNames[i] = "(qty2nd-lockqty2nd) as avbqty2nd";
            }
        }
        return select.select(invFieldNames);
    }

    /**
     * scmc参数控制
     *
     * @return true 启用反冲料逻辑/参数打开
     */
    private static boolean getScmParam(String key) {
        // Uses the first record found for the number. A missing record counts as disabled, and the
        // enable flag decides otherwise.
        QFilter qFilter = new QFilter("number", "=", key);
        DynamicObject scmParam = QueryServiceHelper.queryOne("sbs_scmcapplevelparam", "enable", qFilter.toArray());
        if (scmParam == null) {
            return false;
        }
        return scmParam.getBoolean("enable");
    }



    /**
     *
     * 批量计算可用库存
     *
     */
    public static Map<Integer, Map<String, BigDecimal>> batchGetAvbQty(IDataModel model,
                                                                       Map<String, String> updateQtyFieldsMap,
                                                                       List<Map<String, Object>> fieldList,
                                                                       int[] selectRows,
                                                                       String entryNoUpdateFieldkey) {
        // Unlike getAvbQtyMap, this runs one query for all selected rows and gives each row only
        // the dataset rows whose dimension values match its own. Every selected index starts with
        // zero for each target field, so unmatched rows return zeros, not an empty map.
        logger.info("updateQtyFields:" + updateQtyFieldsMap);
        Map<Integer, Map<String, BigDecimal>> avbQtyMap = new HashMap(16);
        Map<Integer, Map<String, Object>> billValsMap = new HashMap<>(selectRows.length);
        for (int i : selectRows) {
            Map<String, BigDecimal> qtyMap = new HashMap(16);
            updateQtyFieldsMap.values().forEach(qtyKey -> qtyMap.put(qtyKey, BigDecimal.ZERO));
            avbQtyMap.put(i, qtyMap);
        }
        Map<Integer, Set<String>> entryNoUpdateFieldValues = new HashMap<>(selectRows.length);
        Map<String, String> billAndInvNoUpdMap = new HashMap<>(16);
        Set<String> noUpdateFields = new HashSet<>(16);
        // Each row's entry value is parsed into the set of fields it excludes. The union of all
        // rows is kept so dimension filters can be dropped for any field that any row excludes.
        if (StringUtils.isNotEmpty(entryNoUpdateFieldkey)) {
            for (int i : selectRows) {
                String entryNoUpdateFieldValue = (String) model.getValue(entryNoUpdateFieldkey, i);
                List<String> noUpdateFieldsList = NoUpdateFieldsAnalysisExtHelper.getNoUpdateFieldsList(entryNoUpdateFieldValue);
                noUpdateFields.addAll(noUpdateFieldsList);
                entryNoUpdateFieldValues.put(i, new HashSet<>(noUpdateFieldsList));
            }
        }

        Map<String, Set<Object>> invFilterVals = new HashMap<>(16);

         Set<String> delInvFields = new HashSet<>(16);
        List<QFilter> invFilters = new ArrayList<>(16);
        for (Map<String, Object> fieldMap : fieldList) {
            // Each fieldList entry carries a qfilter flag, a bill path in currentmetadatakey and
            // the inventory field in metadatakey. Only flagged entries with a non-empty path
            // become filters.
            boolean isQFilter = (boolean) fieldMap.get("qfilter");
            if (isQFilter) {
                String currentKey = (String) fieldMap.get("currentmetadatakey");
                if (currentKey.isEmpty()) {
                    continue;
                }
                String[] keys =  currentKey.split("\\.");
                String invField = (String) fieldMap.get("metadatakey");
                // 单据表头赋值
                if (keys.length == 1) {
                    Object value = model.getValue(keys[0]);
                    invFilters.add(new QFilter(invField, "=", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
                    continue;
                }
                // The last path segment is the entry field read per selected row.
                String eKey = keys[keys.length - 1];
                for (int i : selectRows) {
                    Object value = model.getValue(eKey, i);
                    Object valueOfCurrKey = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                    // 核算维度字段有值，才参与过滤
                    if (null == valueOfCurrKey || valueOfCurrKey.equals(0L) || StringUtils.isEmpty(valueOfCurrKey.toString())){
                        delInvFields.add(invField);
                        continue;
                    }
                    // A field that any row excludes is recorded in billAndInvNoUpdMap and marked
                    // too. Its per-row constraint is then rebuilt in the matching loop for the
                    // rows that do not exclude it.
                    if (noUpdateFields.contains(eKey)) {
                        billAndInvNoUpdMap.put(eKey, invField);
                        delInvFields.add(invField);
                        continue;
                    }
                    Set<Object> vals = invFilterVals.get(invField);
                    Map<String, Object> billValMap = billValsMap.get(i);
                    if (null == vals) {
                        vals = new HashSet<>(16);
                        invFilterVals.put(invField, vals);
                    }
                    if (null == billValMap) {
                        billValMap = new HashMap<>(16);
                        billValsMap.put(i, billValMap);
                    }
                    // The value goes into the field's in-filter set and into this row's own values
                    // used by isMatch.
                    vals.add(valueOfCurrKey);
                    billValMap.put(invField, valueOfCurrKey);
                }
            }
        }

        Set<String> subFields = new HashSet<>(delInvFields.size());
        // Fields with collected values become in-filters unless they were also marked. A marked
        // field goes into subFields, where it only shapes the dimension check, while the dataset
        // query leaves it unfiltered.
        for (Map.Entry<String, Set<Object>> entry: invFilterVals.entrySet()) {
            String key = entry.getKey();
            if (entry.getValue().size() > 0) {
                if (delInvFields.contains(key)) {
                    subFields.add(key);
                    continue;
                }
                invFilters.add(new QFilter(key,"in",entry.getValue()));
            }
        }
       // Same reserve-setting lookup and conditions as in getAvbQtyMap, with the same failure on a
       // missing record.
       DynamicObject totalResCifDynamic = BusinessDataServiceHelper.loadSingle(1406552222187325440L, "msmod_total_reserveset");
        boolean isEnableTotalRes = totalResCifDynamic.getBoolean("isenable");
        DynamicObjectCollection cfgEntry = totalResCifDynamic.getDynamicObjectCollection("entryentity");
        boolean totalAggQty = Boolean.FALSE;

        for (DynamicObject dynamicObject : cfgEntry) {
            if ("showinvqty".equals(dynamicObject.getString("relateditem"))) {
                totalAggQty = dynamicObject.getBoolean("totalaggqty");
            }
        }

        String isInit = totalResCifDynamic.getString("isinit");
        logger.info("InvAvbQtyQueryHelper-------------qFilters:" + invFilters);
        // selFilters differ from invFilters only by an equals-null filter for each subField. These
        // go only to checkDimRange; the query itself uses invFilters.
        List<QFilter> selFilters = new ArrayList<>(invFilters);
        for (String noUpdateField : subFields) {
            selFilters.add(new QFilter(noUpdateField, "=", null));
        }
        List<String> selColList = (List<String>) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "checkDimRange", new Object[] {selFilters});
        DataSet totalResDs = null;
        boolean isQueryTotalAge = isEnableTotalRes && totalAggQty && selColList != null && selColList.size() != 0 && "1".equals(isInit);
        if ( isQueryTotalAge) {
            StringBuilder selCols = new StringBuilder();
            int i = 0;

            for (String selCol : selColList) {
                if (i++ > 0) {
                    selCols.append(',');
                }
                selCols.append(selCol);
            }

            selCols.append(",baseqty,qty,qty2nd");
            selCols.append(",lockbaseqty,lockqty,lockqty2nd");
            selCols.append(",(baseqty-lockbaseqty) as avbbaseqty");
            selCols.append(",(qty-lockqty) as avbqty");
            selCols.append(",(qty2nd-lockqty2nd) as avbqty2nd");
            selCols.append(",id");

            // Unlike getAvbQtyMap, the aggregate rows are not grouped here, because each row is
            // matched to selected rows one by one.
            totalResDs = QueryServiceHelper.queryDataSet(algoKey, "msmod_reserveaggre", selCols.toString(), invFilters.toArray(new QFilter[invFilters.size()]), null);
            // 对于区分核算维度的物料，合计预留记录库存数已更新，需要减去未更新部分的热反冲料
            totalResDs = mergeReserveQty(totalResDs);

        } else {
            totalResDs = getInvAvbDataSet(invFilters);
        }

        if (totalResDs != null) {
            // 循环取行数据，判断是否匹配——判断每行不需要更新的字段是否要从表体处单独获取
            for(Row row : totalResDs){

                for (int i : selectRows) {
                    // billVals is the same map on every pass, so the values put below are repeated
                    // with identical results across dataset rows.
                    Map<String, Object> billVals = billValsMap.computeIfAbsent(i, k -> new HashMap<>(16));
                    Set<String> entryNoupdateFields = entryNoUpdateFieldValues.get(i);
                    for (Map.Entry<String, String> billAndInvNoUpd: billAndInvNoUpdMap.entrySet()) {
                        String billKey = billAndInvNoUpd.getKey();
                        // A row that itself excludes the field stays unconstrained in that
                        // dimension. The null set case does not arise here, because the mapping is
                        // empty whenever no entry key was given.
                        if ( entryNoupdateFields.contains( billKey ) ) {
                            continue;
                        }
                        // 如果核算维度值，为动态对象或字符串
                        Object value = model.getValue(billKey, i);
                        // Only a DynamicObject or a non-empty string becomes a constraint; other
                        // types and empty strings leave the row unconstrained.
                        if (!(value instanceof DynamicObject ) && (!(value instanceof String ) || StringUtils.isEmpty((String)value))) {
                            continue;
                        }

                        billVals.put(billAndInvNoUpd.getValue(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    }
                    boolean isMatch = isMatch(billVals, row);
                    if (isMatch) {
                        Map<String, BigDecimal> qtyMap = avbQtyMap.get(i);
                        for (Map.Entry<String, String> updateQtyFieldsEntry : updateQtyFieldsMap.entrySet()) {
                            String field = updateQtyFieldsEntry.getKey();
                            // On the balance path avbqty and avbqty2nd are read from avbbqty and
                            // avbbtndqty. The aggregate path keeps its columns under the requested
                            // names.
                            String rowKey = !isQueryTotalAge && avbQtyInvaccFieldsMap.get(field) != null ? avbQtyInvaccFieldsMap.get(field) : field;
                            String qtyField = updateQtyFieldsEntry.getValue();
                            BigDecimal newQty = row.getBigDecimal(rowKey);
                            BigDecimal oldQty = qtyMap.getOrDefault(qtyField, BigDecimal.ZERO);
                            // Adds into the zero-initialised total, so a row matched by several
                            // dataset rows sums all of them.
                            qtyMap.put(qtyField, oldQty.add(newQty));
                        }
                    }
                }
            }
        }
        return avbQtyMap;
    }


    /**
     * True when every stored bill value equals the row's column of the same name, and a null bill
     * value matches only a null column. Example: {lot: 5} matches a row with lot 5 and not one
     * with lot 6. An empty map matches every row.
     */
    private static boolean isMatch(Map<String, Object> billVals, Row row) {
        boolean isMatch = true;
        for (Map.Entry<String, Object> billValEntry : billVals.entrySet()) {
            String key = billValEntry.getKey();
            Object billVal = billValEntry.getValue();
            Object invVal = row.get(key);
            if ( billVal == null) {
                if ( invVal == null ) {
                    continue;
                }
                isMatch= false;
                break;
            }
            if ( billVal.equals(invVal)) {
                continue;
            }
            // 表单字段与扣减库存数据不一致，跳出循环
            isMatch= false;
            break;
        }
        return  isMatch;
    }

}
