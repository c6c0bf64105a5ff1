/*
 * Carries the values to be written back onto a business bill after tax calculation. Each numbered
 * comment matches a name in RefConfigReCalFieldConstant, in the same order. Items 0 to 10 are
 * per-row values held in TreeMaps keyed by Integer, so iterating a map visits keys in ascending
 * order regardless of insertion order; the three totals are single BigDecimals. Every field stays
 * null until its setter is called, and getters return the stored map itself rather than a copy, so
 * a caller must check for null and any change through a getter changes this holder.
 */
package kd.bos.ext.scmc.taxc;

import java.math.BigDecimal;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxcRecordFillBack {
    // 0.税额金额（本币）
    private TreeMap<Integer, BigDecimal> taxAmount;
    // 1.税组方案
    private TreeMap<Integer, DynamicObject> taxRateId;
    // 2.税率
    private TreeMap<Integer, BigDecimal> taxRate;
    // 3.税额金额
    private TreeMap<Integer, BigDecimal> curTaxAmount;
    // 4.优惠金额
    private TreeMap<Integer, BigDecimal> discountAmount;
    // 5.含税金额（本币）
    private TreeMap<Integer, BigDecimal> amountAndTax;
    // 6.含税金额
    private TreeMap<Integer, BigDecimal> curAmountAndTax;
    // 7.实际含税单价
    private TreeMap<Integer, BigDecimal> priceAndTax;
    // 8.实际单价
    private TreeMap<Integer, BigDecimal> actualPrice;
    // 9.含税单价实际单价（本币）
    private TreeMap<Integer, BigDecimal> actualTaxPrice;
    // 10.其他直接费用金额(货币)
    private TreeMap<Integer,BigDecimal> interCostAmt;
    // 11.累计退货税额（本币）/发票含税金额
    private BigDecimal totalTaxAmount;
    // 12.累计退货含税金额（本币）/累计金额（本币）/发票本币金额
    private BigDecimal totalAllAmount;
    // 13.累计退货含税金额/累计金额 /发票币别金额
    private BigDecimal curTotalAllAmount;

    /**
     * Returns null if setTaxAmount was never called.
     */
    public TreeMap<Integer, BigDecimal> getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(TreeMap<Integer, BigDecimal> taxAmount) {
        this.taxAmount = taxAmount;
    }

    public TreeMap<Integer, DynamicObject> getTaxRateId() {
        return taxRateId;
    }

    public void setTaxRateId(TreeMap<Integer, DynamicObject> taxRateId) {
        this.taxRateId = taxRateId;
    }

    public TreeMap<Integer, BigDecimal> getCurTaxAmount() {
        return curTaxAmount;
    }

    public void setCurTaxAmount(TreeMap<Integer, BigDecimal> curTaxAmount) {
        this.curTaxAmount = curTaxAmount;
    }

    public TreeMap<Integer, BigDecimal> getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(TreeMap<Integer, BigDecimal> discountAmount) {
        this.discountAmount = discountAmount;
    }

    public TreeMap<Integer, BigDecimal> getAmountAndTax() {
        return amountAndTax;
    }

    public void setAmountAndTax(TreeMap<Integer, BigDecimal> amountAndTax) {
        this.amountAndTax = amountAndTax;
    }

    public TreeMap<Integer, BigDecimal> getCurAmountAndTax() {
        return curAmountAndTax;
    }

    public void setCurAmountAndTax(TreeMap<Integer, BigDecimal> curAmountAndTax) {
        this.curAmountAndTax = curAmountAndTax;
    }

    public TreeMap<Integer, BigDecimal> getActualPrice() {
        return actualPrice;
    }

    public void setActualPrice(TreeMap<Integer, BigDecimal> actualPrice) {
        this.actualPrice = actualPrice;
    }

    public TreeMap<Integer, BigDecimal> getActualTaxPrice() {
        return actualTaxPrice;
    }

    public void setActualTaxPrice(TreeMap<Integer, BigDecimal> actualTaxPrice) {
        this.actualTaxPrice = actualTaxPrice;
    }

    /**
     * The three totals are single values for the whole bill, not per row, so they have no key.
     */
    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getTotalAllAmount() {
        return totalAllAmount;
    }

    public void setTotalAllAmount(BigDecimal totalAllAmount) {
        this.totalAllAmount = totalAllAmount;
    }

    public BigDecimal getCurTotalAllAmount() {
        return curTotalAllAmount;
    }

    public void setCurTotalAllAmount(BigDecimal curTotalAllAmount) {
        this.curTotalAllAmount = curTotalAllAmount;
    }

    public TreeMap<Integer, BigDecimal> getInterCostAmt() {
        return interCostAmt;
    }

    public void setInterCostAmt(TreeMap interCostAmt) {
        this.interCostAmt = interCostAmt;
    }

    public TreeMap<Integer, BigDecimal> getPriceAndTax() {
        return priceAndTax;
    }

    public void setPriceAndTax(TreeMap<Integer, BigDecimal> priceAndTax) {
        this.priceAndTax = priceAndTax;
    }

    public TreeMap<Integer, BigDecimal> getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(TreeMap<Integer, BigDecimal> taxRate) {
        this.taxRate = taxRate;
    }
}
