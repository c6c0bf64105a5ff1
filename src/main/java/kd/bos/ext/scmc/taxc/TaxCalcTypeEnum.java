package kd.bos.ext.scmc.taxc;

/**
 * 计税记录，计税类型
 */
public enum TaxCalcTypeEnum {
	// 预付款
	adv,
	// 非预付款
	noadv
}
