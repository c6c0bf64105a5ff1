// Host stand-in (tax module): the tax of one tax line by its formula.
package kd.bos.ext.taxc.trading.service;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.ext.taxc.trading.vo.CalFormulaVo;

public interface TaxCalculateFormulaService {
    BigDecimal calTaxLine(CalFormulaVo formula, Long taxTypeId, Map<String, BigDecimal> taxTypeValueMap,
            Map<String, Object> params);
}
