// Host stand-in: a saved formula (JSON): its expression over the bill's field paths and the text
// shown for it.
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;
    private String exprDesc;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
