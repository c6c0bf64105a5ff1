package kd.bos.ext.scmc.validation;

import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/**
 * 信控拓展校验处理类：对信控校验结果进行二次加工，由 CheckCreditValidator 按登记的类名加载
 */
public interface CheckResultHandler {

    /**
     * @param results      信控服务返回的校验结果（billno、success、messageType、message）
     * @param dataEntities 当前校验的单据
     * @param validator    当前校验器，用于添加提示或阻断信息
     */
    void handle(List<Map<String, Object>> results, ExtendedDataEntity[] dataEntities, CheckCreditValidator validator);
}
