/*
 * Reads the charge-against date once from the operation option and checks it against every bill.
 * The date must parse as an ISO date and must not fall before the bill's business date. The first
 * bill that fails throws, which ends the run.
 */
package kd.bos.ext.scmc.chargeagainst.valid.impl;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.chargeagainst.util.CaModelFieldCaChe;
import kd.bos.ext.scmc.chargeagainst.valid.CaValida;

/**
 * 校验页面随冲销操作传来的信息：冲销日期（yyyy-MM-dd）必须填写，且不能早于单据的业务日期。
 */
public class PageMessageValid implements CaValida {

    public static final String CHARGE_AGAINST_DATE = "chargeagainstdate";
    private static final String BIZ_TIME = "biztime";

    private final OperateOption option;
    private final CaModelFieldCaChe modelField;

    private PageMessageValid(OperateOption option, CaModelFieldCaChe modelField) {
        this.option = option;
        this.modelField = modelField;
    }

    public static PageMessageValid build(OperateOption option, CaModelFieldCaChe modelField) {
        return new PageMessageValid(option, modelField);
    }

    @Override
    public void validate(List<DynamicObject> dataEntity) {
        // A null option or an absent variable turns into an empty string below, which fails to
        // parse and gives the fill-in message for the first bill.
        String value = option == null ? null : option.getVariableValue(CHARGE_AGAINST_DATE, null);
        for (DynamicObject bill : dataEntity) {
            String billNo = bill.getString(modelField.getBillNoField(bill));
            LocalDate chargeDate;
            try {
                chargeDate = LocalDate.parse(value == null ? "" : value.trim());
            } catch (DateTimeParseException e) {
                throw new KDBizException(ResManager.loadKDString("请为单据{0}填写冲销日期。", "PageMessageValid_0",
                        "bos-ext-scmc", billNo));
            }
            Date bizTime = modelField.containsField(bill, BIZ_TIME) ? bill.getDate(BIZ_TIME) : null;
            // The business time is cut to a calendar date in the system time zone and isBefore is
            // strict, so a charge date on the same day passes and the day before is rejected.
            // Bills without a biztime field or value skip the comparison.
            if (bizTime != null && chargeDate.isBefore(bizTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate())) {
                throw new KDBizException(ResManager.loadKDString("冲销日期{0}不能早于单据{1}的业务日期。", "PageMessageValid_1",
                        "bos-ext-scmc", value, billNo));
            }
        }
    }
}
