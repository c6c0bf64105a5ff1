/*
 * Adds an error for each bill whose primary key appears in the billIds option but whose billstatus
 * is not C. Other bills pass untouched, and so does any operation without billIds.
 */
package kd.bos.ext.scmc.validation;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 生成划转单校验：操作option中billIds指定的单据须为已审核状态
 */
public class TransferBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        String billIds = this.getOption().getVariableValue("billIds", null);
        if (billIds == null) {
            return;
        }
        // billIds is a JSON array; each element is turned into a string so numeric and quoted ids
        // both match the string form of the primary key.
        List<String> ids = ((List<Object>) SerializationUtils.fromJsonString(billIds, List.class)).stream()
                .map(String::valueOf).collect(Collectors.toList());
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            if (ids.contains(String.valueOf(bill.getPkValue())) && !"C".equals(bill.get("billstatus"))) {
                addErrorMessage(data, ResManager.loadKDString("单据未审核，不能生成划转单。", "TransferBillValidator_0",
                        "bos-ext-scmc"));
            }
        }
    }
}
