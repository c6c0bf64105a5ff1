// Host stand-in (tax module): a bill's tax configuration read from the store and the tax codes picked
// per taxed row. The interface config (bastax_bill_interface, service "billTaxService") names the
// taxed entry; each tax rule (bdtaxr_billtax_configs, callbill = the bill) whose calling condition
// (callconditionjson, see FilterUtils) holds on the bill and the row adds a line with its tax code
// (taxcode -> bastax_taxcode, whose taxrate -> bd_taxrate gives the rate).
package kd.bos.ext.taxc.trading.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.taxc.trading.util.FilterUtils;
import kd.bos.ext.taxc.trading.vo.BillTaxcCodeConfigVo;
import kd.bos.ext.taxc.trading.vo.BillTaxcLineConfigVo;
import kd.bos.ext.taxc.trading.vo.TaxcResultVo;
import kd.bos.ext.taxc.vo.TaxLineVo;
import kd.bos.ext.taxc.vo.TaxMaterialLineVo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Query;

public class TradingTaxBusiness {
    /** The bill's taxed entry and its tax rules, or null when either is missing. */
    public BillTaxcCodeConfigVo queryBillTaxcCodeConfigVo(DynamicObject bill) {
        BillTaxcLineConfigVo line = queryBillTaxcLineConfigVo(bill);
        String billKey = bill.getDataEntityType().getName();
        DynamicObject[] rules = BusinessDataServiceHelper.load("bdtaxr_billtax_configs", "callconditionjson,taxcode",
                new QFilter("callbill", "=", billKey).toArray());
        if (line == null || rules.length == 0) {
            return null;
        }
        return new BillTaxcCodeConfigVo(billKey, bill.getPkValue(), "entry", line.getTaxbillentrykey(), Arrays.asList(rules));
    }

    /** The enabled interface config of the bill, or null when there is none or it names no entry. */
    public BillTaxcLineConfigVo queryBillTaxcLineConfigVo(DynamicObject bill) {
        DynamicObject[] configs = BusinessDataServiceHelper.load("bastax_bill_interface", "taxbillentrykeykey",
                new QFilter("bill", "=", bill.getDataEntityType().getName()).and("servicename", "=", "billTaxService")
                        .and("enable", "=", "1").toArray());
        String entryKey = configs.length == 0 ? null : configs[0].getString("taxbillentrykeykey");
        return entryKey == null || entryKey.isEmpty() ? null : new BillTaxcLineConfigVo(entryKey);
    }

    /** The tax lines of every row of the taxed entry, in row order. */
    public TaxcResultVo tradingTaxCalService(DynamicObject bill, BillTaxcCodeConfigVo codeConfig,
            BillTaxcLineConfigVo lineConfig) {
        List<TaxMaterialLineVo> rows = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(lineConfig.getTaxbillentrykey())) {
            rows.addAll(calPartTaxCode(codeConfig, codeConfig.getBillKey(), codeConfig.getBillId(),
                    codeConfig.getEntrySourceKey(), codeConfig.getBillEntryKey(), bill, row));
        }
        return new TaxcResultVo(lineConfig, rows);
    }

    /** The tax lines of one row: one per rule whose condition holds on the bill and that row. */
    public List<TaxMaterialLineVo> calPartTaxCode(BillTaxcCodeConfigVo codeConfig, String billKey, Object billId,
            String entrySourceKey, String billEntryKey, DynamicObject bill, DynamicObject row) {
        Map<String, DynamicObject> values = new HashMap<>();
        values.put("", bill);
        values.put(billEntryKey, row);
        List<TaxLineVo> lines = new ArrayList<>();
        for (DynamicObject rule : codeConfig.getRules()) {
            QFilter condition = FilterUtils.buildFilter(rule.getString("callconditionjson"), false);
            DynamicObject code = rule.getDynamicObject("taxcode");
            if (code != null && (condition == null || condition.test(path -> Query.value(values, path)))) {
                DynamicObject rate = code.getDynamicObject("taxrate");
                lines.add(new TaxLineVo(code.getLong("id"), rate == null ? 0L : rate.getLong("id"),
                        rate == null ? null : rate.getBigDecimal("taxrate")));
            }
        }
        return Collections.singletonList(new TaxMaterialLineVo(lines));
    }
}
