// Host stand-in (tax module): the formulas of tax codes and the values of their variables.
package kd.bos.ext.taxc.trading.service;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.taxc.trading.vo.CalFormulaVo;

public interface TaxcCalculateFormulaGetValueService {
    Map<Long, CalFormulaVo> getTaxCodeCalFormulaMap(DynamicObject[] taxCodes);

    Map<String, Object> getCalFormulaValue(DynamicObject bill, DynamicObject entryRow, DynamicObject taxLine,
            CalFormulaVo formula, Map<String, BigDecimal> taxTypeValueMap);
}
