/*
 * Single static entry point that forwards a bill data package and free-form parameters to the
 * bd/sbd LotCodeRuleService getLotCode method and returns the reply, cast without checks, as a map
 * from integers to lot code strings.
 */
package kd.bos.ext.scmc.mservice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

/**
 * 生成批号单据级SDK
 */
@SdkService(name = "生成批号SDK")
public class LotCodeRuleServiceHelper {

    /*
     * dataEntity:单据数据包
     * params:扩展参数，根据业务场景自行添加
     *
     */
    public static Map<Integer, String> getLotCode(DynamicObject dataEntity, Map<String, String> params) {
        return (Map<Integer, String>) DispatchServiceHelper.invokeBizService("bd", "sbd", "LotCodeRuleService",
                "getLotCode", new Object[]{dataEntity, params});

    }
}
