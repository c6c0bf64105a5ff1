package kd.bos.ext.scmc.creditcontrol.operation.validation;

import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/**
 * 扩展信用校验结果处理器：由 CheckCreditValidator 按信用服务登记的类名加载，接管校验结果的反馈
 */
public interface CheckResultHandler {

    /**
     * @param results      信用服务返回的校验结果（billno、success、messageType、message）
     * @param dataEntities 当前校验的单据
     * @param validator    当前校验器，用于添加提示或阻断信息
     */
    void handle(List<Map<String, Object>> results, ExtendedDataEntity[] dataEntities, CheckCreditValidator validator);
}
