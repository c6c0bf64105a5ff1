/*
 * Shared string keys for credit control: names of operation option variables and flag keys looked
 * up in the ccm_devparam table.
 */
package kd.bos.ext.scmc.creditcontrol.operation;

/**
 * Constant
 */
public class CreditConst {

    public static final String CREDIT_ENTRY_PKS = "CreditEntryPKS";
    public static final String CREDIT_ENTRY_KEY = "CreditEntryKey";

    public static final String SUPPORTED_LINE_OP = "supported_line_op";// 信控参数表 ，支持行项操作的标识key。

    public static final String CCM_VERSION_8_0_12 = "8.0.12";// 信控参数表 ，8.0.12版本的标识key。
}
