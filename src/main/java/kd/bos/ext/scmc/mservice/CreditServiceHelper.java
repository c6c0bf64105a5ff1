/*
 * Static wrappers that forward credit queries to the remote scmc/ccm CreditService through
 * DispatchServiceHelper and cast the reply to a list of maps. Each one passes the dimension and
 * its values through unchanged and does no checking or shaping of the result, so the behaviour on
 * empty or unknown dimensions is whatever the service does.
 */
package kd.bos.ext.scmc.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

/**
 * 信用服务SDK<br>
 */
@SdkService(name = "信用服务SDK")
public class CreditServiceHelper {
    /*
     * 查询信用金额汇总
     * dimension           信用维度
     * dimensionValues     维度值
     */
    public static List<Map<String, Object>> queryAmountSum(String dimension, List<String> dimensionValues) {
        // The cast is unchecked: a reply that is not a List fails here, but the element types are
        // only checked when a caller reads the maps.
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService",
                "queryAmountSum", new Object[]{dimension, dimensionValues});
    }

    /*
     * 查询信用天数汇总
     * dimension           信用维度
     * dimensionValues     维度值
     */
    public static List<Map<String, Object>> queryDaySum(String dimension, List<String> dimensionValues) {
        // Same call pattern as queryAmountSum, with the service method queryDaySum.
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService",
                "queryDaySum", new Object[]{dimension, dimensionValues});
    }

    /*
     * 查询逾期金额
     * dimension           信用维度
     * dimensionValues     维度值
     */
    public static List<Map<String, Object>> queryOverdueAmt(String dimension, List<String> dimensionValues) {
        // Same call pattern, with the service method queryOverdueAmt.
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService",
                "queryOverdueAmt", new Object[]{dimension, dimensionValues});
    }


}
