/*
 * Fills a bill's entry grid from the real-time inventory balance records picked in an inventory
 * query dialog once that dialog closes. closedCallBack accepts only its own action id and runs
 * dealInvData, which loads the picked balance records and computes their available quantities. For
 * the im, pm and sm apps, dealInvData lets an app service rework the records, then
 * initControlParam turns the dialog settings and the selected row into instance fields. Each
 * record then updates the selected row or the first row with no material, or else fills a new or
 * copied row, taking quantities out of the bill row's remaining demand held in billQtyMap. When
 * split rows keep the selected row's quantity total but not its amount total, the last new rows
 * take up the amount difference and their prices are recomputed. The row loop and the helpers read
 * fields set by initControlParam, so that call must run before them.
 */
package kd.bos.ext.scmc.operation;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MaterielProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.ext.scmc.SCMCLang;
import kd.bos.ext.scmc.operation.helper.BillUnitHelper;
import kd.bos.ext.scmc.operation.helper.NoUpdateFieldsAnalysisExtHelper;
import kd.bos.ext.scmc.operation.helper.PrecisionAccountHelper;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 插件“库存查询”返回值处理
 *
 */

public class InventoryQueryCallBack implements ICloseCallBack {

    //日志
    private static final Log log = LogFactory.getLog(InventoryQueryCallBack.class);
    //返回数据键值
    private static final String KEY_METADATAKEY = "metadatakey";
    /**
     * Each field map from fielddata pairs a balance-record property, named under metadatakey, with
     * a bill entry field named under this key; the bill key may be a dotted path, which getPureKey
     * reduces to its last segment.
     */
    private static final String KEY_CURRENTMETADATAKEY = "currentmetadatakey";
    /**
     * A true update flag puts the field in updateFields, so it is written both into a matched row
     * and into new rows.
     */
    private static final String KEY_UPDATE = "update";
    /**
     * A true match flag puts the field in matchFields for isMatch comparison; match fields are
     * also written into new rows through returnFields.
     */
    private static final String KEY_MATCH = "match";
    /**
     * Optional second bill field that receives the same value as the main bill field whenever one
     * is written.
     */
    private static final String KEY_RETURNCL = "returncol";
    // 标识ID
    private static final String MATERIALINVACC_CALLBACK = "materialinvaccCallBack";
    /**
     * Page-cache key set to "1" while a new row is being filled; it is removed after each row and
     * again in closedCallBack's finally block.
     */
    private static final String INVENTORY_QUERY = "inventory_query";

    /**
     * Keys of each expandUpdateFields entry: the bill field, the type (acc or fix), and for acc
     * the balance property to read, for fix the literal value to write.
     */
    private static final String EXPANDUPDATE_KEY = "key";
    private static final String EXPANDUPDATE_TYPE = "type";
    private static final String EXPANDUPDATE_FORMULA = "formula";
    private static final String EXPANDUPDATE_ACC = "acc";
    private static final String EXPANDUPDATE_FIX = "fix";

    /**
     * Entity names used to tell a plain material reference apart from material strategy records;
     * for the inventory-info strategy the org comes from the balance record instead of the bill's
     * main org.
     */
    private static final String BD_MATERIAL = "bd_material";
    private static final String BD_MATERIALINVENTORYINFO = "bd_materialinventoryinfo";

    /**
     * AVBFIELDS and QTYFIELDS split the quantity keys so that each row collects available and
     * on-hand values in separate maps before setBillQtyByDirFromQty writes them.
     */
    private static final List<String> AVBFIELDS = Arrays.asList("avbbaseqty", "avbqty", "avbqty2nd");
    private static final List<String> QTYFIELDS = Arrays.asList("baseqty", "qty", "qty2nd");
    //库存账提供的数量相关字段
    private static final List<String> ALLQTYFIELDS = Arrays.asList("baseqty", "qty", "qty2nd",
                                                                    "avbbaseqty", "avbqty", "avbqty2nd",
                                                                    "lockbaseqty", "lockqty", "lockqty2nd");
    /**
     * Quantities in the business unit; these are the ones converted by a unit rate when unit
     * conversion is on, while base and secondary quantities are copied as they are.
     */
    private static final List<String> UNITQTYFIELDS = Arrays.asList("qty", "avbqty");
    /**
     * Base-unit quantity keys; the bill field mapped to one of them becomes billBaseQtyCol, the
     * demand that the reqqty rule compares with stock.
     */
    private static final List<String> BASEQTYFIELDS = Arrays.asList("baseqty", "avbbaseqty");

    /**
     * Balance keys whose bill fields setModelValue writes in init mode, so writing them raises no
     * change events; quantities get their event later through setBillQty.
     */
    private static final Set<String> NOTUPDATEFIELDS = new HashSet<>(Arrays.asList("baseunit", "unit", "unit2nd",
            "lotnum", "producedate", "expirydate",
            "baseqty", "qty", "qty2nd", "avbbaseqty", "avbqty", "avbqty2nd", "lockbaseqty", "lockqty", "lockqty2nd"));

    //复制新增行时从选中行带过来的来源关联字段
    private static final String[] SCMC_SOURCE_COLS = { "srcbillentity", "srcbillid", "srcbillnumber", "srcbillentryid",
            "srcbillentryseq", "mainbillid", "mainbillentryid", "mainbillentity", "mainbillentryseq", "mainbillnumber",
            "srcsysbillentryid",
            "srcsystem", "srcsysbillid", "conbillentity", "conbillid", "conbillnumber",
            "conbillentryid", "conbillrownum", "kitproducttype", "kitproduct", "pricemodel", "kittransfermodel",
            "pid" };

    /**
     * Property names used to compare a balance record's material with the bill's material by
     * master id rather than by record id.
     */
    public static final String MASTERID = "masterid";
    public static final String MATERIAL = "material";

    //app id
    private String appid;

    //操作编码
    private String operatekey;

    //单据类型
    private String billtype;
    //当前行
    private int row = -1;

    //分录标识
    private String entrykey;
    /**
     * Name of the link entry whose parent is the target entry, or an empty string when the entry
     * has none; used to copy source links onto inserted rows.
     */
    private String entrykey_lk;
    /**
     * Fields written into a matched row, ordered by initControlParam so material and unit come
     * first.
     */
    private List<Map<String, Object>> updateFields = new ArrayList<>();
    /**
     * Fields compared by isMatch between a balance record and the selected row.
     */
    private List<Map<String, Object>> matchFields = new ArrayList<>();
    /**
     * Union of update and match fields, written into every new row in the same order as
     * updateFields.
     */
    private List<Map<String, Object>> returnFields = new ArrayList<>();
    /**
     * Bill fields that the lot master file service fills; their values are excluded from what
     * setNotAccFields copies from the selected row.
     */
    private Map<String, String> lotMainFileReturnParamMaps = Collections.emptyMap();

    /**
     * Extra field rules from the dialog, applied after the mapped fields of every filled row.
     */
    private List<Map<String, String>> expandUpdateFields = new ArrayList<>();

    /**
     * Quantity rule: "proqty" always takes the balance quantity, "reqqty" also turns on the check
     * whether demand exceeds matched stock, and any other value takes the smaller of demand and
     * stock.
     */
    private String qtyRule;
    /**
     * When false, balance records that match no row are dropped instead of being written into new
     * rows.
     */
    private boolean newDeal;
    /**
     * When true, new rows start as copies of the selected row instead of blank rows.
     */
    private boolean isDraw;
    private Boolean isContainLinetype;
    private Boolean isContainProductType;
    /**
     * Primary key of the line type with number "010", written by setLineType.
     */
    private Object defLinetypePK;
    /**
     * Result of the lot master file service; when false, no lot master ids are looked up or set.
     */
    private Boolean isUseLotMF;
    /**
     * Bill field that receives the lot master id; reduced to a plain key once the master file map
     * has been built.
     */
    private String lotidCol;
    /**
     * Master file type of the first lot config found, used to filter lot records by type.
     */
    private Long lottypeid;
    //key - 库存账id，value - 批号主档id
    private Map<Long, Long> lotMainFileMap;

    //选中行有数量但无辅助数量时，回填后将辅助数量置为0
    private boolean updateQty2ndZero = false;

    /**
     * Whether business-unit quantities are converted into the selected row's unit; cleared when no
     * row, material or unit is available.
     */
    private boolean unittran = false;
    /**
     * Bill field mapped to the balance material; null means the bill has no material match field,
     * which stops matching to the selected row and to empty rows.
     */
    private String materialCol;
    private String unitCol;
    private String baseUnitCol;
    /**
     * Material and unit of the selected row, read before any filling starts and used as the
     * conversion target and for the same-material check.
     */
    private DynamicObject materialValue;
    private DynamicObject unitValue;
    //单位换算率缓存
    private Map<String, String> unitCacheMap = new HashMap<>();
    //是否在选中行之后插入新增行
    private boolean middleinsert;
    /**
     * Link rows of the selected row, read before any insert so that the selected row's index still
     * points at it.
     */
    private DynamicObjectCollection chooseEntryLks;

    //新增行时是否触发业务事件
    private boolean fireEventAfterAddRow = false;
    //指定不更新的字段
    private List<String> entryNoUpdateFieldValueList = new ArrayList<String>();

    //单据行待分配的数量
    private Map<String, BigDecimal> billQtyMap = new HashMap<>();
    /**
     * Balance id mapped to whether the record matches the selected row and that row has a non-zero
     * quantity; new rows take their quantities from remaining demand only when this is true.
     */
    private Map<Long, Boolean> matchMap = new HashMap<>();
    //单据数量大于匹配的库存数量合计
    private boolean billQtyGTInvQty = false;
    /**
     * Bill fields for base and business-unit quantity, taken from the update fields mapped to
     * BASEQTYFIELDS and UNITQTYFIELDS.
     */
    private String billBaseQtyCol;
    private String billQtyCol;
    /**
     * Apps whose InvqueryService is called to rework the returned data and to hook row creation
     * and row filling.
     */
    private static final Set<String> enableApps = new HashSet<String>(Arrays.asList("im", "pm", "sm"));

    /**
     * Strategy record id keyed by "orgId$materialId", built once per callback so that each row
     * does not need a query of its own.
     */
    Map<String, Long> materialStrategyIdMap;

    //物料信息id -> 单位
    Map<Long, DynamicObject> matInfoUnitMap = new HashMap<>(16);
    /**
     * Set from parameter INV0009; when on, each balance record's quantity, unit and available
     * quantity are replaced with their base-unit values before matching.
     */
    private boolean isBaseUtilUpdInv = false;
    /**
     * Amount fields snapshotted from the selected row and rebalanced after a split; filled by
     * initAmountFields.
     */
    private List<String> amountFields = new ArrayList<>(8);

    //记录金额计算
    private static final String ISTAX = "istax";
    private static final String PRICE = "price";
    private static final String PRICEANDTAX = "priceandtax";
    private static final String DISCOUNTTYPE = "discounttype";
    private static final String DISCOUNTRATE = "discountrate";
    private static final String AMOUNT = "amount";
    private static final String DISCOUNTAMOUNT = "discountamount";
    public static final String AMOUNTANDTAX = "amountandtax";
    private static final String CURAMOUNT = "curamount";
    private static final String CURAMOUNTANDTAX = "curamountandtax";
    private static final String TAXRATE = "taxrate";
    private static final String TAXAMOUNT = "taxamount";
    private static final String CURTAXAMOUNT = "curtaxamount";
    /**
     * Constants for the discount and price formulas, where a rate of 10 means ten percent.
     */
    private static final BigDecimal ONE = new BigDecimal("1.0");
    private static final BigDecimal ONEHUNDRED = new BigDecimal("100.0");

    //按金额和含税金额分别重算单价的单据
    private static Set<String> measureAdjustSet = new HashSet<>(Arrays.asList("im_purinbill","im_ospurinbill","im_saloutbill","im_purreceivebill"));

