// Host stand-in (tax module): the tax codes picked for a bill, one TaxMaterialLineVo per row of
// the taxed entry, in row order.
package kd.bos.ext.taxc.trading.vo;

import java.util.List;

import kd.bos.ext.taxc.vo.TaxMaterialLineVo;

public class TaxcResultVo {
    private final BillTaxcLineConfigVo billTaxcLineConfigVo;
    private final List<TaxMaterialLineVo> taxCode;

    public TaxcResultVo(BillTaxcLineConfigVo billTaxcLineConfigVo, List<TaxMaterialLineVo> taxCode) {
        this.billTaxcLineConfigVo = billTaxcLineConfigVo;
        this.taxCode = taxCode;
    }

    public BillTaxcLineConfigVo getBillTaxcLineConfigVo() {
        return billTaxcLineConfigVo;
    }

    public List<TaxMaterialLineVo> getTaxCode() {
        return taxCode;
    }
}
