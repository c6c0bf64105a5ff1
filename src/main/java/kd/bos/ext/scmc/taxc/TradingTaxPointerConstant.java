/*
 * Field keys of the trading-tax pointer entity. POINTER_SELECTOR lists all six in a fixed order
 * for queries. It comes from Arrays.asList, so adding or removing elements throws
 * UnsupportedOperationException. Four of the keys have the same strings as in
 * TradingTaxRecordConstant.
 */
package kd.bos.ext.scmc.taxc;

import java.util.Arrays;
import java.util.List;

public class TradingTaxPointerConstant {
    /**
     * 指针 字段
     */
    public static final String POINTER = "pointer"; // 指针
    public static final String BIZBILLENTITY = "bizbillentity"; // 业务单据实体
    public static final String BIZBILLID = "bizbillid"; // 业务单据主键
    public static final String BIZBILLENTRY = "bizbillentry"; // 业务单据分录
    public static final String BIZBILLENTRYID = "bizbillentryid"; // 业务单据分录id
    public static final String POINTERDATE = "pointerdate"; // 指针日期
    public static final List<String> POINTER_SELECTOR = Arrays.asList(
            POINTER, BIZBILLENTITY, BIZBILLID, BIZBILLENTRY, BIZBILLENTRYID, POINTERDATE
    );
}