    /**
     * Ignores returns from any other action and empty returns; otherwise marks the page as
     * filling, runs dealInvData, and in every case clears the flags, resumes grid refresh and
     * records a metric.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnObj = e.getReturnData();
        // Only a dialog opened with the action id MATERIALINVACC_CALLBACK leads to any filling.
        if (returnObj == null || !MATERIALINVACC_CALLBACK.equals(actionId)) {
            return;
        }

        IFormView view = e.getView();
        JSONObject returnData = (JSONObject) returnObj;

        // The flag marks that an inventory query fill is in progress. It is removed in finally
        // even when the fill throws, as are the new-row flag and the paused cell refresh.
        view.getPageCache().put("isinvquerycallback", "true");
        // Timing covers only dealInvData and the cleanup, for the metric below.
        long startTime = System.currentTimeMillis();
        // Read here as well so that the metric can report the record count even when dealInvData
        // throws.
        Long[] invAccIdArr = (Long[]) returnData.get("data");
        try {
            dealInvData(view, returnData);
        } finally {
            view.getPageCache().remove("isinvquerycallback");
            view.getPageCache().remove(INVENTORY_QUERY);
            // entrykey stays null when initControlParam never ran, so there is then no grid to
            // resume.
            if (entrykey != null) {
                ((EntryGrid) view.getControl(entrykey)).setStopUpdateCell(false);
            }
            long elapsed = System.currentTimeMillis() - startTime;
            // Only fills slower than five seconds are recorded; for example, 5200 ms is sent and
            // 4800 ms is skipped.
            boolean needRecord = elapsed > 5000;
            Map<String, String> metricsLabels = new HashMap<>();
            metricsLabels.put("service", "InventoryQueryCallBack");
            metricsLabels.put("method", "dealInvData");
            metricsLabels.put("billtype", String.valueOf(view.getModel().getDataEntityType().getName()));
            // The count is the number of picked ids, or "0" when the return held none.
            metricsLabels.put("dataCount", invAccIdArr != null ? String.valueOf(invAccIdArr.length) : "0");
            metricsLabels.put("cost", String.valueOf(elapsed));
            recordDealInvDataMetrics(needRecord, metricsLabels);
        }
    }

    /**
     * Sends one metric point under "im_invquery" with the given labels when needRecord is true.
     */
    public void recordDealInvDataMetrics(boolean needRecord, Map<String, String> metricsLabels) {
        if (!needRecord) {
            return;
        }
        // A failed metric call is only logged, so it cannot replace an exception already thrown by
        // the fill in closedCallBack.
        try {
            BizMetricsServiceHelper.bizMetrics("im_invquery", new Date(), metricsLabels, 1.0);
        } catch (Exception ex) {
            log.error("BizMetrics record error for InventoryQueryCallBack", ex);
        }
    }

    /**
     * Loads and adjusts the balance records, sets up the state, routes each record to a matched,
     * empty, inserted, appended or copied row, writes any remaining demand back to the selected
     * row, refreshes the grid, and rebalances amounts after a split.
     */
    @SuppressWarnings("unchecked")
    private void dealInvData(IFormView view, JSONObject returnData){
        IDataModel model = view.getModel();

        // 获取数据实体
        model.getDataEntity(true);

        // 获取参数设置,之后处理
        Map<String, Object> mapParam = (Map<String, Object>) returnData.get("mapparam");

        // 获取返回值
        Long[] invAccIdArr = (Long[]) returnData.get("data");
        // Full balance records are loaded because matching and filling read many properties,
        // including material, org, units and lot number.
        MainEntityType realBalType = MetadataServiceHelper.getDataEntityType("im_inv_realbalance");
        // 加载实时库存账详细信息
        DynamicObject[] invaccs = BusinessDataServiceHelper.load(invAccIdArr, realBalType);
        //根据配置回填数量
        isBaseUtilUpdInv = isEnableScmParam("INV0009");
        //计算可用数量
        calcAvbQty(invaccs);
        //前端扩展处理
        //使用插件本身应用id
        appid = view.getModel().getDataEntityType().getAppId();
        // For im, pm and sm the app service receives the view and the loaded records and returns
        // the array used from here on; the row loop below still walks the original id array.
        if (enableApps.contains(appid)) {
            returnData.put("data", invaccs);
            returnData = (JSONObject) DispatchServiceHelper.invokeBizService("scmc", appid, "InvqueryService",
                    "dealReturnData", new Object[] {view, returnData});
            invaccs = (DynamicObject[]) returnData.get("data");
        }

        // Runs after the available quantities and the app service, so that the demand sums and the
        // base-unit swap in initControlParam see the adjusted records.
        initControlParam(view, model, mapParam, invaccs);

        //从界面获取数据，比较库存账，判断填充到新行，还是替换选中行
        EntryGrid entryGrid = (EntryGrid) view.getControl(entrykey);
        // Cell refresh stays paused for the whole fill; it resumes below before updateView, and
        // closedCallBack's finally block resumes it if the fill throws.
        entryGrid.setStopUpdateCell(true);
        boolean hasMatched = false;
        // Offset of the next insert after the selected row; with the selected row at 3, inserts
        // land at 4, 5 and 6, keeping the picked order.
        int middleInsertSkew = 1;
        // 将invaccs转化为map，方便根据id取出库存账
        Map<Long, DynamicObject> invaccMap = new HashMap<>(invaccs.length);
        // Maps each record by id so the loop below can follow the order of invAccIdArr, whatever
        // order the load returned.
        for (DynamicObject invacc : invaccs) {
            invaccMap.put(invacc.getLong("id"), invacc);
        }

        //获取组织+物料对应的物料策略id
        materialStrategyIdMap = getMaterialStrategyIdMap(invaccs, model);

        // Indexes of new rows that got a non-zero base quantity; only these take part in the
        // amount rebalance.
        List<Integer> newEntryRowIndex = new ArrayList<>();
        // Snapshot of the selected row's amounts and quantity before any change, for checkAmount
        // and reCalLastRowAmount.
        Map<String, BigDecimal> oldRowInfoMap = new HashMap<>();
        // Without a selected row there is nothing to split from, so no snapshot is taken and no
        // rebalance happens.
        if (row > -1) {
            initAmountFields();
            // Fields the entry lacks are skipped, so checkSumValue later treats them as balanced.
            DynamicObject selectedEntryInfo = model.getEntryRowEntity(entrykey,row);
            List<String> needFields = new ArrayList<>(this.amountFields);
            needFields.add("qty");
            for (String needField : needFields) {
                if (!selectedEntryInfo.containsProperty(needField)) {
                    continue;
                }
                BigDecimal value = selectedEntryInfo.getBigDecimal(needField);
                // A null amount counts as zero so that the sums compare as numbers.
                if (value == null) {
                    value = BigDecimal.ZERO;
                }
                oldRowInfoMap.put(needField, value);
            }
        }

        // Records are handled in the order they were picked; the first match claims the selected
        // row and the rest go to new rows.
        for (Long invaccId : invAccIdArr) {
            // 获取该数据对应的库存账数据
            DynamicObject invacc = invaccMap.get(invaccId);
            boolean isMatch = false;
            int setRow = -1;

            //选中行物料为空时直接视为匹配，否则按匹配字段比对
            if (row > -1 && !hasMatched) {
                // When the selected row has no material, the first record takes it over without
                // comparing fields; hasMatched then stops any further comparison.
                if (materialCol == null || materialValue != null) {
                    isMatch = isMatch(model, invacc);
                } else {
                    isMatch = true;
                }
                hasMatched = isMatch;
            }

            //匹配行
            if (isMatch) {
                // A record matching the selected row updates that row in place.
                setRow = row;

            // 单据无物料字段
            } else if (materialCol == null) {
                // A bill without a material match field never looks for empty rows.
                isMatch = false;
            } else if (row == -1) {
                // 查找物料为空的行
                int nullRow = getNullRow(model, materialCol);
                // With nothing selected, each record fills the first row with no material; once
                // filled, that row has a material, so the next record finds the next empty one.
                if (nullRow == -1) {
                    isMatch = false;
                } else {
                    //将对应空行标记为匹配上
                    isMatch = true;
                    setRow = nullRow;
                }
            }
            // When demand exceeds matched stock, every record goes to new rows and the selected
            // row is left with the remaining demand after the loop.
            if (billQtyGTInvQty) {
                isMatch = false;
            }
            // Matched rows use updateFields only, while new rows below use returnFields.
            if (isMatch) {
                // 填充当前行,更新数量
                handleReturnDataInMatchedRow(view, model, updateFields, setRow, invacc);
            } else if (newDeal) {

                //标记当前处于库存查询回填新增行
                IPageCache pageCache = view.getService(IPageCache.class);
                // Other handlers can read this flag to tell that the row being created comes from
                // this fill.
                pageCache.put(INVENTORY_QUERY, "1");

                // 填充新增行
                if (!isDraw) {
                    //新增行时不触发事件
                    if (!fireEventAfterAddRow) {
                        // Rows are always created in init mode, since isFireEventAfterAddRow
                        // returns false.
                        model.beginInit();
                    }
                    //在选中行之后依次插入，否则在末尾新增行
                    if (middleinsert) {
                        // Insert at the selected row plus the offset, then move the offset on so
                        // the next record lands just after this one.
                        setRow = model.insertEntryRow(entrykey, row + middleInsertSkew);
                        middleInsertSkew++;
                    } else {
                        // 创建新行
                        setRow = model.createNewEntryRow(entrykey);
                    }
                    // Makes the new row current before filling, so handlers that act on the
                    // current row see the new one.
                    model.setEntryCurrentRowIndex(entrykey, setRow);
                    if (!fireEventAfterAddRow) {
                        model.endInit();
                    }

                    // Passes the selected row so that fields can be copied from it when the
                    // material is the same.
                    handleReturnDataInNewRow(view, model, returnFields, row, setRow, invacc);

                    if (newDeal && row > -1) {
                        // Only a new row that ends up with a non-zero base quantity counts as a
                        // split part for the amount check.
                        BigDecimal baseQty = (BigDecimal) model.getValue(billBaseQtyCol, setRow);
                        if (baseQty != null && baseQty.compareTo(BigDecimal.ZERO) != 0) {
                            newEntryRowIndex.add(setRow);
                        }
                    }
                } else {
                    //复制选中行时不触发事件
                    if (!fireEventAfterAddRow) {
                        model.beginInit();
                    }
                    if (middleinsert) {
                        //插入到选中行之后，并复制选中行的关联关系
                        setRow = model.insertEntryRow(entrykey, row + middleInsertSkew);
                        middleInsertSkew++;
                        // An inserted row starts blank, so the selected row's source links are
                        // copied onto it; an appended copy made by copyEntryRow is not given these
                        // links here.
                        copyEntryRelation(model, setRow, chooseEntryLks);
                    } else {
                        // copy
                        model.copyEntryRow(entrykey, new int[]{row}, true);
                        setRow = model.getEntryRowCount(entrykey) - 1;
                    }
                    model.setEntryCurrentRowIndex(entrykey, setRow);
                    if (!fireEventAfterAddRow) {
                        model.endInit();
                    }
                    handleReturnDataInNewRow(view, model, returnFields, row, setRow, invacc);
                    //复制选中行的来源关联字段
                    copySouceFiledsInfo(view, model, row, setRow);
                    if (newDeal && row > -1) {
                        BigDecimal baseQty = (BigDecimal) model.getValue(billBaseQtyCol, setRow);
                        if (baseQty != null && baseQty.compareTo(BigDecimal.ZERO) != 0) {
                            newEntryRowIndex.add(setRow);
                        }
                    }
                }
                // Cleared after each row so the flag covers only the creation and filling of a new
                // row.
                pageCache.remove(INVENTORY_QUERY);
            }
        }
        // Example: demand 100 base units and matched stock 80; the new rows draw 80, and the
        // selected row keeps the remaining 20.
        if (billQtyGTInvQty && StringUtils.isNotBlank(billBaseQtyCol)) {
            BigDecimal remainBaseQty = billQtyMap.get(billBaseQtyCol);
            // billQtyMap holds what the loop has not yet handed out for the base quantity field.
            model.setValue(billBaseQtyCol, remainBaseQty, row);

            if (StringUtils.isNotBlank(baseUnitCol) && materialValue != null
                    && StringUtils.isNotBlank(billQtyCol)) {
                DynamicObject baseUnit = (DynamicObject) model.getValue(baseUnitCol, row);

                // The material's masterid may itself be an object, in which case its own masterid
                // is the id passed to the unit conversion.
                Object materialMasterId = materialValue.get("masterid");
                if (materialMasterId instanceof DynamicObject) {
                    materialMasterId = ((DynamicObject) materialMasterId).get("masterid");
                }
                // When the base unit and the row unit are the same record, the business quantity
                // equals the base quantity.
                if (baseUnit.getPkValue().equals(unitValue.getPkValue())) {
                    model.setValue(billQtyCol, remainBaseQty, row);

                } else {
                    // Example: 20 base units left and a rate of 0.5 from base unit to row unit
                    // give 10, rounded to the row unit's precision.
                    BigDecimal unitRate = BillUnitHelper.getUnitRateConv((Long) materialMasterId, (Long) baseUnit.getPkValue(),
                            (Long) unitValue.getPkValue(), unitCacheMap);
                    BigDecimal remainQty = PrecisionAccountHelper.dealWithprecision(unitValue, remainBaseQty.multiply(unitRate));
                    model.setValue(billQtyCol, remainQty, row);
                }
            }
        }

        // Resumes cell refresh before the grid is redrawn, so the redraw shows every cell written
        // during the loop.
        entryGrid.setStopUpdateCell(false);
        //执行更新
        view.updateView(entrykey);

        //拆分出新行后，数量合计一致而金额合计不一致时，重算新行金额和单价
        if (row > -1 && !newEntryRowIndex.isEmpty()) {
            // A rebalance is needed only when the quantity total still equals the original and an
            // amount total does not.
            boolean isCalcAmount = checkAmount(model,oldRowInfoMap,newEntryRowIndex,row);
            if (isCalcAmount) {
                // Recalculation runs in init mode so that setting amounts and prices does not
                // start further recalculation through change events.
                model.beginInit();
                String billTypeName =  model.getDataEntityType().getName();
                // Bills in measureAdjustSet get their discount rate, tax-inclusive price and price
                // recomputed; other bills only get the price from amount divided by quantity.
                if (measureAdjustSet.contains(billTypeName)) {
                    reCalLastRowAmount(model,row,newEntryRowIndex,oldRowInfoMap,false);
                }else {
                    reCalLastRowAmount(model,row,newEntryRowIndex,oldRowInfoMap,true);
                }
                model.endInit();
                //执行更新
                view.updateView(entrykey);
            }
        }
    }

