// Host stand-in: a bill's main entity, with its bill number and status fields.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        String no = getDefinition().getString("billNo");
        return no == null ? "billno" : no;
    }

    public String getBillStatus() {
        String status = getDefinition().getString("billStatus");
        return status == null ? "billstatus" : status;
    }
}
