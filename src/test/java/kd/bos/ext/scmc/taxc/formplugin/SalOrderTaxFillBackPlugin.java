/*
 * Fills tax computed by the tax form back into a sales order open in the browser. For each record,
 * the tax of its lines is summed under the record's bizbillentryid. Each row of the tax entry
 * whose id has a sum gets that tax at its row index, and the bill total is the sum of those row
 * values. Naming totaltaxamount as a trigger field makes the change of the total fire
 * property-change handling in other plug-ins.
 */
package kd.bos.ext.scmc.taxc.formplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;

/**
 * A calling app's form plug-in, as such an app writes it (the app hands in the subclass of
 * AbstractTradingTaxFillBackPlugin): each tax-entry row gets the tax of its record's lines, the
 * bill the total; the total is written as a trigger field, so its change reaches the plug-ins.
 */
public class SalOrderTaxFillBackPlugin extends AbstractTradingTaxFillBackPlugin {
    @Override
    protected TaxcRecordFillBack synchTaxAmount(DynamicObject billNew, String taxEntryKey,
            List<DynamicObject> tradingTaxRecords) {
        // If two records carry the same bizbillentryid, merge adds their line taxes into one sum
        // per entry id.
        Map<Long, BigDecimal> taxByEntryId = new HashMap<>();
        for (DynamicObject record : tradingTaxRecords) {
            for (DynamicObject line : record.getDynamicObjectCollection("tradingtaxrentry")) {
                taxByEntryId.merge(record.getLong("bizbillentryid"), line.getBigDecimal("tax"), BigDecimal::add);
            }
        }
        // The map is keyed by row index rather than entry id, because the fill-back addresses rows
        // by position. A TreeMap keeps the indexes in ascending order.
        TreeMap<Integer, BigDecimal> taxAmount = new TreeMap<>();
        DynamicObjectCollection rows = billNew.getDynamicObjectCollection(taxEntryKey);
        for (int row = 0; row < rows.size(); row++) {
            BigDecimal tax = taxByEntryId.get(rows.get(row).getLong("id"));
            // Rows without a record get no key at all, so their tax is left as it is rather than
            // set to zero.
            if (tax != null) {
                taxAmount.put(row, tax);
            }
        }
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        fillBack.setTaxAmount(taxAmount);
        // The total adds only the rows that were put in the map. With 13.07 on row 0 and 3 on row
        // 1 it is 16.07, and an empty map gives zero.
        fillBack.setTotalTaxAmount(taxAmount.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add));
        return fillBack;
    }

    @Override
    protected String[] getTriggerPropertyChangeField() {
        return new String[] {"totaltaxamount"};
    }
}
