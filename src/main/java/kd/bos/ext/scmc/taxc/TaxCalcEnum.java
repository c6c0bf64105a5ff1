package kd.bos.ext.scmc.taxc;

/**
 * 计算记录，指针，传参枚举
 */
public enum TaxCalcEnum {
    //计算税组方案传参标记
    taxcode,

    //计算税额传参标记
    taxamount
}
