/*
 * After an operation's transaction ends, asks an ISV integration service which pipelines apply to
 * the affected bills and queues one asynchronous KDTx global session per pipeline.
 * endOperationTransaction skips empty batches and calls process. process builds the "entity#pk"
 * business info, loads the pipeline list, logs a feature-monitor line and calls ecExecute for each
 * pipeline map. Errors are logged and rethrown, and a finally block reports a metric whenever the
 * step takes five seconds or more. Both the entity name and the database route come from
 * billEntityType, which the base rule action holds.
 */
package kd.bos.ext.scmc.isv;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 操作业务规则：操作事务结束时按单据&操作加载生态接入管道，通过KDTx异步执行
 */
public class IsvIntegrationOpAction extends AbstractOpBizRuleAction {

    /**
     * Scene code handed to ECGlobalSession.begin for every session this rule opens.
     */
    public static final String SENSE_CODE = "isv_integration_listener";

    private static final Log log = LogFactory.getLog(IsvIntegrationOpAction.class);

    //对接云id
    private static final String CLOUD_ID = "mpscmm";
    /**
     * CLOUD_ID, APP_ID and SERVICE_NAME only address the service that loads pipelines; the
     * services each pipeline calls come from the returned maps.
     */
    private static final String APP_ID = "msisv";
    private static final String SERVICE_NAME = "IsvIntegrationService";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        //为空就不用管
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        process(dataEntities, e.getOperationKey());
    }

    /**
     * 事务结束时执行下推
     * @param dataEntities      单据数据
     * @param operationKey      操作编码
     */
    private void process(DynamicObject[] dataEntities, String operationKey) {
        String entityNumber = billEntityType.getName();

        // Primary keys are cast to Long, so a bill with another key type throws ClassCastException
        // before any remote call.
        List<Long> ids = Stream.of(dataEntities).map(item -> (Long) item.getPkValue()).collect(Collectors.toList());
        log.info("单据标识:{},单据id:{},操作编码:{}", entityNumber, ids, operationKey);

        List<String> businessInfos = new ArrayList<>(dataEntities.length);
        for (DynamicObject entity : dataEntities) {
            // Entity number "abc" and pk 5 give "abc#5"; the same list goes to every session
            // opened for this batch.
            businessInfos.add(entityNumber + "#" + entity.getPkValue());
        }

        long startTime = System.currentTimeMillis();
        // success stays true when no pipelines come back, so a slow empty lookup is still reported
        // as a success.
        boolean success = true;
        try {
            //调用生态下推接口，返回要下推接入的单据
            List<Map<String, Object>> pipelineMapList = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                    CLOUD_ID, APP_ID, SERVICE_NAME, "loadIsvPipelineList",
                    new Object[]{entityNumber, ids, operationKey});
            //没有就不用下推了
            if (ObjectUtils.isEmpty(pipelineMapList)) {
                // Returning here still runs the finally block, so the lookup time alone can
                // trigger the metric.
                return;
            }
            //记录特性监控信息
            writeCollectInfo(0, 0L, entityNumber, Collections.singletonMap("key1", String.valueOf(pipelineMapList.size())));
            for (Map<String, Object> pipelineMap : pipelineMapList) {
                CommonParam commonParam = new CommonParam();
                // The whole pipeline map, including its cloudId, appId and serviceName entries,
                // becomes the session parameter.
                commonParam.putAll(pipelineMap);
                String cloudId = (String) pipelineMap.get("cloudId");
                String appId = (String) pipelineMap.get("appId");
                String serviceName = (String) pipelineMap.get("serviceName");
                ecExecute(cloudId, appId, serviceName, commonParam, businessInfos);
            }
        } catch (KDException ex) {
            success = false;
            log.error("生态接入监听异常KDException", ex);
            // A KDException is rethrown unchanged so its type reaches the caller; other exceptions
            // are wrapped in RuntimeException below.
            throw ex;
        } catch (Exception ex) {
            success = false;
            log.error("生态接入监听异常Exception", ex);
            throw new RuntimeException(ex);
        } finally {
            try {
                //采集耗时大于等于5秒的下推业务
                long costTime = System.currentTimeMillis() - startTime;
                // At 4999 ms nothing is reported; at 5000 ms the metric is sent with the elapsed
                // milliseconds as its value.
                if (costTime >= 5000L) {
                    Map<String, String> labels = new HashMap<>();
                    //执行时长（毫秒）
                    labels.put("cost", String.valueOf(costTime));
                    //单据标识
                    labels.put("entityNumber", entityNumber);
                    //操作编码
                    labels.put("op", operationKey);
                    //单据数量
                    labels.put("dataCount", String.valueOf(ids.size()));
                    //下发结果
                    labels.put("success", String.valueOf(success));
                    BizMetricsServiceHelper.bizMetrics("msisv_unionpush", new Date(), labels, costTime);
                }
            } catch (Exception e) {
                // A reporting error is only logged, so it cannot replace the result or the
                // exception of the push itself.
                log.error("联合下推业务可观测指标上报异常", e);
            }
        }
    }

    /**
     * begin opens the session on the bill's database route first, and the following calls register
     * the pipeline service on it, tag it with this class name and the bill keys, and mark it to
     * run asynchronously.
     */
    private void ecExecute(String cloudId, String appId, String serviceName, Param param, List<String> businessInfos) throws Exception {

        //开启全局事务会话
        String dbRouteKey = billEntityType.getDBRouteKey();
        ECGlobalSession.begin(SENSE_CODE, DBRoute.of(dbRouteKey), GlobalSessionType.COMBINATION);
        //注册接入生态接口
        ECGlobalSession.register(cloudId, appId, serviceName, param);
        //业务类型
        ECGlobalSession.setBusinessType(IsvIntegrationOpAction.class.getSimpleName());
        //业务数据
        ECGlobalSession.setBusinessInfo(businessInfos);
        //异步执行
        ECGlobalSession.setAsync(true);
    }

    /**
     * Writes a single JSON log line with a fixed keyword and feature number; nothing is sent
     * anywhere else.
     */
    private static void writeCollectInfo(int count, Long time, String formid, Map<String, String> varInfo) {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("keyword", "POA-FEATURE-MONITOR");
        jsonObject.put("featureNumber", "SCM2218-09");
        jsonObject.put("count", count);
        jsonObject.put("time:", time);
        jsonObject.put("formid", formid);
        jsonObject.put("var", varInfo);
        log.info(jsonObject.toJSONString());
    }

}
