// Host stand-in (tax module): a tax formula (bastax_cal_formula) parsed: its number and
// expression over the bill's field paths ("tradingtaxrentry.*" naming the tax line's fields).
package kd.bos.ext.taxc.trading.vo;

import kd.bos.entity.formula.BOSExpression;

public class CalFormulaVo {
    private final String number;
    private final BOSExpression expression;

    public CalFormulaVo(String number, String expression) {
        this.number = number;
        this.expression = new BOSExpression(expression);
    }

    public BOSExpression getExpression() {
        return expression;
    }

    @Override
    public String toString() {
        return number + ": " + expression;
    }
}
