// Host stand-in (tax module): tax codes read from bastax_taxcode in the store, by id.
package kd.bos.ext.taxc.trading.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.taxc.trading.service.TaxCodeService;
import kd.bos.ext.taxc.trading.vo.BillTaxcLineConfigVo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxCodeServiceImpl implements TaxCodeService {
    private static final String SELECT = "id,number,taxtype.id,caltaxformula.id,caltaxformula.bill.number,deductible,"
            + "deductionrate";

    @Override
    public Map<Long, DynamicObject> queryTaxcCode(List<Long> taxCodeIds, BillTaxcLineConfigVo lineConfig) {
        Map<Long, DynamicObject> codes = new HashMap<>();
        for (DynamicObject code : QueryServiceHelper.query("bastax_taxcode", SELECT,
                new QFilter("id", "in", taxCodeIds).toArray())) {
            codes.put(code.getLong("id"), code);
        }
        return codes;
    }
}
