package kd.bos.ext.scmc.reservation.validation;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * 自动预留结果信息：预留服务返回的提示，作为操作结果中的一条信息
 */
public class ReserveOperateErrorInfo extends OperateErrorInfo {
}
