/*
 * Sends a list of parameter maps to the remote SalService expandKitStructure method in scmc/sm and
 * returns its reply cast to a String, with no local processing.
 */
package kd.bos.ext.scmc.mservice.sm;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

/**
 * 销售订单微服务帮助类
 */
@SdkService(name = "销售订单服务")
public class SalServiceHelper {

    /**
     * 套件结构展开
     */
    public static String expandKitStructure(List<Map<String, Object>> parameters) {
        return (String) DispatchServiceHelper.invokeBizService("scmc", "sm", "SalService",
                "expandKitStructure", new Object[]{parameters});
    }
}
