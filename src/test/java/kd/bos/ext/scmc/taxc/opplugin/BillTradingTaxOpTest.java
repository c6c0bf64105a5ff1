/*
 * Checks the tax work of the save, delete and submit operations. A result computed by calctax on
 * the bill form is handed to save, which creates records and pointers and replaces them on the
 * next save. Delete removes both. A pushed-down bill saved without entry ids and a change bill's
 * submit compute their own records.
 */
package kd.bos.ext.scmc.taxc.opplugin;

import static kd.bos.ext.scmc.taxc.TaxcRuns.amounts;
import static kd.bos.ext.scmc.taxc.TaxcRuns.records;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.taxc.TaxcRuns;
import standin.Store;

class BillTradingTaxOpTest {
    @BeforeEach
    void load() throws Exception {
        TaxcRuns.load();
    }

    /** The bill form's tax result after calctax, with the first row's amount set. */
    private static String pageResult(String amount) throws Exception {
        // The row 0 amount is set before calctax, so the cached result reflects it. The returned
        // text is the page cache's taxresult as it is.
        return TaxcRuns.step("{'form': 'sm_salorder', 'pkId': 901, 'actions': [{'setValue': 'amount', 'value': " + amount
                + ", 'row': 0}, {'operate': 'calctax'}]}").getJSONObject("form").getJSONObject("pageCache").getString("taxresult");
    }

    private static void save(String pageResult) throws Exception {
        // The page result goes in as the save's page_tracingtax_info option. toJSONString quotes
        // it, so the option holds a string and not a nested object.
        TaxcRuns.step("{'operate': 'save', 'entity': 'sm_salorder', 'bills': [901], 'option': {'page_tracingtax_info': "
                + JSON.toJSONString(pageResult) + "}}");
    }

    private static long pointers(long billId) {
        // Counts the pointers stored for one bill id.
        return Store.all("msbd_tradingtaxpointer").stream().filter(p -> p.getLong("bizbillid") == billId).count();
    }

    @Test
    void saveCreatesThenReplacesTheRecordsWithPointersAndDeleteRemovesThem() throws Exception {
        save(pageResult("100.55"));
        List<DynamicObject> created = records(901);
        assertEquals("13.07/7.84/5.23", amounts(created.get(0)));
        assertEquals(1, created.get(0).getInt("bizbillentryseq"));
        assertEquals(2, created.get(1).getInt("bizbillentryseq"));
        assertEquals(2, pointers(901));

        // With amount 200 the second save computes 200 × 13% = 26, with 15.6 deductible and 10.4
        // not. It replaces the two records under new pks and does not add to them, so the record
        // and pointer counts stay at 2.
        save(pageResult("200"));
        List<DynamicObject> replaced = records(901);
        assertEquals(2, replaced.size());
        assertEquals("26/15.6/10.4", amounts(replaced.get(0)));
        assertEquals(1, replaced.get(0).getInt("bizbillentryseq"));
        assertNotEquals(created.get(0).getPkValue(), replaced.get(0).getPkValue());
        assertEquals(2, pointers(901));

        TaxcRuns.step("{'operate': 'delete', 'entity': 'sm_salorder', 'bills': [901]}");
        assertEquals(0, records(901).size());
        assertEquals(0, pointers(901));
    }

    @Test
    void aPushedDownBillSavedWithoutIdsGetsTheRecordsOfItsRows() throws Exception {
        // The botptag_of_datasource option marks the bill as pushed down. The bill has no id and
        // no entry ids, so its records must be computed for the rows the save assigns.
        TaxcRuns.step("{'operate': 'save', 'entity': 'sm_salorder', 'option': {'botptag_of_datasource': 'true'}, 'bills': [{'billno': 'SO-N',"
                + " 'org': 1001, 'settlecurrency': 1, 'billentry': [{'material': 'M1', 'qty': 2, 'amount': 100.55}]}]}");

        DynamicObject saved = Store.all("sm_salorder").stream().filter(b -> "SO-N".equals(b.getString("billno"))).findFirst().get();
        // One row of 100.55 gives 13.07, with 7.84 deductible and 5.23 not, and one pointer.
        assertEquals("13.07/7.84/5.23", amounts(records(saved.getLong("id")).get(0)));
        assertEquals(1, pointers(saved.getLong("id")));
    }

    @Test
    void changeBillSubmitSavesTheRecordsItComputes() throws Exception {
        // Submitting change bill 905 computes its own records, so no page result is passed. One
        // record of 12 with nothing deductible is saved.
        TaxcRuns.step("{'operate': 'submit', 'entity': 'sm_xssalorder', 'bills': [905]}");

        List<DynamicObject> records = records(905);
        assertEquals(1, records.size());
        assertEquals("12/0/12", amounts(records.get(0)));
        assertEquals(1, records.get(0).getInt("bizbillentryseq"));
        assertEquals(1, pointers(905));
    }
}