    /**
     * Appends the seven amount field names; called once per callback, only when a row is selected.
     */
    private void initAmountFields() {
        amountFields.add(DISCOUNTAMOUNT);
        amountFields.add(AMOUNTANDTAX);
        amountFields.add(CURAMOUNTANDTAX);
        amountFields.add(TAXAMOUNT);
        amountFields.add(CURTAXAMOUNT);
        amountFields.add(AMOUNT);
        amountFields.add(CURAMOUNT);

    }


    /**
     * Checks quantity first; for the bills in measureAdjustSet an imbalance in amount,
     * tax-inclusive amount or discount amount triggers the rebalance, for other bills only amount
     * does.
     */
    private boolean checkAmount(IDataModel model, Map<String, BigDecimal> oldRowInfoMap, List<Integer> newEntryRowIndex, int srcRow) {
        boolean isSameQty = checkSumValue(model, oldRowInfoMap, newEntryRowIndex, srcRow, "qty");
        if (isSameQty) {
            String billTypeName = model.getDataEntityType().getName();
            if (measureAdjustSet.contains(billTypeName)) {
                if (!checkSumValue(model, oldRowInfoMap, newEntryRowIndex, srcRow, "amount")
                        || !checkSumValue(model, oldRowInfoMap, newEntryRowIndex, srcRow, "amountandtax")
                        || !checkSumValue(model, oldRowInfoMap, newEntryRowIndex, srcRow, "discountamount")) {
                    return true;
                }
            } else {
                if (!checkSumValue(model, oldRowInfoMap, newEntryRowIndex, srcRow, "amount")) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Adds the field's value on the selected row to its value on each new row and compares the sum
     * with the snapshot; a field with no snapshot counts as balanced.
     */
    private boolean checkSumValue(IDataModel model, Map<String, BigDecimal> oldRowInfoMap, List<Integer> newEntryRowIndex, int srcRow, String fieldStr) {
        DynamicObjectCollection entryData = (DynamicObjectCollection) model.getValue(entrykey);
        if (oldRowInfoMap.containsKey(fieldStr)) {
            BigDecimal srcValue = oldRowInfoMap.get(fieldStr);
            BigDecimal sumValue = entryData.get(srcRow).getBigDecimal(fieldStr);
            for (int i = 0; i < newEntryRowIndex.size(); i++) {
                sumValue = sumValue.add(entryData.get(newEntryRowIndex.get(i)).getBigDecimal(fieldStr));
            }
            if (srcValue.compareTo(sumValue) == 0) {
                return true;
            }else {
                return false;
            }
        }
        return true;
    }

    /**
     * 重新计算可纠正的字段数值
     * @param model
     * @param srcRowIndex
     * @param newRowIndex
     * @param oldRowInfoMap
     * @param isOnlyAmount
     */
    private void reCalLastRowAmount(IDataModel model, Integer srcRowIndex, List<Integer> newRowIndex, Map<String, BigDecimal> oldRowInfoMap, boolean isOnlyAmount){
        // Hands each amount field's difference to the last new row; a negative result sets that
        // row to zero and hands the rest on to the row before it.
        Set<Integer> dealRowIndexSet = new HashSet<>();
        for (String amountField: amountFields) {
            if (oldRowInfoMap.containsKey(amountField)) {
                BigDecimal srcAmountValue = oldRowInfoMap.get(amountField);
                BigDecimal newValue = (BigDecimal) model.getValue(amountField, srcRowIndex);
                // Only amounts that were non-zero before and are still non-zero on the selected
                // row are rebalanced.
                if (srcAmountValue!= null && BigDecimal.ZERO.compareTo(srcAmountValue) != 0 && newValue != null && BigDecimal.ZERO.compareTo(newValue) != 0) {
                    // Example: original 100, selected row now 40, new rows 70 and 35; the last row
                    // becomes 100-40-70 = -10, so it is zeroed, and the row before becomes 100-40
                    // = 60.
                    for (int calIndex = 1; calIndex <= newRowIndex.size(); calIndex++) {
                        boolean isContinue = false;
                        //从最后一行开始倒推差额，结果为负数时置为0并继续处理上一行
                        Integer dealRow = newRowIndex.get(newRowIndex.size() - calIndex);
                        // The amount written is the original minus the selected row and all new
                        // rows before dealRow; rows after dealRow have already been zeroed.
                        dealLastLineField(model, srcAmountValue, srcRowIndex, newRowIndex, amountField, calIndex);
                        BigDecimal adjustedValue = (BigDecimal) model.getValue(amountField, dealRow);
                        // A negative result means the earlier rows already exceed the original, so
                        // this row drops to zero and the loop moves to the previous row.
                        if (adjustedValue.compareTo(BigDecimal.ZERO) < 0) {
                            model.setValue(amountField, BigDecimal.ZERO, dealRow);
                            isContinue = true;
                        }
                        dealRowIndexSet.add(dealRow);
                        // A non-negative result absorbs the whole difference, so the rows before
                        // it are left as they are.
                        if (!isContinue) {
                            break;
                        }
                    }
                }
            }
        }
        // Prices are recomputed only for rows whose amounts changed, once each, after all amount
        // fields have been rebalanced.
        for (Integer dealRow: dealRowIndexSet) {
            if (isOnlyAmount) {
                //重算原始单价
                calPrice(dealRow, model);
            }else {
                for (String amountField: amountFields) {
                    // The tax-inclusive price depends on the discount rate, so the rate is
                    // recomputed first.
                    if (AMOUNTANDTAX.equals(amountField)) {
                        calDiscountRate(dealRow, model);
                        calTaxPriceByAmountAndTax(dealRow,model);
                    }else if (AMOUNT.equals(amountField)) {
                        calPriceByAmount(dealRow,model);
                    }
                }
            }
        }
    }

    //------------------------------------其他业务----------------------------------//
    /**
     * 原币无税单价回填
     *
     * @param i
     * @param model
     */
    private void calPrice(int i, IDataModel model) {
        // Bills without a price field are left as they are.
        IDataEntityProperty priceProperty = model.getDataEntityType().findProperty(PRICE);
        if (priceProperty == null){
            return;
        }
        BigDecimal amount = getNullToZero(model, AMOUNT, i);
        BigDecimal qty = getNullToZero(model, "qty", i);
        BigDecimal price = BigDecimal.ZERO;
        // A zero amount or quantity gives a price of zero instead of dividing by zero.
        if (amount.compareTo(BigDecimal.ZERO) != 0 && qty.compareTo(BigDecimal.ZERO) != 0) {
            // Example: amount 100 and quantity 3 give 33.3333333333, to ten decimal places.
            price = amount.divide(qty, 10, BigDecimal.ROUND_HALF_UP);
        }
        model.setValue(PRICE, price, i);
    }

    /**
     * 根据金额和折扣额计算折扣率
     *
     * @param lastRow
     * @param model
     */
    private void calDiscountRate(int lastRow, IDataModel model) {
        // Rates are kept to four places, discount unit prices to two.
        int discountRatePrecision = 4;
        BigDecimal taxRate = getNullToZero(model, TAXRATE, lastRow);
        BigDecimal qty = getNullToZero(model, "qty", lastRow);
        BigDecimal discountAmount = getNullToZero(model, DISCOUNTAMOUNT, lastRow);
        String discountType = (String) model.getValue(DISCOUNTTYPE, lastRow);
        BigDecimal discountRate = BigDecimal.ZERO;
        BigDecimal amountAndTax = (BigDecimal) model.getValue(AMOUNTANDTAX, lastRow);
        // Requires a non-zero quantity, a non-zero tax-inclusive amount and a discount type;
        // otherwise the rate is written as zero.
        if (BigDecimal.ZERO.compareTo(qty) != 0 && BigDecimal.ZERO.compareTo(amountAndTax) != 0
                && StringUtils.isNotEmpty(discountType)) {
            switch (discountType) {
                case "A":
                    // 折扣类型为按原币折扣额，折扣率=折扣额/折扣前金额=折扣额*100/(含税金额+折扣额)
                    discountRate = discountAmount.multiply(ONEHUNDRED).divide(amountAndTax.add(discountAmount),
                            discountRatePrecision, BigDecimal.ROUND_HALF_UP);
                    break;
                case "B":
                case "C":
                    if (hasTax(model)) {
                        // 含税折扣单价=折扣额/数量
                        discountRate = discountAmount.divide(qty, 2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        // 折扣类型为按折扣单价折扣额，折扣单价=折扣额/（数量*（1+税率））
                        taxRate = taxRate.divide(ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
                        discountRate = discountAmount.divide(qty.multiply(BigDecimal.ONE.add(taxRate)), 2,
                                BigDecimal.ROUND_HALF_UP);
                    }
                    break;
                case "NULL":
                default:
                    break;
            }
        }
        model.setValue(DISCOUNTRATE, discountRate, lastRow);
    }

    /**
     * 根据金额计算原币无税单价
     *
     * @param lastRow
     * @param model
     */
    protected void calPriceByAmount(int lastRow, IDataModel model) {
        // Writes the pre-discount price from amount, quantity and discount; a zero quantity leaves
        // the price untouched.
        String discountType = (String) model.getValue(DISCOUNTTYPE, lastRow);
        BigDecimal price = BigDecimal.ZERO;
        BigDecimal qty = getNullToZero(model, "qty", lastRow);
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal amount = getNullToZero(model, AMOUNT, lastRow);
        int pricePrecision = 10;
        if (StringUtils.isEmpty(discountType)) {
            // 执行条件无折扣
            if (amount.compareTo(BigDecimal.ZERO) != 0) {
                price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
            }
        } else {
            // 存在折扣
            BigDecimal discount = getNullToZero(model, DISCOUNTRATE, lastRow);
            switch (discountType) {
                case "A":
                    // 折扣类型为按原币折扣额
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        // 原币金额=数量*原币折前单价*（1-折扣率）
                        if (discount.compareTo(BigDecimal.ZERO) != 0) {
                            // Turns a percentage into a fraction, keeping two more decimals; 10
                            // becomes 0.10.
                            discount = discount.divide(ONEHUNDRED, discount.scale() + 2, BigDecimal.ROUND_HALF_UP);
                        }
                        // A rate of 100% would divide by zero, so the price then stays zero.
                        if (discount.compareTo(ONE) != 0) {
                            price = amount.divide(qty.multiply(BigDecimal.ONE.subtract(discount)), pricePrecision,
                                    BigDecimal.ROUND_HALF_UP);
                        }
                    }
                    break;
                case "B":
                case "C":
                    // 折扣类型为按折扣单价
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        // 单价=金额/数量+折扣单价
                        price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
                    }
                    break;

                case "NULL":
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                    }
                    break;
                default:
                    break;
            }
        }
        model.setValue(PRICE, price, lastRow);
    }

    /**
     * 根据含税金额计算含税单价
     *
     * @param i
     * @param model
     */
    protected void calTaxPriceByAmountAndTax(int i, IDataModel model) {
        // 折扣类型
        String discountType = (String) model.getValue(DISCOUNTTYPE, i);
        // Same rules as calPriceByAmount, applied to the tax-inclusive amount and written into the
        // tax-inclusive price.
        BigDecimal taxPrice = BigDecimal.ZERO;
        BigDecimal qty = getNullToZero(model, "qty", i);
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal itemAmount = getNullToZero(model, AMOUNTANDTAX, i);
        int pricePrecision = 10;
        if (StringUtils.isEmpty(discountType)) {
            // 执行条件无折扣
            if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
            }
        } else {
            // 存在折扣
            // 折扣
            BigDecimal discount = getNullToZero(model, DISCOUNTRATE, i);
            switch (discountType) {
                case "A":
                    // 折扣类型为按原币折扣额
                    // 含税单价 = 含税金额/((1-折扣率/100）*数量)
                    if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                        if (discount.compareTo(BigDecimal.ZERO) != 0) {
                            discount = discount.divide(ONEHUNDRED, discount.scale() + 2, BigDecimal.ROUND_HALF_UP);
                        }
                        if (discount.compareTo(ONE) != 0) {
                            // Example: tax-inclusive amount 113, quantity 10 and a 0% rate give
                            // 11.3.
                            taxPrice = itemAmount.divide(qty.multiply(BigDecimal.ONE.subtract(discount)), pricePrecision,
                                    BigDecimal.ROUND_HALF_UP);
                        }
                    }
                    break;
                case "B":
                case "C":
                    // 折扣类型为按折扣单价
                    if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                        // 含税单价=含税金额/数量 + 折扣单价
                        taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
                    }
                    break;
                case "NULL":
                    if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                        taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                    }
                    break;

                default:
                    break;
            }
        }
        model.setValue(PRICEANDTAX, taxPrice, i);
    }

    /**
     * Reads the bill's tax-inclusive flag; the discount-rate formula for types B and C switches on
     * it.
     */
    public boolean hasTax(IDataModel model) {
        return (Boolean) model.getValue(ISTAX);
    }

    /**
     * Returns zero when the field does not exist or holds null, so the price formulas can run on
     * bills without every field.
     */
    public BigDecimal getNullToZero(IDataModel model, String key, int i) {
        IDataEntityProperty property = model.getDataEntityType().findProperty(key);
        if (property == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal value = (BigDecimal) model.getValue(key, i);
        if (value == null) {
            return BigDecimal.ZERO;
        } else {
            return value;
        }
    }

    /**
     * Writes into the calIndex-th new row from the end the original value minus the selected row
     * and the new rows before it.
     */
    private void dealLastLineField(IDataModel model,BigDecimal srcValue,Integer srcRowIndex,List<Integer> newRowIndex,String fieldKey,int calIndex) {
        DynamicObjectCollection entryData = (DynamicObjectCollection)model.getValue(entrykey);
        BigDecimal sumValue = entryData.get(srcRowIndex).getBigDecimal(fieldKey);
        for(int i = 0; i < newRowIndex.size() - calIndex; ++i) {
            sumValue = sumValue.add(entryData.get(newRowIndex.get(i)).getBigDecimal(fieldKey));
        }

        // Example: original 100, selected row 40, new rows [35, 30] with calIndex 1 give 100-75 =
        // 25 in the last row.
        model.setValue(fieldKey, srcValue.subtract(sumValue), newRowIndex.get(newRowIndex.size()-calIndex));
    }

    //------------------------------------其他业务----------------------------------//



    /**
     * 计算可用数量
     * @param invaccs
     */
    private static void calcAvbQty(DynamicObject[] invaccs) {
        // Available quantity is the original quantity minus the locked quantity, floored at zero;
        // negative on-hand quantities are also set to zero.
        for (DynamicObject invacc : invaccs) {
            BigDecimal qty = invacc.getBigDecimal("qty");
            BigDecimal baseQty = invacc.getBigDecimal("baseqty");
            BigDecimal qty2nd =  invacc.getBigDecimal("qty2nd");
            // The available quantity is computed from the values before flooring; for example,
            // quantity 10 and lock 12 give -2, stored as 0.
            BigDecimal avbQty = qty.subtract(invacc.getBigDecimal("lockqty"));
            BigDecimal avbBaseQty = baseQty.subtract(invacc.getBigDecimal("lockbaseqty"));
            BigDecimal avbQty2nd = qty2nd.subtract(invacc.getBigDecimal("lockqty2nd"));
            //负数数量置为0
            if (qty.compareTo(BigDecimal.ZERO) < 0) {
                invacc.set("qty" , BigDecimal.ZERO);
            }
            if (baseQty.compareTo(BigDecimal.ZERO) < 0) {
                invacc.set("baseqty" , BigDecimal.ZERO);
            }
            if (qty2nd.compareTo(BigDecimal.ZERO) < 0) {
                invacc.set("qty2nd" , BigDecimal.ZERO);
            }
            invacc.set("avbqty", avbQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : avbQty);
            invacc.set("avbbaseqty", avbBaseQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : avbBaseQty);
            invacc.set("avbqty2nd" , avbQty2nd.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : avbQty2nd);
        }
    }

    /**
     * 比对仓库账详细信息和单据行信息，做为匹配
     *
     * @param model
     * @param invacc
     * @return
     */
    private boolean isMatch(IDataModel model, DynamicObject invacc) {
        // Every match field must agree; an empty bill value skips the field, while an empty
        // balance value against a filled bill value fails the match.
        boolean isMatch = true;
        for (Map<String, Object> field : matchFields) {
            String invaccKey = (String) field.get(KEY_METADATAKEY);
            Object invaccValue = invacc.get(invaccKey);
            String currentKey = getPureKey((String)field.get(KEY_CURRENTMETADATAKEY));
            Object currentValue = model.getValue(currentKey, row);
            // Null and an empty string both count as empty.
            boolean invaccValueIsNull = invaccValue == null || "".equals(invaccValue);
            boolean currentValueIsNull = currentValue == null || "".equals(currentValue);

            if (invaccValueIsNull && !currentValueIsNull) {
                isMatch = false;
                break;
            } else if (invaccValueIsNull || currentValueIsNull) {
                continue;
            } else if (currentValue instanceof DynamicObject) {
                IDataEntityType invaccValueType =
                        ((DynamicObject) invaccValue).getDataEntityType();
                // Material is compared through master ids, unwrapping masterid when it is itself
                // an object, so a bill field holding a strategy record and a balance material
                // compare by the same id.
                if (BD_MATERIAL.equals(invaccValueType.getName())) {
                    DynamicObject materialInfo = invacc.getDynamicObject(MATERIAL);
                    Object invAccMaterialMasterID = materialInfo.get(MASTERID);
                    if (invAccMaterialMasterID instanceof DynamicObject) {
                        invAccMaterialMasterID = ((DynamicObject) invAccMaterialMasterID).get(MASTERID);
                    }
                    Object billMaterialMasterId = ((DynamicObject) currentValue).get(MASTERID);
                    if (billMaterialMasterId instanceof DynamicObject) {
                        billMaterialMasterId = ((DynamicObject) billMaterialMasterId).get(MASTERID);
                    }
                    if (billMaterialMasterId.equals(invAccMaterialMasterID)) {
                        continue;
                    } else {
                        isMatch = false;
                        break;
                    }
                } else {
                    // Other references match by primary key.
                    if (((DynamicObject) invaccValue).getPkValue()
                            .equals(((DynamicObject) currentValue).getPkValue())) {
                        continue;
                    } else {
                        isMatch = false;
                        break;
                    }
                }
            } else if (currentValue.equals(invaccValue)) {
                // Scalars such as lot numbers must be equal by equals.
                continue;
            } else {
                isMatch = false;
                break;
            }
        }
        return isMatch;
    }

    /**
     * Reads the dialog settings and the selected row into instance fields, sorts the field
     * mappings, looks up lot and unit data, records the row's demand per quantity field, and sets
     * matchMap and billQtyGTInvQty.
     */
    @SuppressWarnings("unchecked")
    private void initControlParam(IFormView view, IDataModel model, Map<String, Object> mapParam, DynamicObject[] invaccs) {
        // settingparam holds the entry key, operation key, quantity rule, new-row, unit-conversion
        // and middle-insert flags, and the no-update field key.
        Map<String, Object> settingParam = (Map<String, Object>) mapParam.get("settingparam");

        List<Map<String, Object>> fields = (List<Map<String, Object>>) mapParam.get("fielddata");
        appid = view.getModel().getDataEntityType().getAppId();
        // 获取单据类型
        billtype = view.getEntityId();
        // 获取分录key
        entrykey = (String) settingParam.get("entrykey");
        // 操作编码
        operatekey = (String) settingParam.get("operatekey");

        //关联实体对应的分录entrykey
        entrykey_lk = getLinkEntityKey();

        // Only the first selected row takes part; row stays -1 when nothing is selected.
        EntryGrid entryGrid = (EntryGrid) view.getControl(entrykey);
        //被选行，有可能没选行
        int[] rows = entryGrid.getSelectRows();
        if (rows != null && rows.length > 0) {
            row = rows[0];
        }

        // 更新数量规则
        qtyRule = (String) settingParam.get("qtyrule");
        // 新增行回填
        newDeal = (Boolean) settingParam.get("newdeal");
        // isDraw is read from mapParam itself rather than from settingparam.
        isDraw = (Boolean) mapParam.get("isDraw");

        // 组装返回字段的Map
        if (fields != null) {
            for (Map<String, Object> field : fields) {
                String currentKey = (String) field.get(KEY_CURRENTMETADATAKEY);
                // Mappings with no bill field are ignored entirely.
                if (!StringUtils.isNotBlank(currentKey)) {
                    continue;
                }
                boolean isUpdateField = (Boolean) field.get(KEY_UPDATE);
                boolean isMatchField = (Boolean) field.get(KEY_MATCH);

                if (isUpdateField) {
                    updateFields.add(field);
                }

                if (isMatchField) {
                    matchFields.add(field);
                }
                // A field flagged both update and match is added to returnFields only once.
                if (isUpdateField || isMatchField) {
                    returnFields.add(field);
                }
            }
        }
        // 物料、单位字段先回填：数量的单位换算取其物料和单位
        Comparator<Map<String, Object>> materialFirst = Comparator.comparing(field -> !MATERIAL.equals(field.get(KEY_METADATAKEY)));
        // List.sort is stable, so for example [qty, unit, material, lotnum] becomes [material,
        // unit, qty, lotnum]; material must come first for matPK, and unit before quantities for
        // conversion.
        Comparator<Map<String, Object>> fillOrder = materialFirst.thenComparing(field -> !"unit".equals(field.get(KEY_METADATAKEY)));
        updateFields.sort(fillOrder);
        returnFields.sort(fillOrder);

        // Applied in setExpandUpdateFields to every filled row.
        expandUpdateFields = (List<Map<String, String>>) mapParam.get("expandUpdateFields");

        //单据物料字段
        materialCol = getBillMatKey(matchFields);

        // 批号主数据相关
        isUseLotMF =
                (Boolean) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "isUseLotMainFile", new Object[0]);
        //批号主档字段
        lotidCol = getLotidCol(model, updateFields);
        // With no lot master file use or no lot field mapping, lot master ids are left empty.
        lotMainFileMap = Collections.emptyMap();
        // getLotidCol has already set lottypeid, which getLotMainFileByInvaccs needs for its
        // filter.
        if (isUseLotMF && lotidCol != null) {
            lotMainFileMap = getLotMainFileByInvaccs(invaccs);
            if (row > -1) {
                // 获取批号主文件映射字段
                lotMainFileReturnParamMaps = (Map<String, String>) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService",
                        "getReturnParamMapping", new Object[] {model.getDataEntity(), model.getEntryRowEntity(entrykey, row), lotidCol});
            }
            // The service above got the full path; the model writes below use the plain key.
            lotidCol = getPureKey(lotidCol);
        }
        // Whether the entry has a line type and a product type decides setLineType and the kit-row
        // skip in getNullRow.
        Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllEntities().get(entrykey).getFields();
        isContainLinetype = allFields.containsKey("linetype");
        isContainProductType = allFields.containsKey("producttype");
        // Looked up once per callback from the base data cache by number "010".
        defLinetypePK = BusinessDataServiceHelper
                .loadSingleFromCache("bd_linetype", new QFilter("number", "=", "010").toArray()).getPkValue();

        //获取单据数量及辅助数量字段
        Map<String, String> qtyKeyMap = getBillQtyAndQty2ndKey(returnFields);
        // The same bill field may be mapped to both qty and avbqty; the later mapping wins.
        String qtyUnit2ndCol = qtyKeyMap.get("qtyunit2nd");
        String qtyCol = qtyKeyMap.get("qty");
        if (StringUtils.isNotBlank(qtyUnit2ndCol) && StringUtils.isNotBlank(qtyCol) && row > -1) {
            BigDecimal pageQty2nd = (BigDecimal) model.getValue(qtyUnit2ndCol, row);
            BigDecimal pageQty = (BigDecimal) model.getValue(qtyCol, row);
            // Example: selected row quantity 5 with secondary quantity null or 0 sets the flag, so
            // filled rows get a secondary quantity of 0.
            updateQty2ndZero = (pageQty != null && pageQty.compareTo(BigDecimal.ZERO) != 0)
                    && (pageQty2nd == null || pageQty2nd.compareTo(BigDecimal.ZERO) == 0);
        }

        //是否需要单位换算
        unittran = isBaseUtilUpdInv || (Boolean) settingParam.get("unittran");
        // Takes the unit field from all returned mappings, not only from update or match fields.
        unitCol = getBillUnitKey((List)mapParam.get("fielddata"));
        if (StringUtils.isNotBlank(materialCol) && row > -1) {
            materialValue = (DynamicObject)model.getValue(materialCol, row);
        }
        if (StringUtils.isNotBlank(unitCol) && row > -1) {
           unitValue = (DynamicObject)model.getValue(unitCol, row);
        }

        // Conversion needs a selected row with both a material and a unit;
        // handleReturnDataInMatchedRow turns it back on for base-unit mode without a selection.
        if (this.unittran && (row == -1 || materialValue == null || unitValue == null)) {
            this.unittran = false;
        }
        //未选中行时不在中间插入
        middleinsert = (Boolean)settingParam.get("middleinsert");
        if (row == -1) {
            middleinsert = false;
        }
        // Links are read only when rows are inserted as copies, before any insert shifts the
        // indexes.
        if (middleinsert && isDraw) {
            chooseEntryLks = getSrcRowRelation(model);
        }
        fireEventAfterAddRow = isFireEventAfterAddRow();

        //选中行指定不回写的字段
        String entryNoUpdateFieldkey = (String) settingParam.get("entrynoupdatefieldkey");
        // The selected row's no-update field holds a value that the helper parses into bill keys;
        // handleReturnDataInMatchedRow skips those keys.
        if (StringUtils.isNotBlank(entryNoUpdateFieldkey) && row > -1) {
            String entryNoUpdateFieldValue = (String) model.getValue(entryNoUpdateFieldkey, row);
            entryNoUpdateFieldValueList = NoUpdateFieldsAnalysisExtHelper.getNoUpdateFieldsList(entryNoUpdateFieldValue);
        }

        // Balance base quantity key, used to sum matched stock.
        String invBaseQtyCol = null;
        //记录选中行的数量及相关字段
        if (row > -1) {
            // Records the selected row's current value of each quantity field as its starting
            // demand.
            for (Map<String, Object> field : updateFields) {
                String key = (String) field.get(KEY_METADATAKEY);
                String currentKey = getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
                if (StringUtils.isNotBlank(key) && ALLQTYFIELDS.contains(key)) {// 库存账填充的数量相关字段
                    BigDecimal reqQty = (BigDecimal) model.getValue(currentKey, row);
                    billQtyMap.put(currentKey,  reqQty);
                }
                if (StringUtils.isNotBlank(key) && BASEQTYFIELDS.contains(key)) {
                    // When several base quantity fields are mapped, the last one in updateFields
                    // wins.
                    billBaseQtyCol = currentKey;
                    invBaseQtyCol = key;
                }
                if (StringUtils.isNotBlank(key) && UNITQTYFIELDS.contains(key)) {
                    billQtyCol = currentKey;
                }
                if (StringUtils.isNotBlank(key) && "baseunit".equals(key)) {
                    baseUnitCol = currentKey;
                }
            }
        }

        // Total base quantity of the balance records that match the selected row.
        BigDecimal invSumBaseQty = BigDecimal.ZERO;
        for (DynamicObject invAcc : invaccs) {
            //根据配置回填数量
            if (isBaseUtilUpdInv) {
                // Done before matching, so that later matching and filling use the base-unit
                // values.
                invAcc.set("qty", invAcc.get("baseqty"));
                invAcc.set("unit", invAcc.get("baseunit"));
                invAcc.set("avbqty", invAcc.getBigDecimal("avbbaseqty"));
            }

            // Compared against the selected row as it is before any filling.
            boolean isMatch = row > -1 && isMatch(model, invAcc);
            if (row > -1) {
                BigDecimal pageQty = (BigDecimal) model.getValue(qtyCol, row);
                // With no quantity on the selected row there is no demand to allocate, so every
                // record counts as unmatched for allocation.
                if (pageQty == null || pageQty.compareTo(BigDecimal.ZERO) == 0) {
                    isMatch = false;
                }
            }
            matchMap.put(invAcc.getLong("id"), isMatch);
            // Matched stock is summed only under the reqqty rule, with both base quantity columns
            // known.
            if ("reqqty".equals(qtyRule) && row > -1 && isMatch && StringUtils.isNotBlank(invBaseQtyCol)
                    && StringUtils.isNotBlank(billBaseQtyCol)) {
                BigDecimal invBaseQty = invAcc.getBigDecimal(invBaseQtyCol);
                invSumBaseQty = invSumBaseQty.add(invBaseQty);
            }
        }

        billQtyGTInvQty = false;
        if ("reqqty".equals(qtyRule) && row > -1 && StringUtils.isNotBlank(billBaseQtyCol)) {
            BigDecimal billBaseQty = billQtyMap.get(billBaseQtyCol);
            // Example: demand 100 against a matched total of 80 sets the flag, which sends every
            // record to new rows.
            if (billBaseQty.compareTo(invSumBaseQty) > 0) {
                billQtyGTInvQty = true;
            }
        }
    }

    /**
     * Example: "entry.material" becomes "material"; a key without a dot is returned as it is.
     */
    private String getPureKey(String currentKey) {
        if (currentKey.lastIndexOf('.') != -1) {
            return currentKey.substring(currentKey.lastIndexOf('.') + 1);
        } else {
            return currentKey;
        }
    }

    /**
     * Returns the bill field of the first match mapping for material, or null when none exists.
     */
    private String getBillMatKey(List<Map<String, Object>> matchFields) {
        for (Map<String, Object> field : matchFields) {
            String key = (String) field.get(KEY_METADATAKEY);
            if (key.equals(MATERIAL)) {
                return getPureKey((String)field.get(KEY_CURRENTMETADATAKEY));
            }
        }
        return null;
    }

    /**
     * Maps "qty" and "qtyunit2nd" to the bill fields of the business and secondary quantities; a
     * later mapping replaces an earlier one.
     */
    private Map<String, String> getBillQtyAndQty2ndKey(List<Map<String, Object>> fields) {
        Map<String, String> keyMap = new HashMap<>();
        for (Map<String, Object> field : fields) {
            String key = (String)field.get(KEY_METADATAKEY);
            String currentKey = getPureKey((String)field.get("currentmetadatakey"));
            if ("avbqty".equals(key) || "qty".equals(key)) {
                keyMap.put("qty", currentKey);
            }
            if ("avbqty2nd".equals(key) || "qty2nd".equals(key)) {
                keyMap.put("qtyunit2nd", currentKey);
            }
        }
        return keyMap;
    }

    /**
     * Returns the bill field of the first mapping for unit, or null.
     */
    private String getBillUnitKey(List<Map<String, Object>> fields) {
        if (fields != null) {
            for (Map<String, Object> field : fields) {
                String key = (String)field.get(KEY_METADATAKEY);
                if (key.equals("unit")) {
                    return getPureKey((String)field.get(KEY_CURRENTMETADATAKEY));
                }
            }
        }
        return null;
    }

    //根据不同的物料策略，返回策略对应的ID
    private Long getMaterialStrategyId(String currentKey, DynamicObject invacc, IDataModel model) {
        // The bill field's metadata names the entity it refers to: plain material or a material
        // strategy.
        IDataEntityType strategyType = ((MaterielProp)MetadataServiceHelper.getDataEntityType(billtype).getAllFields().get(currentKey)).getComplexType();
        String materialStrategy = strategyType.getName();
        // A plain material field stores the material itself, so null tells callers to use the
        // material's key.
        if (materialStrategy.equals(BD_MATERIAL)) {
            return null;
        }

        DynamicObject material = invacc.getDynamicObject(MATERIAL);
        DynamicObject accOrg = invacc.getDynamicObject("org");
        String materialName = material.getLocaleString("name").getLocaleValue();
        String materialStrategyname = strategyType.getDisplayName().getLocaleValue();
        Long orgId;
        String orgName;
        // The inventory-info strategy is scoped by the balance record's org; any other strategy is
        // scoped by the bill's main org.
        if (BD_MATERIALINVENTORYINFO.equals(materialStrategy)) {
            orgId = Long.parseLong(accOrg.getPkValue().toString());
            orgName = accOrg.getLocaleString("name").getLocaleValue();
        } else {
            // The main org field name comes from the bill metadata; an empty value stops the fill
            // with an error.
            String purMainOrgf = model.getDataEntityType().getMainOrg();
            DynamicObject orgDyc = (DynamicObject) model.getValue(purMainOrgf);
            if (orgDyc == null) {
                throw new KDBizException(ResManager.loadKDString("主业务组织不能为空。", "InventoryQuery_2", "bos-ext-scmc", new Object[0]));
            }
            orgId = Long.parseLong(orgDyc.getPkValue().toString());
            orgName = orgDyc.getLocaleString("name").getLocaleValue();
        }
        // Same key form as getMaterialStrategyIdMap: org id, "$" and material key, for example
        // "100$200".
        Long materialStrategyId = materialStrategyIdMap.get(orgId + "$" + material.getPkValue());
        // A missing strategy record stops the fill with a message naming the org, material and
        // strategy.
        if (materialStrategyId == null) {
            throw new KDBizException(SCMCLang.plsConfigMaterial(orgName, materialName, materialStrategyname));
        }
        return materialStrategyId;
    }

    //按组织批量获取物料策略id，减少查询次数
    private Map<String,Long> getMaterialStrategyIdMap(DynamicObject[] invaccs,IDataModel model) {
        // Bills without a material field, or with a plain material field, need no strategy lookup.
        if (StringUtils.isBlank(materialCol)) {
            return new HashMap<>(0);
        }
        IDataEntityType strategyType = ((MaterielProp)MetadataServiceHelper.getDataEntityType(billtype).getAllFields().get(materialCol)).getComplexType();
        String materialStrategy = strategyType.getName();
        if (materialStrategy.equals(BD_MATERIAL)) {
            return new HashMap<>(0);
        }

        // Material ids grouped by org so that each org needs one query.
        Map<Long, Set<Long>> orgMaterialMap = new HashMap<>(16);
        String purMainOrgf = model.getDataEntityType().getMainOrg();
        DynamicObject orgDyc = (DynamicObject)model.getValue(purMainOrgf);
        for (DynamicObject invacc : invaccs) {
            DynamicObject material = invacc.getDynamicObject(MATERIAL);
            // Inventory-info records group under each balance's org; all other strategies group
            // under the bill's main org.
            if (BD_MATERIALINVENTORYINFO.equals(materialStrategy)) {
                DynamicObject accOrg = invacc.getDynamicObject("org");
                orgMaterialMap.computeIfAbsent(accOrg.getLong("id"), k -> new HashSet<>())
                        .add(material.getLong("id"));
            } else {
                if (orgDyc == null) {
                    throw new KDBizException(ResManager.loadKDString("主业务组织不能为空。", "InventoryQuery_2", "bos-ext-scmc", new Object[0]));
                }
                orgMaterialMap.computeIfAbsent(orgDyc.getLong("id"), k -> new HashSet<>())
                        .add(material.getLong("id"));
            }
        }

        Map<String,Long> resultMap = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> orgMaterialEntry : orgMaterialMap.entrySet()) {
            Long orgId = orgMaterialEntry.getKey();
            Set<Long> materialIds = orgMaterialEntry.getValue();
            // Finds the strategy records of these materials that are visible to the org under the
            // base data rules of the strategy entity.
            QFilter qFilter = new QFilter("masterid.id", "in", materialIds).and(BaseDataServiceHelper.getBaseDataFilter(materialStrategy, orgId));
            String selCols = "id,masterid";
            boolean isMatInvInfo = BD_MATERIALINVENTORYINFO.equals(materialStrategy);
            // The inventory unit is loaded only for the inventory-info strategy.
            if (BD_MATERIALINVENTORYINFO.equals(materialStrategy)) {
                selCols = "id,masterid,inventoryunit";
            }
            Map<Object, DynamicObject> materialInfos = BusinessDataServiceHelper.loadFromCache(materialStrategy, selCols, new QFilter[] {qFilter});
            for (DynamicObject materialInfo : materialInfos.values()) {
                // Example: org 100 and material 200 give the key "100$200".
                resultMap.put(orgId + "$" + materialInfo.getDynamicObject("masterid").getPkValue(), (Long) materialInfo.getPkValue());
                //库存信息取库存单位，否则取物料基本单位
                if (isMatInvInfo) {
                    // Keyed by the strategy record's id, the same value later held in matPK.
                    matInfoUnitMap.put((Long)materialInfo.getPkValue(), materialInfo.getDynamicObject("inventoryunit"));
                } else {
                    // Other strategies take the master material's base unit.
                    matInfoUnitMap.put((Long)materialInfo.getPkValue(), materialInfo.getDynamicObject("masterid").getDynamicObject("baseunit"));
                }
            }
        }
        return resultMap;
    }

    /**
     * Maps each balance id to the id of the lot record with the same lot number and master file
     * type, also joining on material and org according to the unique-control setting.
     */
    private Map<Long, Long> getLotMainFileByInvaccs(DynamicObject[] invaccs) {
        Map<Long, Long> map = new HashMap<>(invaccs.length);
        RowMeta billentryRowMeta = new RowMeta(new Field[] {new Field("id", DataType.LongType),
                new Field("matPK", DataType.LongType), new Field("orgId", DataType.LongType), new Field("lotnum", DataType.StringType)});
        DataSetBuilder billentryDsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(billentryRowMeta);
        Set<String> lotnums = new HashSet<>(invaccs.length);

        for (DynamicObject invacc : invaccs) {
            String lotnum = invacc.getString("lotnum");
            // Records without a lot number get no lot master id.
            if (lotnum != null && !lotnum.isEmpty()) {
                Object orgId = invacc.getDynamicObject("org").getPkValue();
                Object matPK = invacc.getDynamicObject("material").getPkValue();
                Object id = invacc.getPkValue();
                lotnums.add(lotnum);
                billentryDsBuilder.append(new Object[] {id, matPK, orgId, lotnum});
            }
        }

        if (!lotnums.isEmpty()) {
            DataSet billentryDataSet = billentryDsBuilder.build();
            // Loads candidate lot records by number and master file type, with renamed columns for
            // the join.
            DataSet lotMainFileDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_lot", "id as mainfileid,number as mflotnumber, material as mfmaterialid,createorg as mfinvorg", (new QFilter("number", "in", lotnums)).and("masterfiletype", "=", this.lottypeid).toArray(), "");
            // A left join keeps every balance row; rows with no lot record found get no master
            // file id.
            JoinDataSet tempDataSet = billentryDataSet.leftJoin(lotMainFileDataSet).on("lotnum", "mflotnumber");
            Integer unqCtrl = (Integer) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "getUnqctrl", new Object[0]);
            // Values 2 and 4 add material to the join key, and values 3 and 4 add org.
            if (unqCtrl == 2 || unqCtrl == 4) {
                tempDataSet.on("matPK", "mfmaterialid");
            }

            if (unqCtrl == 3 || unqCtrl == 4) {
                tempDataSet.on("orgId", "mfinvorg");
            }

            // Keeps all balance columns and all lot columns of the joined result.
            DataSet billLotRelWithMatDataSet = tempDataSet.select(billentryDataSet.getRowMeta().getFieldNames(), lotMainFileDataSet.getRowMeta().getFieldNames()).finish();

            while(billLotRelWithMatDataSet.hasNext()) {
                Row row = billLotRelWithMatDataSet.next();
                // When several lot records join one balance id, the last row read replaces the
                // earlier ones.
                map.put(row.getLong("id"), row.getLong("mainfileid"));
            }
            // All three data sets are closed once the result has been read.
            billLotRelWithMatDataSet.close();
            lotMainFileDataSet.close();
            billentryDataSet.close();
        }

        return map;
    }

    /**
     * Returns the index of the first row whose material is empty, skipping kit parent and child
     * rows when the entry has a product type, or -1 when none is found.
     */
    private int getNullRow(IDataModel model, String matKey) {
        if (entrykey == null) {
            return -1;
        } else {
            DynamicObjectCollection entryCols = model.getEntryEntity(entrykey);
            if (entryCols != null && entryCols.size() != 0) {
                for(int i = 0; i < entryCols.size(); ++i) {
                    if (entryCols.get(i).getDynamicObject(matKey) == null) {
                        //分录无产品类型字段
                        if (!isContainProductType) {
                            return i;
                        }
                        String productType = entryCols.get(i).getString("producttype");
                        // Kit parent and child rows without a material are not used as empty rows.
                        if (!"kitparent".equals(productType) && !"kitchild".equals(productType)) {
                            return i;
                        }
                    }
                }
                return -1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Sets the default line type in init mode, so no change events fire; does nothing when the
     * entry lacks the field.
     */
    private void setLineType(IDataModel model,int row) {
        if (isContainLinetype) {
            model.beginInit();
            model.setValue("linetype",defLinetypePK, row);
            model.endInit();
        }
    }

    /**
     * Finds the bill's lot number field among the update fields and returns the lot id field of
     * the first lot config the service returns for it; also sets lottypeid.
     */
    @SuppressWarnings("unchecked")
    private String getLotidCol(IDataModel model, List<Map<String, Object>> updateFields) {
        if (!isUseLotMF) {
            return null;
        } else {
            String lotnumKey = null;

            // Only the first lotnum mapping is used.
            for (Map<String, Object> field : updateFields) {
                String key = (String)field.get("metadatakey");
                if ("lotnum".equals(key)) {
                    lotnumKey = (String)field.get("currentmetadatakey");
                    break;
                }
            }

            if (lotnumKey != null) {
                DynamicObject bill = model.getDataEntity();
                Set<DynamicObject> lotCfgs = (Set<DynamicObject>)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "getLotMainFileBillConfigByBillAndLotNum", new Object[] {this.billtype, this.entrykey, bill, lotnumKey});
                if (lotCfgs != null && lotCfgs.size() != 0) {
                    // The configs come back as a set, so "first" is whichever element the set's
                    // iteration yields first.
                    DynamicObject lotCfg = new ArrayList<>(lotCfgs).get(0);
                    String lotidCol = lotCfg.getString("lotidfield");
                    this.lottypeid = lotCfg.getDynamicObject("masterfiletype").getLong("id");
                    return lotidCol;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Writes the lot master id for the balance record, or 0 when none was found.
     */
    private void setLotIdValue(IDataModel model, int row, Long invaccId) {
        if (lotidCol != null) {
            Long lotid = lotMainFileMap.getOrDefault(invaccId, 0L);
            model.setValue(lotidCol, lotid, row);
        }
    }

    /**
     * When the new row has the same material as the selected row, every copyable entry field not
     * filled from the balance record, a return column or the lot data takes the selected row's
     * value.
     */
    private void setNotAccFields(IDataModel model, List<Map<String, Object>> returnFields,
            int selectRow, int newRow, boolean materialSame, Set<String> relateReturnFields) {
        // Nothing is copied when no row is selected or the materials differ.
        if (selectRow > -1 && materialSame) {
            Set<String> entryFillFields = new HashSet<>(returnFields.size());
            //已由库存账回填的字段
            for (Map<String, Object> field : returnFields) {
                String currentKey = getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
                entryFillFields.add(currentKey);
            }
            // Lot id and lot master return fields come from the lot data, so they are not
            // overwritten by the copy.
            if (lotidCol != null) {
                entryFillFields.add(lotidCol);
                for(String lotMainFileReturnField : lotMainFileReturnParamMaps.values()) {
                    entryFillFields.add(getPureKey(lotMainFileReturnField));
                }
            }
            // 获取对应分录属性
            Map<String, EntityType> allEntities = model.getDataEntityType().getAllEntities();
            Map<String, IDataEntityProperty> entryKeyMap = allEntities.get(entrykey).getFields();
            for (Map.Entry<String, IDataEntityProperty> entryField : entryKeyMap.entrySet()) {
                String field = entryField.getKey();
                IFieldHandle fieldHandle = (IFieldHandle)entryField.getValue();
                boolean copyable = fieldHandle.isCopyable();
                // Only fields whose handle is copyable are copied.
                if (!entryFillFields.contains(field) && !relateReturnFields.contains(field) && copyable) {
                    //复制选中行的其余可复制字段
                    model.beginInit();
                    // Written in init mode, so the copies raise no change events.
                    model.setValue(field, model.getValue(field, selectRow), newRow);
                    model.endInit();
                }
            }


        }
    }

    /**
     * 比对上的行（当前行）与仓库账数据的有效填充
     * 1. 根据条件判断仓库账中填充的数量
     * 2. 以仓库账的值覆盖当前行
     * 3. 只有更新字段会填充
     *
     *
     * @param model
     * @param updateFields
     * @param row
     * @param invacc
     */
    private void handleReturnDataInMatchedRow(IFormView view, IDataModel model, List<Map<String, Object>> updateFields, int row,
                                              DynamicObject invacc) {

        // Updates a matched row from the update fields, clips quantities to the row's demand
        // unless the rule is proqty, converts units when needed, then applies the extra fields and
        // quantity events; a row found by getNullRow also gets the default line type.
        if (this.row == -1) {
            setLineType(model, row);
        }
        //这个map存储可用数量相关
        Map<String, BigDecimal> avbQtyMap = new HashMap<>(3);
        Map<String, BigDecimal> qtyMap = new HashMap<>(3);
        //库存数量字段 -> 单据字段
        Map<String, String> invQtyMap = new HashMap<>(9);
        // Filled when the material field is processed; the sort puts material first, so quantities
        // and units see these values.
        Long materialmasterid = 0L;
        Object matPK = 0L;

        //未选中行且按基本单位回填时，需要单位换算
        if (this.row == -1 && isBaseUtilUpdInv) {
            // Base-unit mode without a selection always converts quantities into the material's
            // unit, even though initControlParam cleared the flag.
            this.unittran = true;
        }

        for (Map<String, Object> field : updateFields) { //更新字段
            String key = (String) field.get(KEY_METADATAKEY);

            String currentKey = getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
            String returnKey = (String) field.get(KEY_RETURNCL);
            if (StringUtils.isNotEmpty(returnKey)) {
                returnKey = getPureKey((String) field.get(KEY_RETURNCL));
            }
            // Fields named in the selected row's no-update list are left as they are.
            if (entryNoUpdateFieldValueList.contains(currentKey)) {
                continue;
            }
            //库存的数量计执行规则
            if (StringUtils.isNotBlank(key) && ALLQTYFIELDS.contains(key)) {
                // The row's own value is the demand; for the selected row it is the value read
                // before filling.
                BigDecimal reqqty = (BigDecimal) model.getValue(currentKey, row);
                BigDecimal proqty = (BigDecimal) invacc.get(key);
                // With conversion on, business-unit quantities go from the balance unit into the
                // target unit.
                if (this.unittran && UNITQTYFIELDS.contains(key)) {
                    DynamicObject rowUnitValue = invacc.getDynamicObject("unit");
                    if (this.row == -1 && isBaseUtilUpdInv) {
                        // Without a selection, the target unit is the strategy record's unit found
                        // through matPK, or the base unit when none is found.
                        unitValue = matInfoUnitMap.getOrDefault(matPK, invacc.getDynamicObject("baseunit"));
                    }
                    //计算单位之间数量
                    BigDecimal unitRate = BillUnitHelper.getUnitRateConv(materialmasterid, (Long) rowUnitValue.getPkValue(),
                            (Long) unitValue.getPkValue(), this.unitCacheMap);
                    // Rounded to the target unit's precision.
                    proqty = PrecisionAccountHelper.dealWithprecision(unitValue, proqty.multiply(unitRate));
                }
                /*
                 * 数量规则不为按库存数量，且单据数量不为0时，取二者最小值填充回去
                 * 否则使用库存账数量
                 */
                BigDecimal value;
                // Stock is used as it is when the row has no demand or the rule is proqty.
                if (reqqty == null || reqqty.compareTo(new BigDecimal(0)) == 0 || "proqty".equals(qtyRule)) {
                    value = proqty;
                } else {
                    // Example: demand 10 and stock 6 give 6; demand 4 and stock 6 give 4.
                    value = reqqty.compareTo(proqty) > 0 ? proqty : reqqty;
                }

                //匹配行需要抵扣单据数量
                if (value.compareTo(BigDecimal.ZERO) > 0) {
                    // Example: demand 10 filled with 6 leaves 4 in billQtyMap for new rows.
                    billQtyMap.put(currentKey, billQtyMap.getOrDefault(currentKey, BigDecimal.ZERO).subtract(value));
                }
                // Quantity keys are in NOTUPDATEFIELDS, so this write raises no event; setBillQty
                // raises it at the end.
                setModelValue(view, model, row, currentKey, value, key);
                if (StringUtils.isNotEmpty(returnKey)) {
                    setModelValue(view, model, row, returnKey, value, key);
                }

                if (AVBFIELDS.contains(key)) {
                    avbQtyMap.put(currentKey, value);
                } else if (QTYFIELDS.contains(key)) {
                    qtyMap.put(currentKey, value);
                }
                // Remembers which bill field got each balance quantity, for
                // setBillQtyByDirFromQty.
                invQtyMap.put(key, currentKey);
                continue;

            } else if (this.unittran && "unit".equals(key)) {
                // Under conversion the row keeps its own unit, and the quantities above are
                // already in it.
                continue;
            }
            // 往entry实体赋值
            Object accValue = invacc.get(key);

            // Material references are resolved to the strategy record when the bill field refers
            // to one.
            if (accValue instanceof DynamicObject) {
                IDataEntityType accType = ((DynamicObject) accValue).getDataEntityType();
                if (BD_MATERIAL.equals(accType.getName())) {
                    Long materialStrategyId = getMaterialStrategyId(currentKey, invacc, model);
                    // A plain material field takes the material key; a strategy field takes the
                    // strategy id.
                    matPK = materialStrategyId == null ? ((DynamicObject) accValue).getPkValue() : materialStrategyId;
                    model.setValue(currentKey, matPK, row);
                    // Kept for unit conversion of quantities handled after the material.
                    materialmasterid = ((DynamicObject) accValue).getLong("id");
                    continue;
                }
            }

            setModelValue(view, model, row, currentKey, accValue, key);
            if (StringUtils.isNotEmpty(returnKey)) {
                setModelValue(view, model, row, returnKey, accValue, key);
            }

            // The lot master id is set next to the lot number.
            if (isUseLotMF && "lotnum".equals(key)) {
                Long invaccId = invacc.getLong("id");
                setLotIdValue(model, row, invaccId);
            }
        }
        //扩展字段
        setExpandUpdateFields(view, model, row, invacc);
        //数量字段赋值
        setBillQtyByDirFromQty(view, model, row, qtyMap, invQtyMap, "qty", "qty2nd");
        //可用数量字段赋值
        setBillQtyByDirFromQty(view, model, row, avbQtyMap, invQtyMap, "avbqty", "avbqty2nd");

        // The app hook receives the same row as both source and target, since this row is updated
        // in place.
        if (enableApps.contains(appid)) {
            DispatchServiceHelper.invokeBizService("scmc", appid, "InvqueryService", "afterReturnRow",
                    new Object[] {view, entrykey, row, row, operatekey});
        }
    }

    /**
     * 比对不上的行（新增的行）与仓库账明细的有效填充
     * 1. 返回字段用库存账的值填充
     * 2. 匹配时按单据剩余数量分配数量
     * 3. 物料与选中行相同时，其余字段复制选中行的值
     *
     * @param model
     * @param returnFields
     * @param selectRow
     * @param newRow
     * @param invacc
     */
    private void handleReturnDataInNewRow(IFormView view, IDataModel model, List<Map<String, Object>> returnFields, int selectRow,
                                          int newRow, DynamicObject invacc) {
        // A new row always gets the default line type when the entry has one.
        setLineType(model, newRow);
        if (enableApps.contains(appid)) {
            DispatchServiceHelper.invokeBizService("scmc", appid, "InvqueryService", "beforeCreateRow",
                    new Object[] {view, entrykey, selectRow, newRow, operatekey});
        }
        // Whether this record's quantities are drawn from the selected row's remaining demand.
        boolean isMatch = matchMap.get(invacc.getLong("id"));
        // 新行物料是否与选中行物料相同
        boolean materialSame = false;
        //这个map存储可用数量相关
        Map<String, BigDecimal> avbQtyMap = new HashMap<>(3);
        //这个map存储即数量相关
        Map<String, BigDecimal> qtyMap = new HashMap<>(3);
        //库存数量字段 -> 单据字段
        Map<String, String> invQtyMap = new HashMap<>(9);
        // 保存物料主档
        Long materialmasterid = 0L;
        // 保存物料策略
        Object matPK = 0L;
        //关联返回字段
        Set<String> relateReturnFields = new HashSet<>(16);
        // Writes every return field from the balance record, resolving material, choosing the
        // unit, converting and allocating quantities, and setting lot ids.
        for (Map<String, Object> field : returnFields) {
            String key = (String) field.get(KEY_METADATAKEY);

            String currentKey = getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
            String returnKey = (String) field.get(KEY_RETURNCL);
            if (StringUtils.isNotEmpty(returnKey)) {
                returnKey = getPureKey(returnKey);
                // Return columns are excluded from the field copy in setNotAccFields.
                relateReturnFields.add(returnKey);
            }
            Object accValue = invacc.get(key);

            if (accValue instanceof DynamicObject) {
                IDataEntityType accType = ((DynamicObject) accValue).getDataEntityType();
                if (BD_MATERIAL.equals(accType.getName())) {
                    // 先清空原值，再设置值
                    Long materialStrategyId = getMaterialStrategyId(currentKey, invacc, model);
                    matPK = materialStrategyId == null ? ((DynamicObject) accValue).getPkValue() : materialStrategyId;
                    // Clearing in init mode makes the write below a real change, even on a copied
                    // row that already holds the same material, so its change events run.
                    model.beginInit();
                    model.setValue(currentKey, null, newRow);
                    if (StringUtils.isNotEmpty(returnKey)) {
                        model.setValue(returnKey, null, newRow);
                    }
                    model.endInit();

                    model.setValue(currentKey, matPK, newRow);
                    if (StringUtils.isNotEmpty(returnKey)) {
                        model.setValue(returnKey, matPK, newRow);
                    }
                    if (this.materialValue != null) {
                        // Decides whether the selected row's unit and remaining fields are reused
                        // in this row.
                        materialSame = matPK.equals(materialValue.getPkValue());
                    }
                    materialmasterid = ((DynamicObject) accValue).getLong("id");
                    continue;
                }
            }

            if ("unit".equals(key)) {
                // Without a selected row in base-unit mode, the unit comes from the material
                // strategy record, or is the base unit for a plain material field. It is also
                // written back into invacc, so quantity fields handled later convert from base unit
                // to that unit.
                if (this.row == -1 && isBaseUtilUpdInv) {
                    //使用物料信息对应的单位
                    DynamicObject unit = matInfoUnitMap.getOrDefault(matPK, invacc.getDynamicObject("baseunit"));
                    model.beginInit();
                    model.setValue(currentKey, unit, newRow);
                    if (StringUtils.isNotEmpty(returnKey)) {
                        model.setValue(returnKey, unit, newRow);
                    }
                    model.endInit();
                    view.updateView(currentKey, newRow);
                    if (StringUtils.isNotEmpty(returnKey)) {
                        view.updateView(returnKey, newRow);
                    }

                    invacc.set("unit", unit);
                    continue;
                } else if (this.unittran && materialSame) {
                    // The same material keeps the selected row's unit, and quantities below are
                    // converted into it.
                    setModelValue(view, model, newRow, currentKey, unitValue, key);
                    if (StringUtils.isNotEmpty(returnKey)) {
                        setModelValue(view, model, newRow, returnKey, unitValue, key);
                    }
                    continue;
                }
            }

            // Quantities are converted, allocated and then written.
            if (StringUtils.isNotBlank(key) && ALLQTYFIELDS.contains(key)) {
                BigDecimal accBigDecimal = (BigDecimal)accValue;
                // Converts the base quantity into the unit just stored on invacc; initControlParam
                // puts the unit field before the quantity fields in returnFields.
                if (this.row == -1 && isBaseUtilUpdInv && UNITQTYFIELDS.contains(key)) {
                    //基本单位数量换算为物料信息单位数量
                    DynamicObject rowUnit = invacc.getDynamicObject("unit");
                    DynamicObject rowbaseUnit = invacc.getDynamicObject("baseunit");
                    // The rate runs from the base unit to the unit stored on invacc above, and the
                    // result is rounded to that unit's precision.
                    BigDecimal unitRate = BillUnitHelper.getUnitRateConv(materialmasterid,
                            (Long) rowbaseUnit.getPkValue(), (Long) rowUnit.getPkValue(), this.unitCacheMap);
                    accBigDecimal = PrecisionAccountHelper.dealWithprecision(rowUnit, accBigDecimal.multiply(unitRate));
                } else if (this.unittran && materialSame && UNITQTYFIELDS.contains(key)) {
                    DynamicObject rowUnitValue = invacc.getDynamicObject("unit");

                    // Converts from the balance unit into the selected row's unit.
                    BigDecimal unitRate = BillUnitHelper.getUnitRateConv(materialmasterid, (Long) rowUnitValue.getPkValue(),
                            (Long) unitValue.getPkValue(), this.unitCacheMap);
                    accBigDecimal = PrecisionAccountHelper.dealWithprecision(unitValue, accBigDecimal.multiply(unitRate));
                }

                // Without a match, the new row takes the full balance quantity.
                BigDecimal qtyValue = accBigDecimal;
                if (isMatch) {
                    BigDecimal reqQty = billQtyMap.get(currentKey);
                    // Earlier rows may have drawn more than the demand, so a negative remainder
                    // counts as zero.
                    if (reqQty.compareTo(BigDecimal.ZERO) < 0) {
                        reqQty = BigDecimal.ZERO;
                    }
                    if ("proqty".equals(qtyRule)) {
                        qtyValue = accBigDecimal;
                    } else {
                        // Example: remaining demand 4 and stock 6 give 4 and leave 0, so the next
                        // matched record gets 0.
                        qtyValue = reqQty.compareTo(accBigDecimal) > 0 ? accBigDecimal : reqQty;
                    }

                    //匹配的数量需要抵扣单据数量
                    if (qtyValue.compareTo(BigDecimal.ZERO) > 0) {
                        // Under proqty the remainder can go below zero; the next read clamps it to
                        // zero.
                        billQtyMap.put(currentKey, reqQty.subtract(qtyValue));
                    }
                }

                if (AVBFIELDS.contains(key)) {
                    avbQtyMap.put(currentKey, qtyValue);
                } else if (QTYFIELDS.contains(key)) {
                    qtyMap.put(currentKey, qtyValue);
                }
                // Later looked up by setBillQtyByDirFromQty to find the bill fields for qty and
                // qty2nd.
                invQtyMap.put(key, currentKey);
                setModelValue(view, model, newRow, currentKey, qtyValue, key);
                if (StringUtils.isNotEmpty(returnKey)) {
                    setModelValue(view, model, newRow, returnKey, qtyValue, key);
                }
                continue;
            }
            setModelValue(view, model, newRow, currentKey, accValue, key);
            if (StringUtils.isNotEmpty(returnKey)) {
                setModelValue(view, model, newRow, returnKey, accValue, key);
            }

            if (isUseLotMF && "lotnum".equals(key)) {
                Long invaccId = invacc.getLong("id");
                setLotIdValue(model, newRow, invaccId);
            }
        }

        //物料相同时复制选中行的其余字段
        setNotAccFields(model, returnFields, selectRow, newRow, materialSame, relateReturnFields);
        //扩展字段
        setExpandUpdateFields(view, model, newRow, invacc);
        // Quantity events fire only after every other field, including copied and extra fields, is
        // in place.
        setBillQtyByDirFromQty(view, model, newRow, qtyMap, invQtyMap, "qty", "qty2nd");
        setBillQtyByDirFromQty(view, model, newRow, avbQtyMap, invQtyMap, "avbqty", "avbqty2nd");
        // The app hook receives both the selected row and the new row.
        if (enableApps.contains(appid)) {
            DispatchServiceHelper.invokeBizService("scmc", appid, "InvqueryService", "afterReturnRow",
                    new Object[] {view, entrykey, selectRow, newRow, operatekey});
        }
    }

    //复制选中行的来源关联字段
    private void copySouceFiledsInfo(IFormView view, IDataModel model, int currentRow, int newRow) {
        // Copies the listed source fields the entry has from the selected row onto the new row's
        // data object, in init mode, and refreshes each copied cell.
        model.beginInit();
        DynamicObject rowData = model.getEntryRowEntity(entrykey, currentRow);
        DynamicObject newRowData = model.getEntryRowEntity(entrykey, newRow);
        // Marks the new row's entity state as push-changed before the source fields are set on it.
        newRowData.getDataEntityState().setPushChanged(true);
        Map<String, IDataEntityProperty> allEntryFields = model.getDataEntityType().getAllEntities().get(entrykey).getFields();
        for (String key : SCMC_SOURCE_COLS) {
            // Fields missing from this entry are skipped, so one list serves many bill types.
            if (allEntryFields.containsKey(key)) {
                newRowData.set(key, rowData.get(key));
                view.updateView(key, newRow);
            }
        }
        model.endInit();
    }

    /**
     * Writes the quantity for the balance key invQtyCol outside init mode, so the change events
     * run once.
     */
    private void setBillQty(IDataModel model, int row, Map<String, BigDecimal> qtyMap, Map<String, String> invQtyMap,
            String invQtyCol) {
        // null means no such quantity field was processed for this row, and nothing is written.
        String invQtyBillCol = invQtyMap.get(invQtyCol);
        if (invQtyBillCol != null) {
            model.beginInit();
            // 先初始化为-1，确保随后的赋值触发值变化
            model.setValue(invQtyBillCol, BigDecimal.ONE.negate(), row);
            model.endInit();
            // This write is outside init mode, so unlike the loop writes it raises the field's
            // change events.
            model.setValue(invQtyBillCol, qtyMap.get(invQtyBillCol), row);
        }
    }

    /**
     * Sets the quantity through setBillQty, then writes the matching secondary quantity in init
     * mode, either zero or the collected value floored at zero.
     */
    private void setBillQtyByDirFromQty(IFormView view, IDataModel model, int setRow,
                                         Map<String, BigDecimal> qtyMap, Map<String, String> invQtyMap, String qtyCol, String qty2ndCol) {
        //数量字段赋值
        setBillQty(model, setRow, qtyMap, invQtyMap, qtyCol);
        // Bill field that holds the secondary quantity, if one was filled.
        String qty2ndBillCol = invQtyMap.get(qty2ndCol);

        //如果没有库存对应的辅助数量字段，不再继续
        if (qty2ndBillCol == null) {
            return;
        }
        //选中行有数量但无辅助数量时，辅助数量置为0
        if (updateQty2ndZero) {
            // The selected row carried no secondary quantity, so new values are not carried in
            // either.
            setModelValue(view, model, setRow, qty2ndBillCol, BigDecimal.ZERO, qty2ndCol);

        } else if (qty2ndBillCol != null) {
            //辅助数量为负数时置为0
            BigDecimal avbqty2ndValue = qtyMap.get(qty2ndBillCol).compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : qtyMap.get(qty2ndBillCol);
            // Negative secondary quantities are written as zero.
            setModelValue(view, model, setRow, qty2ndBillCol, avbqty2ndValue, qty2ndCol);
        }
    }

    /**
     * Searches the bill's entities for a link entry whose parent is the target entry.
     */
    private String getLinkEntityKey() {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billtype);
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        for (EntityType entity : allEntities.values()) {
            if (entity instanceof LinkEntryType && entrykey.equals(entity.getParent().getName())) {
                return entity.getName();
            }
        }
        return "";
    }

    /**
     * Returns the link rows of the selected entry row.
     */
    private DynamicObjectCollection getSrcRowRelation(IDataModel model) {
        DynamicObjectCollection entrys = model.getEntryEntity(entrykey);
        DynamicObject selectedEntry = entrys.get(row);
        return selectedEntry.getDynamicObjectCollection(entrykey_lk);
    }

    /**
     * Adds to the new row one link row per source link, copying the seq, stableid, sbillid and sid
     * fields; the names come from the link entry name, for example link entry L gives L_sid.
     */
    private void copyEntryRelation(IDataModel model, int setRow, DynamicObjectCollection srcEntryLks) {
        if (srcEntryLks != null && !srcEntryLks.isEmpty()) {
            DynamicObject entry = model.getEntryEntity(entrykey).get(setRow);
            DynamicObjectCollection newEntryLk = entry.getDynamicObjectCollection(entrykey_lk);

            for (DynamicObject srcEntryLk : srcEntryLks) {
                // A new object of the same type is built, so the two rows do not share link
                // objects.
                DynamicObject newLk = new DynamicObject(srcEntryLk.getDynamicObjectType());
                newLk.set("seq", srcEntryLk.get("seq"));
                newLk.set(entrykey_lk + "_stableid", srcEntryLk.get(entrykey_lk + "_stableid"));
                newLk.set(entrykey_lk + "_sbillid", srcEntryLk.get(entrykey_lk + "_sbillid"));
                newLk.set(entrykey_lk + "_sid", srcEntryLk.get(entrykey_lk + "_sid"));
                newEntryLk.add(newLk);
            }
        }
    }

    /**
     * Applies each extra rule to the row: acc copies a balance property, fix writes the literal
     * text, and other types are ignored.
     */
    private void setExpandUpdateFields(IFormView view, IDataModel model, int row, DynamicObject invacc){
        for (Map<String, String> field : expandUpdateFields) {
            String currentkey = field.get(EXPANDUPDATE_KEY);
            String type = field.get(EXPANDUPDATE_TYPE);
            String formula = field.get(EXPANDUPDATE_FORMULA);
            Object value;
            switch (type) {
                case EXPANDUPDATE_ACC:
                    // The balance property name is passed as the source key, so NOTUPDATEFIELDS
                    // decides whether the write raises events.
                    value = invacc.get(formula);
                    setModelValue(view, model, row, getPureKey(currentkey), value, formula);
                    break;
                case EXPANDUPDATE_FIX:
                    // 固定值
                    setModelValue(view, model, row, getPureKey(currentkey), formula, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes a value and refreshes the cell; a field in NOTUPDATEFIELDS, or a null source key, is
     * written in init mode with no change events.
     */
    private void setModelValue(IFormView view, IDataModel model, int row, String currentKey,Object value, String invaccCol){
        // 不更新字段在初始化模式下赋值，不触发值更新事件
        if (invaccCol != null && !NOTUPDATEFIELDS.contains(invaccCol)) {
            // Ordinary fields raise change events, so dependent fields update.
            model.setValue(currentKey, value, row);
        } else {
            model.beginInit();
            model.setValue(currentKey, value, row);
            model.endInit();
        }
        // Refreshes only this cell, since cell refresh is paused during the fill.
        view.updateView(currentKey, row);
    }

    /**
     * Always false, so new rows are created in init mode with no events.
     */
    private boolean isFireEventAfterAddRow() {
        return false;
    }

    /**
     * True only when an enabled record with this number exists in the app-level parameter table.
     */
    private static boolean isEnableScmParam(String number) {
        QFilter qFilter = new QFilter("number", "=", number);
        // 仅启用的参数生效
        qFilter.and("enable", "=", true);
        return QueryServiceHelper.exists("sbs_scmcapplevelparam", qFilter.toArray());
    }

}
