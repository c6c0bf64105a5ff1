/*
 * Checks that the list plug-in shows the batch-tax button only while the sales order has a
 * reference config for tracing. The same list is opened twice, once before and once after that
 * config is deleted from Store.
 */
package kd.bos.ext.scmc.taxc.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.scmc.taxc.TaxcRuns;
import standin.Store;

class BillTradingTaxListPluginTest {
    private static boolean batchTaxShown() throws Exception {
        // Opens the sales order list with only the list plug-in and reads whether the bar_barchtax
        // item is visible.
        return TaxcRuns.step("{'list': 'sm_salorder', 'plugins': ['kd.bos.ext.scmc.taxc.formplugin.BillTradingTaxListPlugin']}")
            .getJSONObject("form").getJSONObject("visible").getBooleanValue("bar_barchtax");
    }

    @Test
    void batchTaxButtonIsShownOnlyWhileTheBillHasATracingConfig() throws Exception {
        TaxcRuns.load();
        assertTrue(batchTaxShown());

        // Deleting reference config 61 removes the bill's tracing config, so the same list must
        // now hide the button.
        Store.delete("msbd_refconfig", 61);
        assertFalse(batchTaxShown());
    }
}
