// Host stand-in (tax module): a bill's tax line configuration: the entry whose rows are taxed.
package kd.bos.ext.taxc.trading.vo;

public class BillTaxcLineConfigVo {
    private final String taxbillentrykey;

    public BillTaxcLineConfigVo(String taxbillentrykey) {
        this.taxbillentrykey = taxbillentrykey;
    }

    public String getTaxbillentrykey() {
        return taxbillentrykey;
    }

    @Override
    public String toString() {
        return "taxbillentrykey=" + taxbillentrykey;
    }
}
