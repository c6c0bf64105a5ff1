package kd.bos.ext.scmc.validation;

import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/** An extension's handler, as the credit service names it: every bill gets a warning naming the result count. */
public class MarkAllHandler implements CheckResultHandler {
    @Override
    public void handle(List<Map<String, Object>> results, ExtendedDataEntity[] dataEntities, CheckCreditValidator validator) {
        for (ExtendedDataEntity data : dataEntities) {
            // Three results give "handled 3" on each bill; an empty list still gives "handled 0".
            validator.addWarningMessage(data, "handled " + results.size());
        }
    }
}
