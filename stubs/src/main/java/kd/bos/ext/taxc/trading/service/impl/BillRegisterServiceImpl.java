// Host stand-in (tax module): the rows of the bill's taxed entry.
package kd.bos.ext.taxc.trading.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.taxc.trading.service.BillRegisterService;
import kd.bos.ext.taxc.trading.vo.BillTaxcLineConfigVo;

public class BillRegisterServiceImpl implements BillRegisterService {
    @Override
    public DynamicObjectCollection getMaterDynamicObject(BillTaxcLineConfigVo lineConfig, DynamicObject bill) {
        return bill.getDynamicObjectCollection(lineConfig.getTaxbillentrykey());
    }
}
