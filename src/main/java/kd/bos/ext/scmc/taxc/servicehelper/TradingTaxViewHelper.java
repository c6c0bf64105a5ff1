/*
 * Keeps a form's trading-tax results in the page cache and recalculates them on a background
 * thread. Callers queue entry row indexes, or the whole-bill flag, in two comma-separated
 * page-cache queues: one for rows that need the tax-code service and one for amount-only
 * recalculation. startConsumer launches a worker unless the consumer flag says one is running. The
 * worker drains the tax-code queue first and then the amount queue, merging results into one map
 * keyed by entry id. It then writes that map back to the "taxresult" cache, and also to the
 * backend cache for pushed-down bills. Other methods set or read page-cache flags and cache
 * per-page lookups of taxpayer type and tracing-tax settings.
 */
package kd.bos.ext.scmc.taxc.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.taxc.TaxCalcEnum;
import kd.bos.ext.scmc.threadpool.SCMCTaskType;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.util.StringUtils;

/**
 * 订单税务工具类【业务】
 */
public class TradingTaxViewHelper {
    private static Log logger = LogFactory.getLog(TradingTaxViewHelper.class);
    //动态表单是否正在调用微服务开始
    private static final String CONSUMER_START_KEY = "CONSUMER_START";
    //开始，表示消费线程正在运行
    private static final String CONSUMER_START = "start";

    /**
     * Separator for both row queues. Queued values are zero-based entry row indexes joined by
     * this, or the whole-bill flag followed by it.
     */
    private static final String LINE_SPLIT = ",";

    /**
     * When queued, this flag replaces the whole queue. A whole-bill run covers every row, so the
     * row indexes queued before it are dropped.
     */
    private static final String ALL_LINE_FLAG = "999999999"; //全单分录行的特定值flag

    /**
     * Queue of rows needing only amount recalculation. consumeTaxAmountSeqCache reads and removes
     * it in one step.
     */
    private static final String CALC_TAXAMOUNT_SEQ_CACHE = "calc_taxamount_seq_cache";

    /**
     * Queue of rows needing the tax-code service. consumeTaxCodeSeqCache reads and removes it in
     * one step.
     */
    private static final String CALC_TAXCODE_SEQ_CACHE = "calc_taxcode_seq_cache";

    /**
     * If any of these four factor keys holds a non-null value, taxFactorHasOverloaded returns
     * true, and only then does invokeCalcTaxCodeThread queue anything.
     */
    public static final String HEAD_CALC_FACTOR_CACHEKEY = "head_calc_factor_cachekey";

    public static final String ENTRY_CALC_FACTOR_CACHEKEY = "entry_calc_factor_cachekey";

    public static final String HEAD_CALC_BASEFACTOR_CACHEKEY = "head_calc_basefactor_cachekey";

    public static final String ENTRY_CALC_BASEFACTOR_CACHEKEY = "entry_calc_basefactor_cachekey";

    /**
     * 刷新税务页签
     */
    public static void invokeRefreshTax(IFormView view) {
        // Set before the tax view is looked up, so isNeedRefresh reports true even when the tax
        // sub-page is not open.
        view.getPageCache().put("isrefresh", "true");
        // The tax sub-page id is the form's page id plus "_tax", e.g. page "p1" gives "p1_tax".
        IFormView taxView = view.getView(getTaxPageID(view));
        if (taxView != null) {
            // A failure to start progress or send the action is only logged at info level, so the
            // caller continues normally.
            try {
                taxView.invokeOperation("startprogress");
                view.sendFormAction(taxView);
            } catch (Exception e) {
                logger.info("税务明细加载失败，请重新打开界面。");
            }
        }
    }

    public static String getTaxPageID(IFormView view) {
        return new StringBuilder(view.getPageId()).append("_").append("tax").toString();
    }

