// Host stand-in (tax module): the tax lines of one entry row.
package kd.bos.ext.taxc.vo;

import java.util.List;

public class TaxMaterialLineVo {
    private final List<TaxLineVo> taxLineVos;

    public TaxMaterialLineVo(List<TaxLineVo> taxLineVos) {
        this.taxLineVos = taxLineVos;
    }

    public List<TaxLineVo> getTaxLineVos() {
        return taxLineVos;
    }
}
