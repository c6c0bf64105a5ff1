/*
 * Reads and writes the application-level switch that selects the old or new credit-control route,
 * stored in the credit app's parameters under the root organization. useNewCreditCtl reads the
 * cached value, and when the key is absent it calls initUseNewCreditCtl. That method decides from
 * whether any credit journal row exists and saves the result through updateUseNewCreditCtl. Each
 * method catches its own exceptions and logs them instead of propagating them.
 */
package kd.bos.ext.scmc.creditcontrol.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class CreditAppParamHelper {

    private static final Log logger = LogFactory.getLog(CreditAppParamHelper.class);

    public static final String USENEWCREDITCTL = "usenewcreditctl";

    public static final String CCM_APPID = "0N6JIY2ETSPF";

    /**
     * 获取应用级参数：是否使用新信控路线。<br>
     * 参数不存在时进行初始化，异常时返回false。
     */
    @SuppressWarnings("unchecked")
    public static boolean useNewCreditCtl() {
        try {
            // The read and write paths build this parameter key the same way; they must stay
            // identical or a saved value is not read back.
            AppParam param = new AppParam(CCM_APPID, "15", OrgUnitServiceHelper.getRootOrgId(), 0L);
            Map<String, Object> pmAppParameterMap = SystemParamServiceHelper.loadAppParameterFromCache(param);
            if (pmAppParameterMap != null && pmAppParameterMap.get(USENEWCREDITCTL) != null) {
                Object useNewCreditCtl = pmAppParameterMap.get(USENEWCREDITCTL);
                // String.valueOf then parseBoolean accepts either a Boolean or a string; anything
                // other than "true" (case-insensitive) reads as false.
                return Boolean.parseBoolean(String.valueOf(useNewCreditCtl));
            } else {
                return initUseNewCreditCtl();
            }
        } catch (Exception e) {
            logger.error("获取是否使用新信贷控制路线的配置失败", e);
        }
        return false;
    }

    /**
     * 保存应用级参数：是否使用新信控路线。
     */
    public static ParamOperationResult updateUseNewCreditCtl(boolean useNewCreditCtl) {
        ParamOperationResult result = null;
        try {
            AppParam param = new AppParam(CCM_APPID, "15", OrgUnitServiceHelper.getRootOrgId(), 0L);
            Map<String, Object> pmAppParameterMap = SystemParamServiceHelper.loadAppParameterFromCache(param);
            if (pmAppParameterMap == null) {
                // A missing map is replaced so the first save still writes the switch.
                pmAppParameterMap = new HashMap<>();
            }
            pmAppParameterMap.put(USENEWCREDITCTL, useNewCreditCtl);
            result = SystemParamServiceHelper.saveAppParameter(param, pmAppParameterMap);
        } catch (Exception e) {
            logger.error("更新是否使用新信贷控制路线的设置失败", e);
        }
        return result;
    }

    /**
     * 初始化时，需要判断：是否使用新的信控路线
     * （如果有信用流水数据，则使用原路线；没有数据，则使用新路线）
     */
    public static synchronized boolean initUseNewCreditCtl() {
        boolean useNewCreditCtl = false;// 默认都不使用 新信贷路线。
        try {
            DynamicObjectCollection queryResult = QueryServiceHelper.query("ccm_journal", "id", null, null, 1);
            // At most one journal id is queried: no rows or a null result gives true, so a system
            // with no credit journal history starts on the new route, while any existing row keeps
            // the old route.
            useNewCreditCtl = (queryResult == null || queryResult.size() <= 0) ? Boolean.TRUE : Boolean.FALSE;
            updateUseNewCreditCtl(useNewCreditCtl); // 保存
        } catch (Exception e) {
            logger.error("信用流水查询失败", e);
        }
        return useNewCreditCtl;
    }


}
