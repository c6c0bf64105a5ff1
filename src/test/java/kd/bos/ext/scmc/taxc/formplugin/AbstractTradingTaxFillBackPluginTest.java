/*
 * Checks that tax recalculated for bill 901 is written back into the bill form. Each test loads
 * the taxc scenario with 901's tax records, sets material SERVICE on row 0, and advances the child
 * tax form's progress. bill, form and taxForm from TaxFormRuns then give the step, the bill form
 * and the tax form.
 */
package kd.bos.ext.scmc.taxc.formplugin;

import static kd.bos.ext.scmc.taxc.formplugin.TaxFormRuns.bill;
import static kd.bos.ext.scmc.taxc.formplugin.TaxFormRuns.form;
import static kd.bos.ext.scmc.taxc.formplugin.TaxFormRuns.loadWithRecords;
import static kd.bos.ext.scmc.taxc.formplugin.TaxFormRuns.taxForm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.scmc.taxc.TaxcRuns;
import kd.bos.form.plugin.AbstractFormPlugin;

class AbstractTradingTaxFillBackPluginTest {
    /**
     * Changing material on row 0 is the trigger; the child step then sets the tax form's progress
     * to 1.
     */
    private static final String RECALCULATE = "[{'setValue': 'material', 'value': 'SERVICE', 'row': 0}, {'child': [{'progress': 1}]}]";

    /** Notes each property change the bill's plug-ins are told of. */
    public static class ChangeRecorder extends AbstractFormPlugin {
        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            // Appends the property name to a comma-separated list in the page cache, so the test
            // can read which changes were raised and in what order.
            String seen = getPageCache().get("changed");
            getPageCache().put("changed", (seen == null ? "" : seen + ",") + e.getProperty().getName());
        }
    }

    @BeforeEach
    void load() throws Exception {
        TaxcRuns.load();
        // Runs after TaxcRuns.load, on the scenario it loaded.
        loadWithRecords(901);
    }

    @Test
    void theRecalculatedTaxIsFilledBackIntoTheBill() throws Exception {
        JSONObject step = bill(901, RECALCULATE);
        JSONObject values = form(step).getJSONObject("values");

        // compareTo ignores scale, so 6.030 still equals 6.03; row 0's 6.03 plus row 1's 3 gives
        // the total 9.03.
        assertEquals(0, new BigDecimal("6.03").compareTo(values.getJSONArray("billentry").getJSONObject(0).getBigDecimal("taxamount")));
        assertEquals(0, new BigDecimal("3").compareTo(values.getJSONArray("billentry").getJSONObject(1).getBigDecimal("taxamount")));
        assertEquals(0, new BigDecimal("9.03").compareTo(values.getBigDecimal("totaltaxamount")));
        // The tax form sends its updates to the bill page with sendDynamicFormAction. The target
        // pageId must be the bill's, and the actions must include totaltaxamount.
        JSONObject sent = taxForm(step).getJSONArray("clientActions").stream().map(a -> (JSONObject) a)
            .filter(a -> "sendDynamicFormAction".equals(a.getString("action"))).findFirst().get().getJSONObject("arg");
        assertEquals(form(step).getString("pageId"), sent.getString("pageId"));
        assertTrue(sent.getJSONArray("actions").toString().contains("\"key\":\"totaltaxamount\""));
    }

    @Test
    void onlyTheTriggerFieldIsWrittenWhereThePluginsSeeIt() throws Exception {
        // ChangeRecorder is added to the bill's plug-ins for this run.
        JSONObject form = form(bill(901, RECALCULATE, ChangeRecorder.class.getName()));

        List<String> changed = Arrays.asList(form.getJSONObject("pageCache").getString("changed").split(","));
        // Only material, set by the script, and totaltaxamount raise change events. The per-row
        // taxamount writes stay unseen by plug-ins, yet the total still ends at 9.03.
        assertEquals(Arrays.asList("material", "totaltaxamount"), changed);
        assertEquals(0, new BigDecimal("9.03").compareTo(form.getJSONObject("values").getBigDecimal("totaltaxamount")));
    }
}
