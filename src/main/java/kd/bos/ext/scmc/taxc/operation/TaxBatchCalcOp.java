package kd.bos.ext.scmc.taxc.operation;

import kd.bos.entity.operate.DefaultEntityOperate;

/**
 * @className: TaxBatchCalcOp
 * @description: 交易税金计算列表点击计算动作插件
 */
public class TaxBatchCalcOp extends DefaultEntityOperate {

}
