/*
 * Rejects a bill that already has a purchase-fee allocation record. For each bill it asks a remote
 * cost service with the bill's primary key and number, and throws a business exception naming the
 * bill number when the answer is true.
 */
package kd.bos.ext.scmc.chargeagainst.valid.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.scmc.chargeagainst.valid.CaValida;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 校验单据是否存在采购费用分摊记录。
 */

public class FeeShareRecordValidator implements CaValida {

    private static final Log logger = LogFactory.getLog(FeeShareRecordValidator.class);

    @Override
    public void validate(List<DynamicObject> dataEntity) {
        for(DynamicObject entity : dataEntity){
            callValidate(entity);
        }
    }

    private void callValidate(DynamicObject entity){
        String billNo = entity.getString("billno");
        Long billPkId = (Long) entity.getPkValue();
        try {
            // A null or false result lets the bill pass; the primary key is expected to be a Long
            // for the cast.
            Boolean result = (Boolean)DispatchServiceHelper.invokeBizService("fi", "cal", "CalFeeShareService","checkInvBillIsShare", new Object[]{billPkId,billNo});
            if (Boolean.TRUE.equals(result)) {
                throw new KDBizException(ResManager.loadKDString("当前单据{0}存在“采购费用分摊记录”。", "FeeShareRecordValidator_7", "bos-ext-scmc",
                        new Object[]{billNo}));
            }
        } catch (KDException e){
            // 费用分摊服务未提供该方法时只记录日志
            if(e.getMessage().contains("Method kd.fi.cal.mservice.CalFeeShareServiceImpl.checkInvBillIsShare was not found")){
                // Only this method-not-found failure is swallowed and logged, so the check is
                // skipped when the remote service lacks the method; any other KDException is
                // rethrown unchanged.
                logger.error(e);
            } else {
                throw e;
            }
        }
    }
}
