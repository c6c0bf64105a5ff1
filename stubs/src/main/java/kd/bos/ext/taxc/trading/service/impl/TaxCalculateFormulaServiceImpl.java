// Host stand-in (tax module): a tax line's tax: its formula evaluated on the variables' values (no
// formula: no tax); the result is kept by tax type for the line.
package kd.bos.ext.taxc.trading.service.impl;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.function.FunctionManage;
import kd.bos.ext.taxc.trading.service.TaxCalculateFormulaService;
import kd.bos.ext.taxc.trading.vo.CalFormulaVo;

public class TaxCalculateFormulaServiceImpl implements TaxCalculateFormulaService {
    @Override
    public BigDecimal calTaxLine(CalFormulaVo formula, Long taxTypeId, Map<String, BigDecimal> taxTypeValueMap,
            Map<String, Object> params) {
        BigDecimal tax = BigDecimal.ZERO;
        if (formula != null) {
            BOSExpressionContext values = new BOSExpressionContext(null) {
                @Override
                public Object getValue(String var) {
                    return params.get(var);
                }
            };
            Object v = CalcExprParser.getExpressionValue(formula.getExpression(), values, FunctionManage.get());
            tax = v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
        }
        taxTypeValueMap.put(String.valueOf(taxTypeId), tax);
        return tax;
    }
}
