/*
 * Runs the batch tax calculation on bill 901 with the app's fill-back operation. It checks the
 * stored records, one pointer per record, and that only the fields mapped by the reference config
 * are written back to the bill.
 */
package kd.bos.ext.scmc.taxc.opplugin;

import static kd.bos.ext.scmc.taxc.TaxcRuns.amounts;
import static kd.bos.ext.scmc.taxc.TaxcRuns.records;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.taxc.TaxcRuns;
import standin.Store;

class AbstractTradingTaxFilBackOpTest {
    @Test
    void batchCalcWithTheAppsFillBackSavesRecordsAndSetsOnlyTheMappedFields() throws Exception {
        TaxcRuns.load();
        // SalOrderTaxFillBackOp is the plug-in that gives the calculation its fill-back. Without
        // it nothing is saved.
        TaxcRuns.step("{'operate': 'batchcalctax', 'entity': 'sm_salorder', 'bills': [901],"
                + " 'plugins': ['kd.bos.ext.scmc.taxc.opplugin.SalOrderTaxFillBackOp']}");

        assertEquals("13.07/7.84/5.23", amounts(records(901).get(0)));
        assertEquals("3/0/3", amounts(records(901).get(1)));
        // Two records are stored, one for each entry, and each has its own pointer.
        assertEquals(2, Store.all("msbd_tradingtaxpointer").size());
        DynamicObject bill = Store.get("sm_salorder", 901);
        DynamicObject first = bill.getDynamicObjectCollection("billentry").get(0);
        // compareTo ignores scale, so a stored 13.070 still equals 13.07.
        assertEquals(0, new BigDecimal("13.07").compareTo(first.getBigDecimal("taxamount")));
        assertEquals(0, new BigDecimal("3").compareTo(bill.getDynamicObjectCollection("billentry").get(1).getBigDecimal("taxamount")));
        // The bill's total tax is 13.07 + 3 = 16.07.
        assertEquals(0, new BigDecimal("16.07").compareTo(bill.getBigDecimal("totaltaxamount")));
        // amount with tax is filled back by the app but not mapped in the reference config
        assertEquals(0, BigDecimal.ZERO.compareTo(first.getBigDecimal("amountandtax")));
    }
}
