/*
 * Shared steps for the bill form tests. loadWithRecords runs the batch tax calculation with the
 * app's fill-back operation, so the bill's records are stored first. bill then opens the bill with
 * the tax plug-ins and runs the scripted user actions. form, taxForm and taxResult read parts of
 * the step's JSON result. Callers are expected to run loadWithRecords before bill whenever the
 * page should start from stored records.
 */
package kd.bos.ext.scmc.taxc.formplugin;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.scmc.taxc.TaxcRuns;

/**
 * Bill forms on the trading-tax scenario's data (TaxcRuns): the bill's records stored by the batch
 * calculation first, then the bill opened with the tax plug-ins and the calling app's fill-back.
 */
final class TaxFormRuns {
    private TaxFormRuns() {
    }

    /**
     * Naming SalOrderTaxFillBackOp is what makes the batch calculation save records. Without a
     * fill-back plug-in nothing is stored, as TaxBatchCalcOpServiceTest shows.
     */
    static void loadWithRecords(long billId) throws Exception {
        TaxcRuns.step("{'operate': 'batchcalctax', 'entity': 'sm_salorder', 'bills': [" + billId + "],"
            + " 'plugins': ['kd.bos.ext.scmc.taxc.opplugin.SalOrderTaxFillBackOp']}");
    }

    /** Opens the bill with the tax plug-ins (and any extra ones) and runs the user's actions. */
    static JSONObject bill(long billId, String actions, String... extraPlugins) throws Exception {
        // The handle plug-in always comes first and the app's fill-back second. Any extra plug-ins
        // are appended after them as quoted class names in the plug-in array.
        StringBuilder plugins = new StringBuilder("'kd.bos.ext.scmc.taxc.formplugin.BillTradingTaxHandlePlugin',"
            + " 'kd.bos.ext.scmc.taxc.formplugin.SalOrderTaxFillBackPlugin'");
        for (String p : extraPlugins) {
            plugins.append(", '").append(p).append("'");
        }
        // actions must already be a JSON array text. It is spliced into the request as it is, so
        // "[]" opens the bill without actions.
        return TaxcRuns.step("{'form': 'sm_salorder', 'pkId': " + billId + ", 'plugins': [" + plugins + "],"
            + " 'actions': " + actions + "}");
    }

    static JSONObject form(JSONObject step) {
        return step.getJSONObject("form");
    }

    /** The embedded tax-record form. */
    static JSONObject taxForm(JSONObject step) {
        // Reads the first shown form only. This assumes the bill is traced, since an untraced bill
        // shows no form and the call then fails.
        return form(step).getJSONArray("shownForms").getJSONObject(0).getJSONObject("form");
    }

    /** The bill page's cached tax result: the record of each entry id. */
    static Map<String, JSONObject> taxResult(JSONObject step) {
        Map<String, JSONObject> records = new LinkedHashMap<>();
        // The cache holds a JSON object whose values are themselves JSON texts, one serialized
        // record per entry id, so each value is parsed a second time.
        String cached = form(step).getJSONObject("pageCache").getString("taxresult");
        // With no cached result the map stays empty instead of the call failing. The LinkedHashMap
        // keeps the cache's key order.
        if (cached != null) {
            JSON.parseObject(cached).forEach((entryId, record) -> records.put(entryId, JSON.parseObject((String) record)));
        }
        return records;
    }
}
