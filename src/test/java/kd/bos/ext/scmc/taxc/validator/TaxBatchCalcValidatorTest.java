/*
 * Checks the batch tax validator on bills 901 and 903. Before each test, bill 903 is added in
 * status B with a blank material on its second row. The tests cover the status check, the
 * missing-factor check, the iscancelcheckstatus option that skips the status check, the
 * taxpayer-type check on accounting orgs, and how a missing interface config stops the whole
 * operation. Valid bills are still calculated, and their results are placed in the option.
 */
package kd.bos.ext.scmc.taxc.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.scmc.taxc.TaxcRuns;
import standin.Store;

class TaxBatchCalcValidatorTest {
    @BeforeEach
    void load() throws Exception {
        TaxcRuns.load();
        // Bill 903 fails both checks at once: its status and its blank material on row 9032.
        Store.put("sm_salorder", JSON.parseObject("{'id': 903, 'billno': 'SO-003', 'billstatus': 'B', 'bizdate': '2026-12-02', 'org': 1001,"
                + " 'settlecurrency': 1, 'billentry': [{'id': 9031, 'material': 'M1', 'qty': 1, 'amount': 10},"
                + " {'id': 9032, 'material': '', 'qty': 1, 'amount': 10}]}"));
    }

    private static JSONObject batchCalc(String option) throws Exception {
        // option is spliced into the request as JSON text.
        return TaxcRuns.step("{'operate': 'batchcalctax', 'entity': 'sm_salorder', 'bills': [901, 903], 'option': " + option + "}");
    }

    /** pk -> messages of the result. */
    private static Map<Integer, String> messages(JSONObject step) {
        // The TreeMap orders bills by pk. Several errors for one bill are joined with a space, in
        // the order they are reported.
        Map<Integer, String> byBill = new TreeMap<>();
        JSONArray errors = step.getJSONObject("result").getJSONArray("errors");
        for (int i = 0; i < errors.size(); i++) {
            byBill.merge(errors.getJSONObject(i).getInteger("pk"), errors.getJSONObject(i).getString("message"), (a, b) -> a + " " + b);
        }
        return byBill;
    }

    @Test
    void billsNotSavedOrMissingFactorsAreReportedAndTheOthersCalculated() throws Exception {
        JSONObject step = batchCalc("{}");

        // Bill 903 gets the status message and then the factor message. Bill 901 gets none.
        assertEquals("{903=“暂存”状态的单据才能使用该功能。 填写完整计税要素【物料明细.物料】的单据才能进行计税操作。}",
                messages(step).toString());
        // Only bill 901's entries 9011 and 9012 are calculated, and they come back in the option's
        // batch_calc_tracingtax_info.
        Map<String, String> computed = JSON.parseObject(step.getJSONObject("option").getString("batch_calc_tracingtax_info"), Map.class);
        assertEquals("[9011, 9012]", new TreeMap<>(computed).keySet().toString());

        // With iscancelcheckstatus set to true, the status check is skipped and bill 903 gets only
        // the factor message.
        assertEquals("{903=填写完整计税要素【物料明细.物料】的单据才能进行计税操作。}",
                messages(batchCalc("{'iscancelcheckstatus': 'true'}")).toString());
    }

    @Test
    void anOrgWhoseCorporationIsNoAccountingOrgIsCheckedAgainstTheAccountingOrgAboveIt() throws Exception {
        // Org 1001's corporation 1004 has no duty entry. Parent 1005 carries duty '10', so the
        // taxpayer check falls on 1005 and its name appears in the message.
        Store.put("bos_org", JSON.parseObject("{'id': 1004, 'number': 'C01', 'name': '华南法人'}"));
        Store.put("bos_org", JSON.parseObject("{'id': 1005, 'number': 'A01', 'name': '华南公司', 'duties': [{'duty': '10'}]}"));
        Store.put("bos_org", JSON.parseObject("{'id': 1001, 'number': 'S01', 'name': '华南销售', 'parent': 1005, 'belongcorporation': 1004}"));

        assertEquals("核算组织华南公司的纳税人类型为空，请先维护。", messages(batchCalc("{'iscancelcheckstatus': 'true'}")).get(901));
    }

    @Test
    void accountingOrgWithoutTaxpayerTypeIsReportedAndNoInterfaceConfigStopsTheOperation() throws Exception {
        // Here org 1001 has duty '10' itself, so its own empty taxpayer type is reported.
        Store.put("bos_org", JSON.parseObject("{'id': 1001, 'number': 'S01', 'name': '华南销售', 'duties': [{'duty': '10'}]}"));
        assertEquals("核算组织华南销售的纳税人类型为空，请先维护。", messages(batchCalc("{'iscancelcheckstatus': 'true'}")).get(901));

        Store.delete("bastax_bill_interface", 71);
        // Without interface config 71 the operation ends with an exception carrying the message,
        // instead of per-bill errors.
        assertTrue(batchCalc("{}").getString("exception").endsWith("销售订单在“计税服务启用”应用中无可用的记录，请先维护并启用后再使用计税功能。"));
    }
}
