/*
 * Runs the batch tax operation from the sales order list on bills 901 and 902 without naming any
 * fill-back plug-in. Bill 902's org has no effective reference config, so it is reported with that
 * message while 901 succeeds. With no fill-back nothing is written to Store.
 */
package kd.bos.ext.scmc.taxc.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.scmc.taxc.TaxcRuns;

class TaxBatchCalcOpServiceTest {
    @Test
    void listBatchCalcReportsTheBillOfTheOrgWithoutTracingAndSavesNothingWithoutFillBack() throws Exception {
        TaxcRuns.load();
        JSONObject step = TaxcRuns.step("{'list': 'sm_salorder', 'params': {'selectedPks': [901, 902]},"
                + " 'actions': [{'operate': 'batchcalctax'}]}");

        JSONObject result = step.getJSONArray("operations").getJSONObject(0).getJSONObject("result");
        assertEquals("[901]", result.getString("successPkIds"));
        JSONObject error = result.getJSONArray("allErrorOrValidateInfo").getJSONObject(0);
        assertEquals(902, error.getIntValue("pkValue"));
        assertEquals("组织【华北销售】无生效的“引用实体配置”，请先维护后再使用“计税”功能。", error.getString("message"));
        // storeChanges is an empty array: without a fill-back plug-in not even bill 901's records
        // are saved.
        assertEquals("[]", step.getString("storeChanges"));
    }
}
