/*
 * Static pass-throughs to the remote SourceService in the scmc cloud's pm app: each method hands
 * its JSON string, as the single argument, to a named service method and casts the reply to a
 * String. Public names differ from dispatched ones, for example querySourceList calls
 * invokeSourceService, so renaming either side must keep this mapping.
 */
package kd.bos.ext.scmc.mservice.pm;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

/**
 * 货源服务接口SDK类。
 */
@SdkService(name = "货源清单微服务SDK")
public class SourceServiceHelper {

    /**
     * 根据查询条件获取货源清单，以JSON字符串返回
     */
    public static String querySourceList(String sourceQueryParams) {
        // A non-String reply throws ClassCastException at this cast, while a null reply passes
        // through as null.
        return (String) DispatchServiceHelper.invokeBizService("scmc", "pm", "SourceService", "invokeSourceService", new Object[]{sourceQueryParams});
    }


    /**
     * 货源控制校验，以JSON字符串返回
     */
    public static String checkSourceControl(String sourceControlParams) {
        return (String) DispatchServiceHelper.invokeBizService("scmc", "pm", "SourceService", "invokeSourceControl", new Object[]{sourceControlParams});
    }

    /**
     * 根据物料匹配供应商，以JSON字符串返回
     */
    public static String matchSuppliersByMaterials(String sourceQueryParams) {
        return (String) DispatchServiceHelper.invokeBizService("scmc", "pm", "SourceService", "invokeSourceSupplier", new Object[]{sourceQueryParams});
    }

    /**
     * 批量新增货源清单
     */
    public static String batchCreateSourceLists(String sourceListParams) {
        return (String) DispatchServiceHelper.invokeBizService("scmc", "pm", "SourceService", "batchAddSourceList", new Object[]{sourceListParams});
    }

    /**
     * 修改货源清单
     */
    public static String batchUpdateSourceLists(String sourceListParams) {
        return (String) DispatchServiceHelper.invokeBizService("scmc", "pm", "SourceService", "batchUpdateSourceList", new Object[]{sourceListParams});
    }

}
