// Host stand-in (tax module): the amounts of one tax line; a tax is not deductible until a split
// says otherwise.
package kd.bos.ext.taxc.vo;

import java.math.BigDecimal;

public class TaxAmountLineVo {
    private BigDecimal taxAmount;
    private BigDecimal deductibleTaxAmount;
    private BigDecimal nonDeductibleTaxAmount;

    public TaxAmountLineVo(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
        this.deductibleTaxAmount = BigDecimal.ZERO;
        this.nonDeductibleTaxAmount = taxAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getDeductibleTaxAmount() {
        return deductibleTaxAmount;
    }

    public void setDeductibleTaxAmount(BigDecimal deductibleTaxAmount) {
        this.deductibleTaxAmount = deductibleTaxAmount;
    }

    public BigDecimal getNonDeductibleTaxAmount() {
        return nonDeductibleTaxAmount;
    }

    public void setNonDeductibleTaxAmount(BigDecimal nonDeductibleTaxAmount) {
        this.nonDeductibleTaxAmount = nonDeductibleTaxAmount;
    }

    @Override
    public String toString() {
        return "tax=" + taxAmount + ", deductible=" + deductibleTaxAmount + ", nondeductible=" + nonDeductibleTaxAmount;
    }
}
