// Host stand-in (tax module): a bill's tax code configuration: the bill, its taxed entry and the
// tax rules (bdtaxr_billtax_configs) that call for this bill.
package kd.bos.ext.taxc.trading.vo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BillTaxcCodeConfigVo {
    private final String billKey;
    private final Object billId;
    private final String entrySourceKey;
    private final String billEntryKey;
    private final List<DynamicObject> rules;

    public BillTaxcCodeConfigVo(String billKey, Object billId, String entrySourceKey, String billEntryKey,
            List<DynamicObject> rules) {
        this.billKey = billKey;
        this.billId = billId;
        this.entrySourceKey = entrySourceKey;
        this.billEntryKey = billEntryKey;
        this.rules = rules;
    }

    public String getBillKey() {
        return billKey;
    }

    public Object getBillId() {
        return billId;
    }

    /** The factor source that marks a value read on the taxed entry's row ("entry"). */
    public String getEntrySourceKey() {
        return entrySourceKey;
    }

    public String getBillEntryKey() {
        return billEntryKey;
    }

    public List<DynamicObject> getRules() {
        return rules;
    }
}
