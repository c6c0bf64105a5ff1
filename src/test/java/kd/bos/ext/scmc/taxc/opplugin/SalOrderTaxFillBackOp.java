/*
 * Fills tax computed by the batch operation back into the sales order on the server. For every row
 * of the tax entry, each record whose bizbillentryid equals the row's id has its line taxes
 * summed. The row gets that tax and its amount plus the tax, each keyed by row index. The bill
 * totals add up every matched record. Rows with no record get no key.
 */
package kd.bos.ext.scmc.taxc.opplugin;

import java.math.BigDecimal;
import java.util.List;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;

/**
 * A calling app's fill-back plug-in, as such an app writes it (the app hands in the subclass of
 * AbstractTradingTaxFilBackOp): per row of the tax entry, the tax of its record's lines is summed
 * into the row's tax amount and amount with tax; the bill gets the totals. Runs name it too.
 */
public class SalOrderTaxFillBackOp extends AbstractTradingTaxFilBackOp {
    @Override
    protected TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey, List<DynamicObject> taxRecordDtl) {
        TreeMap<Integer, BigDecimal> tax = new TreeMap<>();
        TreeMap<Integer, BigDecimal> amountAndTax = new TreeMap<>();
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalAll = BigDecimal.ZERO;
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // The records are scanned again for each row, so the cost is rows × records. The match
            // is by entry id, not by position.
            for (DynamicObject record : taxRecordDtl) {
                if (record.getLong("bizbillentryid") == row.getLong("id")) {
                    // Adds up every tax line of the record. A record without lines sums to zero.
                    BigDecimal sum = record.getDynamicObjectCollection("tradingtaxrentry").stream()
                            .map(line -> line.getBigDecimal("tax")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    tax.put(i, sum);
                    // For a row amount of 100.55 with tax 13.07 this gives 113.62.
                    amountAndTax.put(i, row.getBigDecimal("amount").add(sum));
                    totalTax = totalTax.add(sum);
                    // totalAll adds amount plus tax per matched row, so it covers only rows that
                    // have a record.
                    totalAll = totalAll.add(amountAndTax.get(i));
                }
            }
        }
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        fillBack.setTaxAmount(tax);
        fillBack.setAmountAndTax(amountAndTax);
        fillBack.setTotalTaxAmount(totalTax);
        fillBack.setTotalAllAmount(totalAll);
        return fillBack;
    }
}
