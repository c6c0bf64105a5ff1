/*
 * Checks the single-bill tax calculation: calctax run on the bill form puts one serialized
 * trading-tax record per entry id into the page cache under taxresult. The tests read those
 * records back with DataEntitySerializer and the registered record type. Other tests cover a row
 * that matches no tax code, a tax line computed from an earlier tax type's amount, and the checks
 * that show a message instead of records. Store data is reloaded before each test.
 */
package kd.bos.ext.scmc.taxc.operation;

import static kd.bos.ext.scmc.taxc.TaxcRuns.amounts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.ext.scmc.taxc.TaxcRuns;
import standin.Registry;
import standin.Store;

class TaxCalcOpTest {
    @BeforeEach
    void load() throws Exception {
        TaxcRuns.load();
    }

    /**
     * actions is spliced before the calctax step as it is, so it must end with a comma. An empty
     * string runs calctax alone.
     */
    private static JSONObject calcTax(long billId, String actions) throws Exception {
        return TaxcRuns.step("{'form': 'sm_salorder', 'pkId': " + billId + ", 'actions': [" + actions + "{'operate': 'calctax'}]}")
                .getJSONObject("form");
    }

    private static String message(JSONObject form) {
        return form.getJSONArray("messages").getJSONObject(0).getString("text");
    }

    @Test
    void calcTaxPutsTheEntriesRecordsIntoThePageCache() throws Exception {
        JSONObject form = calcTax(901, "");

        // The cached result maps each entry id to one record serialized as a string.
        Map<String, String> result = JSON.parseObject(form.getJSONObject("pageCache").getString("taxresult"), Map.class);
        DynamicObject first = (DynamicObject) DataEntitySerializer.deSerializerFromString(result.get("9011"),
                Registry.type("msbd_tradingtaxrecord"), null);
        DynamicObject second = (DynamicObject) DataEntitySerializer.deSerializerFromString(result.get("9012"),
                Registry.type("msbd_tradingtaxrecord"), null);
        // 100.55 * 13% = 13.0715 at the currency's 2 places, 60% of it deductible; 50 * 6% not deductible
        assertEquals("13.07/7.84/5.23", amounts(first));
        assertEquals(1, first.getInt("bizbillentryseq"));
        // The service row gives 50 × 6% = 3, with nothing deductible, so it reads 3/0/3.
        assertEquals("3/0/3", amounts(second));
        assertEquals(2, second.getInt("bizbillentryseq"));
        assertEquals(0, form.getJSONArray("messages").size());
    }

    @Test
    void aRowWithoutTaxCodeLeavesTheOtherRowsAmounts() throws Exception {
        // qty 0 on row 0 matches no tax code, so only the service row gets a record
        JSONObject form = calcTax(901, "{'setValue': 'qty', 'value': 0, 'row': 0},");

        Map<String, String> result = JSON.parseObject(form.getJSONObject("pageCache").getString("taxresult"), Map.class);
        // Only entry 9012 has a key, so the row without a tax code is left out of the result and
        // no error message is raised.
        assertEquals("[9012]", result.keySet().toString());
        assertEquals("3/0/3", amounts((DynamicObject) DataEntitySerializer.deSerializerFromString(result.get("9012"),
                Registry.type("msbd_tradingtaxrecord"), null)));
    }

    @Test
    void aLaterTaxLineUsesTheAmountOfAnEarlierTaxType() throws Exception {
        // These entries add a second tax type, a formula of 7% of tax type 21's amount, a tax code
        // with that formula, and a config that applies the code to sales orders.
        Store.put("bastax_taxtype", JSON.parseObject("{'id': 22, 'number': 'UCT', 'name': '城建税'}"));
        Store.put("bastax_cal_formula", JSON.parseObject("{'id': 43, 'number': 'F3', 'bill': 'sm_salorder',"
                + " 'saveformula': '{\"expression\": \"taxtype.21 * 7 / 100\"}'}"));
        Store.put("bastax_taxcode", JSON.parseObject("{'id': 34, 'number': 'UCT7', 'taxtype': 22, 'taxrate': 12, 'caltaxformula': 43}"));
        Store.put("bdtaxr_billtax_configs", JSON.parseObject("{'id': 54, 'callbill': 'sm_salorder', 'taxcode': 34}"));

        Map<String, String> result = JSON.parseObject(calcTax(901, "").getJSONObject("pageCache").getString("taxresult"), Map.class);
        // the second line is 7% of the first line's VAT 13.0715
        assertEquals("13.07/7.84/5.23,0.92/0/0.92", amounts((DynamicObject) DataEntitySerializer.deSerializerFromString(
                result.get("9011"), Registry.type("msbd_tradingtaxrecord"), null)));
    }

    @Test
    void checksShowTheirMessageInsteadOfRecords() throws Exception {
        JSONObject notEnabled = calcTax(902, "");
        // Bill 902's org has no effective reference config.
        assertEquals("组织【华北销售】无生效的“引用实体配置”，请先维护后再使用“计税”功能。", message(notEnabled));

        // Clearing row 1's material leaves an entry factor empty. The check must show its message
        // and put no result into the cache.
        JSONObject missingFactor = calcTax(901, "{'setValue': 'material', 'value': '', 'row': 1},");
        assertEquals("填写完整计税要素【物料明细.物料】的单据才能进行计税操作。", message(missingFactor));
        assertNull(missingFactor.getJSONObject("pageCache").get("taxresult"));

        // Without interface config 71 the sales order has no enabled tax service, which is a third
        // message.
        Store.delete("bastax_bill_interface", 71);
        assertEquals("销售订单在“计税服务启用”应用中无可用的记录，请先维护并启用后再使用计税功能。", message(calcTax(901, "")));
    }
}
