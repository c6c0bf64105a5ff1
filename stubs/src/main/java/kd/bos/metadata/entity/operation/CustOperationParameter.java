// Host stand-in: the parameter (JSON text) of a custom operation, edited on its parameter form.
package kd.bos.metadata.entity.operation;

public class CustOperationParameter {
    private String parameter;

    public CustOperationParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