    /**
     * 创建税务信息并回调插件【税务页签计算及回写明细】
     */
    public static String createTradingTaxInfo(IFormView view, boolean isRefresh) {
        // Stays null when the bill has no tax entry key or no records were produced, and the cache
        // is cleared in the second case.
        String tradingTaxCache = null;
        String taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(view.getModel().getDataEntityType().getName(), view);//税务页签分录key
        if (StringUtils.isNotEmpty(taxEntryKey)) {
            Map<Object, DynamicObject> tradingTaxRecordMap = createTradingTaxInfo(view, view.getModel().getDataEntity());

            if (tradingTaxRecordMap != null && tradingTaxRecordMap.size() > 0) {
                DynamicObject[] tradingTaxRecordArray = tradingTaxRecordMap.values().toArray(new DynamicObject[tradingTaxRecordMap.size()]);
                // Serializes every record into one cache string. The null second argument is
                // passed through as is.
                tradingTaxCache = TradingTaxServiceHelper.generateTradingTaxCache(tradingTaxRecordArray, null);
                //业务税务缓存更新
                refreshAllTaxRecordCache(view, tradingTaxCache);
            } else {
                //清空税务结果缓存
                removeAllTaxRecordCache(view);
            }
            // The callback flag is set whether the records were refreshed or cleared, so the
            // plugin is called back in both cases.
            invokeCallback(view);
            if(isRefresh) {
                invokeRefreshTax(view);
            }
        }
        return tradingTaxCache;
    }

    /**
     * Generates primary keys on the given bill and on the model's tax-entry rows before
     * calculating, so results can be keyed by entry id. Returns an empty map when there is no tax
     * entry key or the service returns nothing; otherwise it returns the service's map after
     * loading referenced data.
     */
    public static Map<Object, DynamicObject> createTradingTaxInfo(IFormView view, DynamicObject bill) {
        String taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(view.getModel().getDataEntityType().getName(), view);//税务页签分录key
        if (StringUtils.isNotEmpty(taxEntryKey)) {
            TradingTaxServiceHelper.genPKValue(bill);
            DynamicObjectCollection col = view.getModel().getEntryEntity(taxEntryKey);
            if(col != null && col.size() > 0) {
                col.forEach(entryInfo -> {
                    TradingTaxServiceHelper.genPKValue(entryInfo);
                });
            }

            // Runs the full-bill tax service on the single bill passed in. This may be a snapshot
            // rather than the live model entity.
            Map<Object, DynamicObject> tradingTaxRecordMap = TradingTaxCalcHelper.billTaxService(new DynamicObject[]{bill});
            if (tradingTaxRecordMap.size() > 0) {
                DynamicObject[] tradingTaxRecordArray = tradingTaxRecordMap.values().toArray(new DynamicObject[tradingTaxRecordMap.size()]);
                // Referenced data is loaded into the records in place, so the returned map holds
                // the filled-in objects.
                TradingTaxServiceHelper.loadCompleteObject(TradingTaxServiceHelper.buildRefLoader(), tradingTaxRecordArray);
                return tradingTaxRecordMap;
            }
        }
        return new HashMap<>();
    }

    /**
     * 设置回调
     *
     * @param view 动态表单界面
     */
    public static void invokeCallback(IFormView view) {
        // The callback flag is removed again by closeCallback.
        view.getPageCache().put("need_callback", "true");
    }

    /**
     * 标识线程正在刷新税务
     *
     * @param view 动态表单界面
     */
    public static void invokeThreadRefresh(IFormView view) {
        // Cleared by closeThreadRefresh, which afterInvokeCalcTax calls only after results were
        // cached without error.
        view.getPageCache().put("is_thread_refresh", "true");
    }

    /**
     * 是否需要刷新
     *
     * @param pageCache 页面缓存
     * @return isNeedRefresh
     */
    public static boolean isNeedRefresh(IPageCache pageCache) {
        // Only the exact string "true" counts. A missing key gives false.
        return "true".equals(pageCache.get("isrefresh"));
    }

    /**
     * 线程关闭是否刷新标记
     *
     * @param pageCache 页面缓存
     */
    public static void closeThreadRefresh(IPageCache pageCache) {
        pageCache.remove("is_thread_refresh");
    }

    /**
     * 判断是否需要刷新
     *
     * @param pageCache 页面缓存
     * @return isNeedThreadRefresh
     */
    public static boolean isNeedThreadRefresh(IPageCache pageCache) {
        return "true".equals(pageCache.get("is_thread_refresh"));
    }


    /**
     * 不需要回调
     *
     * @param view 动态表单界面
     */
    public static void closeCallback(IFormView view) {
        view.getPageCache().remove("need_callback");
    }

