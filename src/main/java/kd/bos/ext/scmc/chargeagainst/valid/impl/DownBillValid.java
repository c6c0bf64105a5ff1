/*
 * Rejects the first bill that already has linked downstream bills, making one link lookup per bill
 * in list order. The bill number in the message comes from the BillMessageValid it was built with.
 */
package kd.bos.ext.scmc.chargeagainst.valid.impl;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.chargeagainst.util.CaModelFieldCaChe;
import kd.bos.ext.scmc.chargeagainst.valid.CaValida;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 校验单据是否已有下游单据：已被下推的单据不能冲销。
 */
public class DownBillValid implements CaValida {

    private final BillMessageValid billMessageValid;

    private DownBillValid(BillMessageValid billMessageValid) {
        this.billMessageValid = billMessageValid;
    }

    public static DownBillValid build(OperateOption option, CaModelFieldCaChe modelField,
            BillMessageValid billMessageValid) {
        return new DownBillValid(billMessageValid);
    }

    @Override
    public void validate(List<DynamicObject> dataEntity) {
        for (DynamicObject bill : dataEntity) {
            // The primary key is cast to Long, so bills must have Long keys; the lookup uses the
            // bill's own entity name.
            List<BFRow> downRows = BFTrackerServiceHelper.loadBillLinkDown(bill.getDataEntityType().getName(),
                    new Long[] {(Long) bill.getPkValue()}, false);
            // A null or empty result means no downstream bill, and the bill passes.
            if (downRows != null && !downRows.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("单据{0}已有下游单据，不能冲销。", "DownBillValid_0",
                        "bos-ext-scmc", billMessageValid.getBillNo(bill)));
            }
        }
    }
}
