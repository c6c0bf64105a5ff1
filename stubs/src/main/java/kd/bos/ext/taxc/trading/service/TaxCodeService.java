// Host stand-in (tax module): tax codes with what the tax calculation reads of them.
package kd.bos.ext.taxc.trading.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.taxc.trading.vo.BillTaxcLineConfigVo;

public interface TaxCodeService {
    Map<Long, DynamicObject> queryTaxcCode(List<Long> taxCodeIds, BillTaxcLineConfigVo lineConfig);
}
