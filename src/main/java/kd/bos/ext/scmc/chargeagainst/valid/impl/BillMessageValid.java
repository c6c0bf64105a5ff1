/*
 * Rejects the first bill that is not audited or that was itself produced by a charge-off. The
 * throw stops both the later bills and the later checks. Field presence is tested through the
 * shared model cache, so a model without a status or charge-off field skips that rule.
 */
package kd.bos.ext.scmc.chargeagainst.valid.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.chargeagainst.util.CaModelFieldCaChe;
import kd.bos.ext.scmc.chargeagainst.valid.CaValida;

/**
 * 校验单据本身的信息：只有已审核的单据可以冲销，冲销生成的单据不能再冲销。
 */
public class BillMessageValid implements CaValida {

    private static final String AUDITED = "C";
    private static final String IS_CHARGE_OFF = "ischargeoff";

    private final CaModelFieldCaChe modelField;

    private BillMessageValid(CaModelFieldCaChe modelField) {
        this.modelField = modelField;
    }

    public static BillMessageValid build(CaModelFieldCaChe modelField) {
        return new BillMessageValid(modelField);
    }

    @Override
    public void validate(List<DynamicObject> dataEntity) {
        for (DynamicObject bill : dataEntity) {
            String statusField = modelField.getBillStatusField(bill);
            // Runs only for bill models that have a status field; any status other than C,
            // including null, is rejected.
            if (statusField != null && modelField.containsField(bill, statusField)
                    && !AUDITED.equals(bill.getString(statusField))) {
                throw new KDBizException(ResManager.loadKDString("单据{0}未审核，不能冲销。", "BillMessageValid_0",
                        "bos-ext-scmc", getBillNo(bill)));
            }
            // A model without the flag skips this rule instead of failing on an unknown property.
            if (modelField.containsField(bill, IS_CHARGE_OFF) && bill.getBoolean(IS_CHARGE_OFF)) {
                throw new KDBizException(ResManager.loadKDString("单据{0}是冲销生成的单据，不能再冲销。", "BillMessageValid_1",
                        "bos-ext-scmc", getBillNo(bill)));
            }
        }
    }

    /** The bill number, read from the bill-number field of the bill's own model. */
    public String getBillNo(DynamicObject bill) {
        return bill.getString(modelField.getBillNoField(bill));
    }
}