    /**
     * 获取界面上所有税务信息
     *
     * @param view               视图
     * @param tracingTaxEntity 税务对象标识
     * @return 单据交易税务明细
     */
    public static List<DynamicObject> getAllTaxDetail(IFormView view, String tracingTaxEntity) {
        // "taxresult" holds a JSON map from entry id, as a string, to a serialized tax record.
        String taxResult = view.getPageCache().get("taxresult");
        List<DynamicObject> taxDetailList = new ArrayList<>();// 返回值
        if (StringUtils.isNotEmpty(taxResult)) {
            MainEntityType tracingTaxType = EntityMetadataCache.getDataEntityType(tracingTaxEntity);//交易税务记录
            Map<String, String> taxResultMap = SerializationUtils.fromJsonString(taxResult, Map.class);
            //与当前业务单据上面的分录key
            String taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(view.getModel().getDataEntityType().getName(), view);//税务页签分录key
            if (StringUtils.isNotEmpty(taxEntryKey)) {
                //从页面获取
                DynamicObjectCollection taxEntryCollection = view.getModel().getEntryEntity(taxEntryKey);
                // Walks the current page rows in order, so the list follows row order. Rows with
                // no positive id or no cached record are skipped, and cached records for rows no
                // longer on the page are ignored.
                for (DynamicObject entry : taxEntryCollection) {
                    Long entryId = entry.getLong("id");
                    if (entryId != null && entryId > 0) {
                        //从缓存中获取
                        String taxRecordStr = taxResultMap.get(String.valueOf(entryId));
                        if (StringUtils.isNotEmpty(taxRecordStr)) {
                            DataEntityDeserializerOption option = new DataEntityDeserializerOption();
                            // Entity state is not restored, so the records come back without their
                            // persisted or changed flags from serialization.
                            option.setIncludeDataEntityState(false);
                            DynamicObject taxRecord = (DynamicObject) DataEntitySerializer.deSerializerFromString(taxRecordStr, tracingTaxType, option);
                            taxDetailList.add(taxRecord);
                        }
                    }
                }
            }
        }
        return taxDetailList;
    }

    /**
     * 刷新界面所有税务记录缓存
     *
     * @param view            界面
     * @param tradingTaxCache 交易税务记录
     */
    public static void refreshAllTaxRecordCache(IFormView view, String tradingTaxCache) {
        // Always written to the page cache. For bills opened from a push-down source it is also
        // written to the backend cache, keyed by entity name and bill id.
        view.getPageCache().put("taxresult", tradingTaxCache);
        String isBOTP = (String) view.getFormShowParameter().getCustomParam("botptag_of_datasource");
        if ("true".equals(isBOTP)) {
            String billentity = view.getModel().getDataEntityType().getName();
            // billID is null when the model has no id value, and that null is passed to the
            // backend cache as the key.
            String billID = view.getModel().getValue("id") != null ? String.valueOf(view.getModel().getValue("id")) : null;
            //后台需要的map
            Map<String, String> taxResultMap = SerializationUtils.fromJsonString(tradingTaxCache, Map.class);
            TradingTaxServiceHelper.putBackEndCache(billentity, billID, taxResultMap);
        }
    }

    /**
     * 删除界面所有税务记录缓存
     *
     * @param view 界面
     */
    public static void removeAllTaxRecordCache(IFormView view) {
        // For pushed-down bills that have an id, the backend entry is overwritten with an empty
        // map, so both caches end up empty.
        view.getPageCache().remove("taxresult");
        String isBOTP = (String) view.getFormShowParameter().getCustomParam("botptag_of_datasource");
        if ("true".equals(isBOTP)) {//是下推单据的情况
            IDataModel model = view.getModel();
            if (model != null && model.getValue("id") != null) {
                TradingTaxServiceHelper.putBackEndCache(view.getModel().getDataEntityType().getName(), String.valueOf(model.getValue("id")), new HashMap<>());
            }
        }
    }

