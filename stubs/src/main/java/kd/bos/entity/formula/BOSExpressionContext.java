// Host stand-in: what an expression is evaluated against: the row data model that gives the
// variables' values.
package kd.bos.entity.formula;

public class BOSExpressionContext {
    private final RowDataModel rowDataModel;

    public BOSExpressionContext(RowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
    }

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }

    /** The value of a variable (a field path) on the current row. */
    public Object getValue(String var) {
        return rowDataModel.getValue(var);
    }
}
