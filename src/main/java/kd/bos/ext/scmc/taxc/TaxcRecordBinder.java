/*
 * Links one tax-record entry row to the business-bill entry it belongs to, by entry primary key
 * and entry sequence number. The fields are package-private, so classes in this package can read
 * and change them directly as well as through the getters.
 */
package kd.bos.ext.scmc.taxc;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxcRecordBinder{
    // 计税记录单据体
    DynamicObject entryTaxRecord;
    // 业务单据单据体主键
    Long bizBillEntryid;
    // 业务单据单据体分录号
    int bizBillEntrySeq;

    public TaxcRecordBinder(DynamicObject entryTaxRecord, Long bizBillEntryid, int bizBillEntrySeq) {
        this.entryTaxRecord = entryTaxRecord;
        this.bizBillEntryid = bizBillEntryid;
        this.bizBillEntrySeq = bizBillEntrySeq;
    }

    public DynamicObject getEntryTaxRecord() {
        return entryTaxRecord;
    }

    public Long getBizBillEntryid() {
        return bizBillEntryid;
    }

    public int getBizBillEntrySeq() {
        return bizBillEntrySeq;
    }
}