    /**
     * 生成单据及分录主键后，异步消费缓存中待计算的分录行，并刷新税务记录缓存
     * tracingTaxEntity 税务对象标识
     */
    public static void startConsumer(IFormView view, String tracingTaxEntity) {
        IDataModel model = view.getModel();
        String taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(model.getDataEntityType().getName(), view);//税务页签分录key
        if (StringUtils.isEmpty(taxEntryKey)) {
            logger.info("startConsumer fail, taxEntryKey is empty");
            return;
        }
        // Keys are generated before any queued row is processed, so each entry has an id the
        // merged results can be keyed by.
        TradingTaxServiceHelper.genPKValue(model.getDataEntity(true));//生成主键
        DynamicObject doc = model.getDataEntity(true);
        DynamicObjectCollection calcTaxEntry = doc.getDynamicObjectCollection(taxEntryKey);
        if(calcTaxEntry != null && calcTaxEntry.size() > 0) {
            calcTaxEntry.forEach(entryInfo -> {
                TradingTaxServiceHelper.genPKValue(entryInfo);
            });
        }

        // The callback, refresh and thread-refresh flags are set before the worker starts. The
        // thread-refresh flag is cleared only by afterInvokeCalcTax on success.
        invokeCallback(view);
        invokeRefreshTax(view);
        invokeThreadRefresh(view);
        // Collects every row index and flag seen in both loops, so afterInvokeCalcTax knows which
        // rows to rewrite in the cache.
        Set<String> totalTaxTotalSeqs = new HashSet<>();
        String consumerStartCache = view.getPageCache().get(CONSUMER_START_KEY);
        // The running flag is checked here but set inside the worker, so it only marks a worker
        // that has already begun.
        if (!CONSUMER_START.equals(consumerStartCache)) {
            // The worker runs with a thread-pool request context built on the calling thread.
            RequestContext rc = RequestContextCreator.createForThreadPool();
            Runnable runnable = new RequestContextRunnable(
                    () -> {
                        long threadStartTime = System.currentTimeMillis();
                        view.getPageCache().put(CONSUMER_START_KEY, CONSUMER_START);
                        // Takes the whole queue string at this moment and clears it. Rows queued
                        // later are picked up by the next loop pass.
                        String consumeTaxCodeSeqCache = consumeTaxCodeSeqCache(view.getPageCache());
                        Exception mServiceException = null;
                        Map<Object, DynamicObject> tradingTaxAllRecordsMap = new HashMap<>();//用于汇总计算结果
                        String taxResult = view.getPageCache().get("taxresult");
                        MainEntityType tradingRecordEntityType;
                        if(StringUtils.isEmpty(tracingTaxEntity)){
                            tradingRecordEntityType = EntityMetadataCache.getDataEntityType(getTracingTaxEntity());
                        }else {
                            tradingRecordEntityType = EntityMetadataCache.getDataEntityType(tracingTaxEntity);
                        }

                        // Seeds the map with the current cached results, so a partial
                        // recalculation replaces only the affected rows and keeps the rest.
                        if (StringUtils.isNotEmpty(taxResult)) {
                            Map<String, String> tradingTaxRecordsMap = SerializationUtils.fromJsonString(taxResult, Map.class);
                            tradingTaxRecordsMap.forEach((key, taxRecordStr) -> {
                                if (StringUtils.isNotEmpty(taxRecordStr)) {
                                    DataEntityDeserializerOption option = new DataEntityDeserializerOption();
                                    option.setIncludeDataEntityState(false);
                                    DynamicObject taxRecord = (DynamicObject) DataEntitySerializer.deSerializerFromString(taxRecordStr, tradingRecordEntityType, option);
                                    // Cache keys are entry ids as strings. They are turned into
                                    // Long values so they match the ids used by the removals
                                    // below.
                                    tradingTaxAllRecordsMap.put(Long.valueOf(key), taxRecord);
                                }
                            });
                        }

                        //需要调用微服务的行
                        while (StringUtils.isNotEmpty(consumeTaxCodeSeqCache)) {
                            // A fresh snapshot is taken each pass, so every batch sees the latest
                            // edits.
                            DynamicObject cloneBill = model.getDataEntity(true);
                            try {
                                Set<String> totalTaxCodeSeqs = new HashSet<>();//累计需要计算的分录行
                                // For example, "2,5,2" splits into "2","5","2", and the dedup
                                // leaves "2","5". Likewise "999999999,,3" leaves "999999999","3".
                                String[] taxCodeSeqs = consumeTaxCodeSeqCache.split(",");
                                taxCodeSeqs = distinctAndFilterEmpty(taxCodeSeqs);
                                boolean isAllLine = false;//至少这批次计算结果有一个是全部
                                for (String taxCodeSeq : taxCodeSeqs) {
                                    if (ALL_LINE_FLAG.equals(taxCodeSeq)) {
                                        isAllLine = true;
                                    }
                                    totalTaxCodeSeqs.add(taxCodeSeq);
                                }
                                totalTaxTotalSeqs.addAll(totalTaxCodeSeqs);
                                long serviceStartTime = System.currentTimeMillis();
                                // A whole-bill batch throws away everything gathered so far,
                                // including the seeded cache, and keeps only the fresh full
                                // result.
                                if (isAllLine) {
                                    Map<Object, DynamicObject> result = createTradingTaxInfo(view, cloneBill);
                                    tradingTaxAllRecordsMap.clear();
                                    tradingTaxAllRecordsMap.putAll(result);
                                } else {
                                    DynamicObjectCollection entryInfos = cloneBill.getDynamicObjectCollection(taxEntryKey);//分录所有行
                                    int entrySize = entryInfos.size();
                                    // Each index is a zero-based position in the snapshot's entry
                                    // rows, and indexes at or beyond the row count are ignored.
                                    // Old results for those rows are removed first, so rows the
                                    // partial service no longer returns do not keep stale records.
                                    for (String taxCodeSeq : totalTaxCodeSeqs) {
                                        // A non-numeric value throws here. The exception is caught
                                        // below and counted as a service failure.
                                        int seq = Integer.parseInt(taxCodeSeq);
                                        if(seq < entrySize) {
                                            Object entryID = entryInfos.get(Integer.parseInt(taxCodeSeq)).get("id");
                                            if (entryID != null) {
                                                tradingTaxAllRecordsMap.remove(entryID);
                                            }
                                        }
                                    }
                                    tradingTaxAllRecordsMap.putAll(TradingTaxCalcHelper.billPartTaxService(cloneBill, taxCodeSeqs));//更新计算结果
                                }
                                logger.info("pageId=" + view.getPageId() + "，调用微服务耗时：" + (System.currentTimeMillis() - serviceStartTime));
                            } catch (Exception e) {
                                mServiceException = e;
                            }
                            try {
                                Thread.sleep(200L);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                            consumeTaxCodeSeqCache = consumeTaxCodeSeqCache(view.getPageCache());
                        }
                        //不需要调用微服务的行
                        String consumeTaxAmountSeqCache = consumeTaxAmountSeqCache(view.getPageCache());
                        while (StringUtils.isNotEmpty(consumeTaxAmountSeqCache)) {
                            DynamicObject cloneBill = model.getDataEntity(true);
                            try {
                                Set<String> totalTaxAmountSeqs = new HashSet<>();//累计需要计算的分录行
                                String[] taxAmountSeqs = consumeTaxAmountSeqCache.split(",");
                                taxAmountSeqs = distinctAndFilterEmpty(taxAmountSeqs);
                                boolean isAllLine = false;//至少这批次计算结果有一个是全部
                                for (String taxAmountSeq : taxAmountSeqs) {
                                    if (ALL_LINE_FLAG.equals(taxAmountSeq)) {
                                        isAllLine = true;
                                    }
                                    totalTaxAmountSeqs.add(taxAmountSeq);
                                }
                                totalTaxTotalSeqs.addAll(totalTaxAmountSeqs);//累计需要计算的分录行
                                long serviceStartTime = System.currentTimeMillis();
                                if (isAllLine) {
                                    // The accumulated map is handed to the service rather than
                                    // replaced. Whatever the service does to it carries into the
                                    // final cache write. A null row list stands for the whole
                                    // bill.
                                    TradingTaxCalcHelper.billPartTaxAmountService(cloneBill, null, tradingTaxAllRecordsMap);
                                }else{
                                    TradingTaxCalcHelper.billPartTaxAmountService(cloneBill, taxAmountSeqs, tradingTaxAllRecordsMap);
                                }
                                logger.info("pageId=" + view.getPageId() + "，调用微服务耗时：" + (System.currentTimeMillis() - serviceStartTime));
                            } catch (Exception e) {
                                mServiceException = e;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                            consumeTaxAmountSeqCache = consumeTaxAmountSeqCache(view.getPageCache());
                        }
                        // The flag is removed before the results are written, so a startConsumer
                        // call during the write can start another worker.
                        view.getPageCache().remove(CONSUMER_START_KEY);
                        long cacheStartTime = System.currentTimeMillis();
                        afterInvokeCalcTax(tradingTaxAllRecordsMap, mServiceException, totalTaxTotalSeqs, view);
                        logger.info("pageId=" + view.getPageCache().getPageId() + "，缓存微服务数据耗时：" + (System.currentTimeMillis() - cacheStartTime));
                        logger.info("自动服务异步执行结束，pageId=" + view.getPageCache().getPageId() + "，总耗时：" + (System.currentTimeMillis() - threadStartTime));
                    }, rc);
            runnable = ThreadLifeCycleManager.wrapRunnable(runnable);
            SCMCThread scmcThread = SCMCThread.get(SCMCTaskType.SCMC_COMMON);
            scmcThread.execute(runnable);
        } else {
            logger.info("calcTax Thread is on progess");
        }
    }

    /**
     * Read and remove are two separate cache calls. A value put between them is removed without
     * being returned.
     */
    private static String consumeTaxCodeSeqCache(IPageCache pageCache) {
        String calc_taxcode_seq = pageCache.get(CALC_TAXCODE_SEQ_CACHE);
        pageCache.remove(CALC_TAXCODE_SEQ_CACHE);
        return calc_taxcode_seq;
    }

    /**
     * Default tracing-tax entity, used when the caller passes an empty one.
     */
    private static String getTracingTaxEntity(){
        return "msbd_tradingtaxrecord";
    }

    /**
     * A null array gives an empty array. Empty items, such as the gap in "999999999,,3", are
     * dropped and duplicates removed while keeping first-seen order.
     */
    private static String[] distinctAndFilterEmpty(String[] taxCodeSeqs) {
        if(taxCodeSeqs == null) {
            return new String[0];
        }
        return Arrays.stream(taxCodeSeqs)
                .filter(StringUtils::isNotEmpty)
                .distinct()
                .toArray(String[]::new);
    }

    private static String consumeTaxAmountSeqCache(IPageCache pageCache) {
        String calc_taxamount_seq = pageCache.get(CALC_TAXAMOUNT_SEQ_CACHE);
        pageCache.remove(CALC_TAXAMOUNT_SEQ_CACHE);
        return calc_taxamount_seq;
    }

    /**
     * 处理计算结果：
     * 1、成功：刷新税务记录缓存，并关闭线程刷新标记
     * 2、调用异常：仅记录日志，不缓存计算结果
     */
    private static void afterInvokeCalcTax(Map<Object, DynamicObject> tradingTaxRecordMap, Exception mServiceException, Set<String> totalTaxCodeSeqs, IFormView view) {
        IPageCache pageCache = view.getPageCache();
        // On failure nothing is cached and the thread-refresh flag stays set.
        if (mServiceException != null) {
            logger.info("自动服务调用异常 pageId=" + view.getPageId() + "，key=" + mServiceException);
            return;
        }
        // If any batch in either queue was whole-bill, no id list is passed, so the cache is
        // rebuilt from the whole map. Otherwise only the listed entry ids are refreshed.
        if (totalTaxCodeSeqs.contains(ALL_LINE_FLAG)) {
            String taxResult = pageCache.get("taxresult");
            String tradingTaxCacheStr = TradingTaxServiceHelper.refreshTradingTaxCache(tradingTaxRecordMap, taxResult, null);
            refreshAllTaxRecordCache(view, tradingTaxCacheStr);
        } else {
            String entryKey = TradingTaxServiceHelper.getTaxEntryKey(view.getModel().getDataEntityType().getName(), view);//交易分录KEY
            List<Long> bizEntryIds = new ArrayList<>();
            DynamicObjectCollection entryInfos = view.getModel().getEntryEntity(entryKey);//分录所有行
            // Indexes are mapped against the live page rows, not the worker's snapshots, so rows
            // inserted or deleted meanwhile shift which ids are picked.
            int entrySize = entryInfos.size();
            for (String taxCodeSeq : totalTaxCodeSeqs) {
                int seq = Integer.parseInt(taxCodeSeq);
                if(seq < entrySize) {
                    // For example, seqs {"0","3"} on a page with three rows add only row 0's id,
                    // because 3 is out of range.
                    bizEntryIds.add(entryInfos.get(Integer.parseInt(taxCodeSeq)).getLong("id"));
                }
            }
            String taxResult = view.getPageCache().get("taxresult");
            String tradingTaxCacheStr = TradingTaxServiceHelper.refreshTradingTaxCache(tradingTaxRecordMap, taxResult, bizEntryIds);
            refreshAllTaxRecordCache(view, tradingTaxCacheStr);
        }
        try {
            // Waits 500 ms after writing the cache before clearing the thread-refresh flag.
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        closeThreadRefresh(pageCache);// 线程刷新标记关闭
    }

    /**
     * 设置需要计算税额的行号
     */
    public static void setCalcTaxCodeLine(IFormView view, String line) {
        // Overwrites the queue with "999999999,". A later row append gives "999999999,,3", whose
        // empty item distinctAndFilterEmpty drops.
        if (ALL_LINE_FLAG.equals(line)) { //有一个新增全单计算
            view.getPageCache().put(CALC_TAXCODE_SEQ_CACHE, ALL_LINE_FLAG + LINE_SPLIT);
        } else {
            // Appends with a leading separator only when the queue is non-empty, e.g. "1" plus "4"
            // gives "1,4".
            String calc_taxcode_seq = view.getPageCache().get(CALC_TAXCODE_SEQ_CACHE);
            if (StringUtils.isNotEmpty(calc_taxcode_seq)) {
                calc_taxcode_seq += LINE_SPLIT + line;
                view.getPageCache().put(CALC_TAXCODE_SEQ_CACHE, calc_taxcode_seq);
            } else {
                view.getPageCache().put(CALC_TAXCODE_SEQ_CACHE, line);
            }
        }
    }

    /**
     * 设置需要计算税额（本位币/不含税）的行号
     */
    public static void setCalcTaxAmountLine(IFormView view, String line) {
        // Same replace-on-whole-bill rule as setCalcTaxCodeLine, applied to the amount queue.
        if (ALL_LINE_FLAG.equals(line)) { //有一个新增全单计算
            view.getPageCache().put(CALC_TAXAMOUNT_SEQ_CACHE, ALL_LINE_FLAG + LINE_SPLIT);
        } else {
            String calc_taxamount_seq = view.getPageCache().get(CALC_TAXAMOUNT_SEQ_CACHE);
            if (StringUtils.isNotEmpty(calc_taxamount_seq)) {
                calc_taxamount_seq += LINE_SPLIT + line;
                view.getPageCache().put(CALC_TAXAMOUNT_SEQ_CACHE, calc_taxamount_seq);
            } else {
                view.getPageCache().put(CALC_TAXAMOUNT_SEQ_CACHE, line);
            }
        }
    }

    /**
     * 计算微服务税额请求的行
     *
     * @param view         view
     * @param rows         选择的行
     * @param taxCalcEnum  计算类型
     */
    public static void invokeCalcTaxCodeThread(IFormView view, int[] rows, TaxCalcEnum taxCalcEnum, String tracingTaxEntity) {
        // Nothing is queued and no worker starts when either argument is null.
        if (taxCalcEnum == null || view == null) {
            return;
        }

        // Without any factor cache key, no row is queued and no worker starts.
        if (!taxFactorHasOverloaded(view)) { // 不存在过载因子时不计算
            return;
        }
        //计算分录
        if (rows != null && rows.length > 0 && onlyCheckTaxOrgTaxpayerTypeNull(view)) {
            String areaKey = CALC_TAXAMOUNT_SEQ_CACHE;
            // Only an enum whose text is "taxcode" goes to the tax-code queue. Every other value
            // goes to the amount queue.
            if ("taxcode".equals(taxCalcEnum.toString())) {
                areaKey = CALC_TAXCODE_SEQ_CACHE;
            }
            StringBuilder rowkey = new StringBuilder();
            rowkey.append(rows[0]);
            for (int i = 1; i < rows.length; i++) {
                rowkey.append(",").append(rows[i]);
            }
            String calc_taxcode_seq = view.getPageCache().get(areaKey);

            if (StringUtils.isNotEmpty(calc_taxcode_seq)) {
                calc_taxcode_seq = calc_taxcode_seq + "," + rowkey;
                view.getPageCache().put(areaKey, calc_taxcode_seq);
            } else {
                view.getPageCache().put(areaKey, rowkey.toString());
            }
        } else {
            //未选行 或者核算主体的计税公司纳税人类型为空，全单计算
            if ("taxcode".equals(taxCalcEnum.toString())) {
                setCalcTaxCodeLine(view, ALL_LINE_FLAG);
            } else {
                setCalcTaxAmountLine(view, ALL_LINE_FLAG);
            }

        }
        // The worker is always requested after queueing. An empty entity argument falls back to
        // the default tracing entity.
        if (StringUtils.isNotEmpty(tracingTaxEntity)) {
            startConsumer(view, tracingTaxEntity);
        }else {
            startConsumer(view, getTracingTaxEntity());
        }
    }

    /**
     * 页面缓存中是否存在过载因子
     * @param view 视图
     * @return 是/否
     */
    public static boolean taxFactorHasOverloaded(IFormView view) {
        // Only null means absent. A cached empty string still counts as a factor being present.
        String headCalcFactors_str = view.getPageCache().get(HEAD_CALC_FACTOR_CACHEKEY);
        if (headCalcFactors_str != null) {
            return true;
        }
        String entryCalcFactors_str = view.getPageCache().get(ENTRY_CALC_FACTOR_CACHEKEY); //all line
        if (entryCalcFactors_str != null) {
            return true;
        }
        String headCalc_baseFactors_str = view.getPageCache().get(HEAD_CALC_BASEFACTOR_CACHEKEY);
        if (headCalc_baseFactors_str != null) {
            return true;
        }
        String entryCalc_baseFactors_str = view.getPageCache().get(ENTRY_CALC_BASEFACTOR_CACHEKEY); //all line
        if (entryCalc_baseFactors_str != null) {
            return true;
        }
        return false;
    }

    /**
     * 计税组织对应核算主体的纳税人类型是否已设置（结果缓存在页面）
     * @param view 视图
     * @return 是/否
     */
    public static boolean onlyCheckTaxOrgTaxpayerTypeNull(IFormView view){
        // Starts as true and becomes false when the org, its company or the company's taxpayer
        // type is missing. Lookups that reach the company are cached per org id, so later calls
        // skip the lookup.
        Boolean result = Boolean.TRUE;
        Object taxOrg = TradingTaxServiceHelper.getTaxOrg(view);
        // Accepts a Long id or an object's "id" field. Any other type, or null, counts as no org.
        Long orgId = taxOrg instanceof Long ? (Long)taxOrg: (taxOrg instanceof DynamicObject ? ((DynamicObject)taxOrg).getLong("id") : null);
        if (orgId == null) {
            logger.info("未找到计税组织");
            result = Boolean.FALSE;
        } else {
            //页面缓存
            String resultCache = view.getPageCache().get(getTaxpayerTypeResultKey(orgId));
            // A cached "false" is parsed back to false, so a missing taxpayer type is not looked
            // up again on this page.
            if(StringUtils.isNotEmpty(resultCache)) {
                result = Boolean.valueOf(resultCache);
            }else {
                Map<Long, DynamicObject> companyByTaxOrgIds = TradingTaxServiceHelper.getCompanyByTaxOrgIds(Collections.singleton(orgId));
                if (companyByTaxOrgIds.containsKey(orgId) && companyByTaxOrgIds.get(orgId) != null) {
                    DynamicObject company = companyByTaxOrgIds.get(orgId);
                    String taxpayerType = company.getString("taxpayertype");//纳税人类型
                    if(StringUtils.isEmpty(taxpayerType)) {
                        result = Boolean.FALSE;
                    }
                } else {
                    logger.info("未找到计税组织 {} 对应的核算主体",orgId);
                    result = Boolean.FALSE;
                }
                view.getPageCache().put(getTaxpayerTypeResultKey(orgId), result.toString());
            }

        }
        return result;
    }

    public static String getTaxpayerTypeResultKey(Long orgId){
        // For example, org id 100 gives "100_taxpayerType".
        return new StringBuilder(String.valueOf(orgId)).append("_taxpayerType").toString();
    }

    /**
     * 是否开启溯源税额
     * @param org 业务组织
     * @param billEntity 单据实体标识
     * @param tracingTaxEntity 溯源税额实体标识
     * @param view 动态表单视图
     * @return 是/否开启溯源
     */
    public static boolean isEnableTracingTax(Object org, String billEntity, String tracingTaxEntity, IFormView view) {
        if (org != null) {
            // Any org that is neither a Long nor an object gives a null id. That id still goes
            // into the cache key as "null" and is passed to the lookup.
            Long orgId = org instanceof Long ? (Long)org: (org instanceof DynamicObject ? ((DynamicObject)org).getLong("id") : null);
            if (StringUtils.isNotEmpty(billEntity) && StringUtils.isNotEmpty(tracingTaxEntity)) {
                //页面缓存
                String cacheKey = genIsEnableTracingTaxCacheKey(orgId, billEntity, tracingTaxEntity);
                // Both true and false results are cached, so the config lookup runs at most once
                // per org, bill entity and tracing entity on this page.
                if (view.getPageCache().get(cacheKey) != null) {
                    return Boolean.valueOf(view.getPageCache().get(cacheKey));
                }
                //是否开启溯源
                boolean result = RefConfigHelper.isEnableTracingTax(orgId, billEntity, tracingTaxEntity);
                //设置页面缓存
                view.getPageCache().put(genIsEnableTracingTaxCacheKey(orgId, billEntity, tracingTaxEntity), String.valueOf(result));

                return result;
            }
            return false;
        }
        return false;
    }

    private static String genIsEnableTracingTaxCacheKey(Long orgId, String billEntity, String tracingTaxEntity){
        // For example, org 100, bill "b" and entity "t" give "100_b_t".
        return new StringBuilder(String.valueOf(orgId)).append("_").append(billEntity).append("_").append(tracingTaxEntity).toString();
    }
}
