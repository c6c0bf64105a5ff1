/*
 * Keys naming the amount fields that relation configuration can recalculate. The first group are
 * per-row values and the last three are totals; the same names match the fields of
 * TaxcRecordFillBack, where per-row values are TreeMaps and totals are single BigDecimals.
 */
package kd.bos.ext.scmc.taxc;

/**
 * 关联配置-金额重算字段类型
 *
 */
public class RefConfigReCalFieldConstant {

    public final static String TAXAMOUNT = "taxamount";
    public final static String TAXRATEID = "taxrateid";
    public final static String TAXRATE = "taxrate";
    public final static String CURTAXAMOUNT = "curtaxamount";
    public final static String DISCOUNTAMOUNT = "discountamount";
    public final static String AMOUNTANDTAX = "amountandtax";
    public final static String CURAMOUNTANDTAX = "curamountandtax";
    public final static String PRICEANDTAX = "priceandtax";
    public final static String ACTUALPRICE = "actualprice";
    public final static String ACTUALTAXPRICE = "actualtaxprice";
    public final static String INTERCOSTAMT = "intercostamt";

    public final static String TOTALTAXAMOUNT = "totaltaxamount";
    public final static String TOTALALLAMOUNT = "totalallamount";
    public final static String CURTOTALALLAMOUNT = "curtotalallamount";

}
