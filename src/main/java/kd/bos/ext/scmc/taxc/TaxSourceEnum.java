package kd.bos.ext.scmc.taxc;

/**
 * 计税记录来源
 */
public enum TaxSourceEnum {
    // 页面计算
    calc,
    // 升级
    upg,
    // 拆分
    split

}
