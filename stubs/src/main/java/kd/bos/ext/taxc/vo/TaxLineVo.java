// Host stand-in (tax module): one tax line picked for an entry row: tax code, rate and rate in percent.
package kd.bos.ext.taxc.vo;

import java.math.BigDecimal;

public class TaxLineVo {
    private final Long taxCode;
    private final Long taxRate;
    private final BigDecimal taxRatePercent;

    public TaxLineVo(Long taxCode, Long taxRate, BigDecimal taxRatePercent) {
        this.taxCode = taxCode;
        this.taxRate = taxRate;
        this.taxRatePercent = taxRatePercent;
    }

    public Long getTaxCode() {
        return taxCode;
    }

    public Long getTaxRate() {
        return taxRate;
    }

    public BigDecimal getTaxRatePercent() {
        return taxRatePercent;
    }
}
