/*
 * Field keys of the trading-tax record entity, together with the field groups used to compare and
 * to query records. TAX_RECORD_SELECTOR has 16 keys and leaves out BILLNO, TAXCALCYPE and the two
 * "_E" keys. Its Arrays.asList list cannot change size.
 */
package kd.bos.ext.scmc.taxc;

import java.util.Arrays;
import java.util.List;

/**
 * 对应交易税主体记录单据中的字段数据。
 */
public class TradingTaxRecordConstant {
    // 单据编号
    public static final String BILLNO = "billno";
    // 计算日期
    public static final String TAXCALCDATE = "taxcalcdate";
    // 单据所属组织
    public static final String ORG = "org";
    // 业务单据实体
    public static final String BIZBILLENTITY = "bizbillentity";
    // 业务单据编号
    public static final String BIZBILLNO = "bizbillno";
    // 业务单据主键
    public static final String BIZBILLID = "bizbillid";
    // 业务单据分录
    public static final String BIZBILLENTRY = "bizbillentry";
    // 业务单据分录序号
    public static final String BIZBILLENTRYSEQ = "bizbillentryseq";
    // 业务单据分录ID
    public static final String BIZBILLENTRYID = "bizbillentryid";
    // 币别
    public static final String CURRENCY = "currency";
    // 税组方案
    public static final String TAXCODE = "taxcode";
    // 税率
    public static final String TAXRATEID = "taxrateid";
    // 税率（%）
    public static final String TAXRATE = "taxrate";
    // 税额
    public static final String TAX = "tax";
    // 可抵扣税额
    public static final String DEDUCTIBLETAX = "deductibletax";
    // 不可抵扣税额
    public static final String NONDEDUCTIBLETAX = "nondeductibletax";
    // 记录来源
    public static final String TAXSOURCE = "taxsource";
    // 计税类型
    public static final String TAXCALCYPE = "taxcalcype";
    // 原计算记录的分录id
    public static final String BIZBILLENTRYID_E = "bizbillentryid_e";
    // 原计算记录的分录行号
    public static final String BIZBILLENTRYSEQ_E = "bizbillentryseq_e";


    /**
     * 用于唯一性比较的vo字段属性。
     */
    public static final String[] COMPARE_PROPS = {TAXCODE, TAXRATEID};
    /**
     * Decimal fields kept apart from COMPARE_PROPS: tax rate, tax, deductible tax and
     * non-deductible tax.
     */
    public static final String[] COMPARE_BIGDECIMAL_PROPS = {TAXRATE, TAX, DEDUCTIBLETAX, NONDEDUCTIBLETAX};

    /**
     * 查询
     */
    public static final List<String> TAX_RECORD_SELECTOR = Arrays.asList(
            TAXCALCDATE, ORG,
            BIZBILLENTITY, BIZBILLNO, BIZBILLID,
            BIZBILLENTRY, BIZBILLENTRYSEQ, BIZBILLENTRYID,
            CURRENCY, TAXCODE, TAXRATEID, TAXRATE,
            TAX, DEDUCTIBLETAX, NONDEDUCTIBLETAX, TAXSOURCE);
}
