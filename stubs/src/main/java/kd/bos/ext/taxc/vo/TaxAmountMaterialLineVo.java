// Host stand-in (tax module): the tax line amounts of one entry row.
package kd.bos.ext.taxc.vo;

import java.util.List;

public class TaxAmountMaterialLineVo {
    private final List<TaxAmountLineVo> taxAmountLineVo;

    public TaxAmountMaterialLineVo(List<TaxAmountLineVo> taxAmountLineVo) {
        this.taxAmountLineVo = taxAmountLineVo;
    }

    public List<TaxAmountLineVo> getTaxAmountLineVo() {
        return taxAmountLineVo;
    }
}
