/*
 * Feature probes for the credit service: each checks whether a given key row exists in
 * ccm_devparam, and any query exception yields false so callers fall back to the older call form.
 */
package kd.bos.ext.scmc.creditcontrol.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 判断ccm服务的版本的工具。
 */
public class CreditUtils {

    /**
     * 信控参数表ccm_devparam中是否存在supported_line_op标识，存在则支持行项操作。
     */
    public static boolean supportedLineOp() {
        try {// 异常时直接返回false
            // Nothing is cached, so each call runs a fresh existence query.
            return QueryServiceHelper.exists("ccm_devparam", new QFilter[]{new QFilter("key", "=", CreditConst.SUPPORTED_LINE_OP)});
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 信控参数表ccm_devparam中是否存在8.0.12版本标识。
     */
    public static boolean isCCMVersion8_0_12() {
        try {// 异常时直接返回false
            return QueryServiceHelper.exists("ccm_devparam", new QFilter[]{new QFilter("key", "=", CreditConst.CCM_VERSION_8_0_12)});
        } catch (Exception e) {
            return false;
        }
    }
}
