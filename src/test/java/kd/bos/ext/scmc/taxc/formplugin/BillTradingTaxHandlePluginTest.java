/*
 * Checks the bill form's tax plug-in against a bill whose trading-tax records were stored by the
 * batch calculation first. Each test opens bill 901 or 902 through TaxFormRuns and reads the
 * form's shown forms, field states and cached tax result. Bill 901's org has tracing enabled and
 * bill 902's has not. TaxcRuns.load must run before each test, because every run reads the data it
 * loads into Store.
 */
package kd.bos.ext.scmc.taxc.formplugin;

import static kd.bos.ext.scmc.taxc.formplugin.TaxFormRuns.bill;
import static kd.bos.ext.scmc.taxc.formplugin.TaxFormRuns.form;
import static kd.bos.ext.scmc.taxc.formplugin.TaxFormRuns.loadWithRecords;
import static kd.bos.ext.scmc.taxc.formplugin.TaxFormRuns.taxResult;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.scmc.taxc.TaxcRuns;
import standin.Store;

class BillTradingTaxHandlePluginTest {
    @BeforeEach
    void load() throws Exception {
        TaxcRuns.load();
    }

    /**
     * Returns the id of the record cached for one entry id. A recalculated row gets a new record
     * and so a new id, while a row left alone keeps its stored one, so comparing ids tells which
     * rows were recomputed.
     */
    private static long recordId(Map<String, JSONObject> taxResult, String entryId) {
        return taxResult.get(entryId).getLongValue("id");
    }

    @Test
    void aTracedBillShowsTheTaxFormInItsTabOverTheStoredRecords() throws Exception {
        // The records must be in Store before the bill opens, because the page cache is filled
        // from them and not recalculated.
        loadWithRecords(901);
        JSONObject step = bill(901, "[]");

        JSONObject shown = form(step).getJSONArray("shownForms").getJSONObject(0);
        assertEquals("msbd_tradingtaxrecord", shown.getString("formId"));
        assertEquals("InContainer", shown.getString("showType"));
        assertEquals("billopen", shown.getJSONObject("customParams").getString("source"));
        // The callback must name the calling app's fill-back plug-in, since that plug-in writes
        // the tax back into the bill when the tax form closes.
        assertTrue(shown.getString("closeCallBack").endsWith("SalOrderTaxFillBackPlugin#tax_close_callback"));
        // Both sides go into TreeSets, so the check ignores the order of the cache's keys and
        // needs exactly the two entry ids of bill 901.
        assertEquals(new TreeSet<>(Arrays.asList("9011", "9012")), new TreeSet<>(taxResult(step).keySet()));
    }

    @Test
    void taxFieldsAreLockedWithTracingAndUnlockedWithout() throws Exception {
        JSONObject traced = form(bill(901, "[]"));
        // Bill 902 belongs to an org without an effective reference config, so it has no tracing.
        JSONObject untraced = form(bill(902, "[]"));

        for (String field : new String[] {"istax", "taxamount", "amountandtax", "taxrateid"}) {
            assertFalse(traced.getJSONObject("enabled").getBooleanValue(field), field);
            assertTrue(untraced.getJSONObject("enabled").getBooleanValue(field), field);
        }
        // Without tracing the tax panel is hidden and no tax form is embedded, as well as the
        // fields being unlocked.
        assertFalse(untraced.getJSONObject("visible").getBooleanValue("flexpanelaptax"));
        assertTrue(untraced.getJSONArray("shownForms").isEmpty());
    }

    @Test
    void anEntryFactorRecalculatesItsRowAndAHeadFactorTheWholeBill() throws Exception {
        // The interface config makes billentry.material an entry-level factor and billno a
        // head-level factor. Which rows get recalculated depends on which of the two kinds of
        // factor changes.
        Store.put("bastax_bill_interface", JSON.parseObject("{'id': 71, 'bill': 'sm_salorder', 'servicename': 'billTaxService',"
            + " 'enable': '1', 'taxbillentrykeykey': 'billentry', 'orgkey': 'org', 'element_entryentity': ["
            + "{'element_filed_value': 'billentry.material', 'element_source': 'entry'},"
            + " {'element_filed_value': 'billno', 'element_source': 'head'}]}"));
        loadWithRecords(901);
        Map<String, JSONObject> stored = taxResult(bill(901, "[]"));
        // Changing material on row 1 (entry 9012) and then giving the embedded form one progress
        // tick lets the recalculated result reach the page cache.
        Map<String, JSONObject> entryChanged = taxResult(bill(901,
            "[{'setValue': 'material', 'value': 'M2', 'row': 1}, {'child': [{'progress': 1}]}]"));
        Map<String, JSONObject> headChanged = taxResult(bill(901,
            "[{'setValue': 'billno', 'value': 'SO-001A'}, {'child': [{'progress': 1}]}]"));

        // Only row 1's factor changed, so row 0 keeps its stored record id and row 1 gets a new
        // one.
        assertEquals(recordId(stored, "9011"), recordId(entryChanged, "9011"));
        assertNotEquals(recordId(stored, "9012"), recordId(entryChanged, "9012"));
        // A head factor applies to every row, so both entry ids get new records.
        assertNotEquals(recordId(stored, "9011"), recordId(headChanged, "9011"));
        assertNotEquals(recordId(stored, "9012"), recordId(headChanged, "9012"));
    }

    @Test
    void deletedRowsOfACopiedBillLeaveTheCachedResult() throws Exception {
        loadWithRecords(901);

        // The iscopy parameter opens bill 901 as a copy, and row 0 is then deleted.
        JSONObject step = TaxcRuns.step("{'form': 'sm_salorder', 'pkId': 901, 'params': {'iscopy': true},"
            + " 'plugins': ['kd.bos.ext.scmc.taxc.formplugin.BillTradingTaxHandlePlugin'], 'actions': [{'deleteRows': 'billentry', 'rows': [0]}]}");

        // After the deletion the bill's only remaining entry is read by its id. The cache must
        // hold just that id, which shows the deleted row's record was dropped.
        String kept = form(step).getJSONObject("values").getJSONArray("billentry").getJSONObject(0).getString("id");
        assertEquals(Collections.singleton(kept), taxResult(step).keySet());
    }

    @Test
    void saveHandsThePageResultToTheServer() throws Exception {
        loadWithRecords(901);

        // Row 1's tax is edited to 9.99 inside the embedded form and the bill is then saved. The
        // save carries the page's cached result to the server, which replaces the stored records.
        bill(901, "[{'child': [{'progress': 1}, {'setValue': 'tax', 'value': 9.99, 'row': 1}]}, {'operate': 'save'}]");

        // Row 0 was not edited, so it keeps 100.55 × 13% = 13.07, with 7.84 deductible and 5.23
        // not. Row 1's first amount becomes the edited 9.99.
        assertEquals("13.07/7.84/5.23", TaxcRuns.amounts(TaxcRuns.records(901).get(0)));
        assertEquals("9.99", TaxcRuns.amounts(TaxcRuns.records(901).get(1)).split("/")[0]);
    }
}
