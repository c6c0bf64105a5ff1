// Host stand-in (tax module): formulas read from bastax_cal_formula (saveformula: a CRFormula JSON);
// a formula's variables valued on the bill, the taxed row and the tax line; a variable
// "taxtype.<tax type id>" takes the amount of that tax type already calculated on the row
// (taxTypeValueMap, keyed by the tax type id), else it is valued like the others.
package kd.bos.ext.taxc.trading.service.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.ext.taxc.trading.service.TaxcCalculateFormulaGetValueService;
import kd.bos.ext.taxc.trading.vo.CalFormulaVo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Query;

public class TaxcCalculateFormulaGetValueServiceImpl implements TaxcCalculateFormulaGetValueService {
    private static final String TAX_LINE = "tradingtaxrentry.";
    private static final String TAX_TYPE = "taxtype.";

    @Override
    public Map<Long, CalFormulaVo> getTaxCodeCalFormulaMap(DynamicObject[] taxCodes) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject code : taxCodes) {
            ids.add(code.getLong("caltaxformula.id"));
        }
        Map<Long, CalFormulaVo> formulas = new HashMap<>();
        for (DynamicObject f : QueryServiceHelper.query("bastax_cal_formula", "id,number,saveformula",
                new QFilter("id", "in", ids).toArray())) {
            CRFormula saved = SerializationUtils.fromJsonString(f.getString("saveformula"), CRFormula.class);
            formulas.put(f.getLong("id"), new CalFormulaVo(f.getString("number"), saved.getExpression()));
        }
        return formulas;
    }

    /**
     * Variable -> value: "tradingtaxrentry.x" from the tax line, "taxtype.id" from the tax types' amounts so far,
     * others from the taxed row or the bill.
     */
    @Override
    public Map<String, Object> getCalFormulaValue(DynamicObject bill, DynamicObject entryRow, DynamicObject taxLine,
            CalFormulaVo formula, Map<String, BigDecimal> taxTypeValueMap) {
        Map<String, Object> params = new HashMap<>();
        if (formula == null) {
            return params;
        }
        Map<String, DynamicObject> row = new HashMap<>();
        row.put("", bill);
        row.put(entryRow.getDataEntityType().getName(), entryRow);
        for (String var : formula.getExpression().getVars()) {
            String taxType = var.startsWith(TAX_TYPE) ? var.substring(TAX_TYPE.length()) : null;
            params.put(var, var.startsWith(TAX_LINE) ? taxLine.get(var.substring(TAX_LINE.length()))
                    : taxTypeValueMap.containsKey(taxType) ? taxTypeValueMap.get(taxType) : Query.value(row, var));
        }
        return params;
    }
}
