/*
 * Checks the embedded trading-tax record form: how it loads the bill's records on a progress tick,
 * limits them to the chosen rows, writes edits back into the bill's cached result, and reports a
 * finished recalculation. Records of bill 901 are stored before each test, and the form is reached
 * through the bill opened by TaxFormRuns.bill.
 */
package kd.bos.ext.scmc.taxc.formplugin;

import static kd.bos.ext.scmc.taxc.formplugin.TaxFormRuns.bill;
import static kd.bos.ext.scmc.taxc.formplugin.TaxFormRuns.form;
import static kd.bos.ext.scmc.taxc.formplugin.TaxFormRuns.loadWithRecords;
import static kd.bos.ext.scmc.taxc.formplugin.TaxFormRuns.taxForm;
import static kd.bos.ext.scmc.taxc.formplugin.TaxFormRuns.taxResult;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.scmc.taxc.TaxcRuns;

class TradingTaxRecordFormPluginTest {
    @BeforeEach
    void load() throws Exception {
        TaxcRuns.load();
        loadWithRecords(901);
    }

    /** "entry id/entry seq/tax" of each row the tax form shows. */
    private static String rows(JSONObject step) {
        // Joins one "entry id/entry seq/tax" text per row shown in the tax form.
        // stripTrailingZeros makes 3.00 read as 3 and 13.070 as 13.07.
        return taxForm(step).getJSONObject("values").getJSONArray("tradingtaxrentry").stream()
            .map(r -> (JSONObject) r)
            .map(r -> r.get("bizbillentryid_e") + "/" + r.get("bizbillentryseq_e") + "/"
                + r.getBigDecimal("tax").stripTrailingZeros().toPlainString())
            .collect(Collectors.joining(","));
    }

    @Test
    void aProgressTickLoadsTheBillsRecords() throws Exception {
        JSONObject step = bill(901, "[{'child': [{'progress': 1}]}]");

        // Entry 9011 is sequence 1 with 100.55 × 13% = 13.07, and entry 9012 is sequence 2 with 50
        // × 6% = 3. After loading, the auto-refresh bar has stopped.
        assertEquals("9011/1/13.07,9012/2/3", rows(step));
        assertEquals("stopped", taxForm(step).getJSONObject("controls").getString("autorefreshbar"));
    }

    @Test
    void onlyTheChosenRowsAreShown() throws Exception {
        // With only bill row 1 selected, the form shows entry 9012 alone.
        assertEquals("9012/2/3", rows(bill(901, "[{'selectRows': 'billentry', 'rows': [1]}, {'child': [{'progress': 1}]}]")));
    }

    @Test
    void anEditIsWrittenBackIntoTheBillsResult() throws Exception {
        // Form row 1 holds entry 9012. Editing its tax must change that entry's cached record and
        // leave 9011 at 13.07.
        JSONObject step = bill(901, "[{'child': [{'progress': 1}, {'setValue': 'tax', 'value': 9.99, 'row': 1}]}]");

        assertEquals("9.99", tax(step, "9012"));
        assertEquals("13.07", tax(step, "9011"));
    }

    private static String tax(JSONObject step, String entryId) {
        // Reads the tax of the first line of the entry's cached record.
        return taxResult(step).get(entryId).getJSONArray("tradingtaxrentry").getJSONObject(0).getBigDecimal("tax")
            .stripTrailingZeros().toPlainString();
    }

    @Test
    void anEditInTheFormOpenedWithoutAParentPageIsKept() throws Exception {
        // Opens the first stored record directly by its id, with no bill page around it. An edit
        // there must run without errors even though there is no bill result to write back into.
        long recordId = TaxcRuns.records(901).get(0).getLong("id");
        JSONObject step = TaxcRuns.step("{'form': 'msbd_tradingtaxrecord', 'pkId': " + recordId + ","
            + " 'actions': [{'setValue': 'tax', 'value': 9.99, 'row': 0}]}");

        assertEquals("[]", step.getJSONArray("errors").toString());
    }

    @Test
    void aFinishedRecalculationIsLoadedAndCalledBackOnce() throws Exception {
        // Changing row 0's material to SERVICE starts a recalculation. The second child step
        // restarts the progress and ticks once more, so that the finished result arrives.
        JSONObject step = bill(901, "[{'setValue': 'material', 'value': 'SERVICE', 'row': 0}, {'child': [{'progress': 1}]},"
            + " {'child': [{'operate': 'startprogress'}, {'progress': 1}]}]");

        JSONArray calls = step.getJSONArray("remoteCalls");
        // Even with two progress ticks there is exactly one close-callback call, and the refresh
        // flag is removed from the page cache afterwards.
        assertEquals(1, calls.size());
        assertEquals("bos/null/FormService.closeCallBack", calls.getJSONObject(0).getString("service"));
        assertNull(form(step).getJSONObject("pageCache").get("is_thread_refresh"));
    }
}
