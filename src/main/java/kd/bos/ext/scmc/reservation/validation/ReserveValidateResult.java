package kd.bos.ext.scmc.reservation.validation;

import kd.bos.entity.validate.ValidateResult;

/**
 * 自动预留校验结果：承载自动预留的提示信息
 */
public class ReserveValidateResult extends ValidateResult {
}
