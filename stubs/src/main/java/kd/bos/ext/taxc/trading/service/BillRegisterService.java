// Host stand-in (tax module): the rows of a bill that are taxed.
package kd.bos.ext.taxc.trading.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.taxc.trading.vo.BillTaxcLineConfigVo;

public interface BillRegisterService {
    DynamicObjectCollection getMaterDynamicObject(BillTaxcLineConfigVo lineConfig, DynamicObject bill);
}
