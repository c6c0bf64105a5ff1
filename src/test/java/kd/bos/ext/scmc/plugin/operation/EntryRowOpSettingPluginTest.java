/*
 * Opens scmc_entryrowopsetting for im_demobill under different OpType values. It checks the row
 * list built from the entity's entry fields, the saved flags merged into it, and the fields hidden
 * for each operation type. Steps are addressed by index, in the order the forms appear in the
 * script.
 */
package kd.bos.ext.scmc.plugin.operation;

import static kd.bos.ext.scmc.plugin.FormRuns.form;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.ext.scmc.plugin.FormRuns;

class EntryRowOpSettingPluginTest {
    /**
     * Builds one opening with a saved datalist. In it, subentry.serial has all three flags set,
     * and a second item has a numeric key; the expected rows show that this item gets no row of
     * its own.
     */
    private static String open(String opType) {
        return "{'form': 'scmc_entryrowopsetting', 'params': {'entitynumber': 'im_demobill', 'OpType': " + opType
            + ", 'pluginname': 'p.Split', 'datalist': [{'currentmetadatakey': 'subentry.serial', 'batchfill': true,"
            + " 'copyrow': true, 'splitrow': true}, {'currentmetadatakey': 7}]}}";
    }

    @Test
    void oneRowPerEntryFieldWithSavedFlagsAndFieldsHiddenByOpType() throws Exception {
        JSONArray steps = FormRuns.run("[" + open("'entryrowsplitop'") + ", " + open("'entryrowcopyop'") + ", "
            + open("null") + ", {'form': 'scmc_entryrowopsetting', 'params': {'entitynumber': 'im_nosuchbill'}}]");

        assertEquals("p.Split", form(steps, 0).getJSONObject("values").getString("pluginname"));
        // Rows come from the entity's fields, not from datalist. billentry.qty has no saved item,
        // so its flags default to false, while subentry.serial takes its saved flags.
        assertEquals("[{\"id\":0,\"seq\":1,\"currentmetadata\":\"数量\",\"currentmetadatakey\":\"billentry.qty\","
            + "\"batchfill\":false,\"copyrow\":false,\"splitrow\":false},{\"id\":0,\"seq\":2,\"currentmetadata\":\"序列号\","
            + "\"currentmetadatakey\":\"subentry.serial\",\"batchfill\":true,\"copyrow\":true,\"splitrow\":true}]",
            form(steps, 0).getJSONObject("values").getString("entryentity"));
        // Split hides batchfill and copyrow; copy hides batchfill, splitrow and pluginname; a null
        // OpType hides copyrow, splitrow and pluginname.
        assertEquals("{\"batchfill\":false,\"copyrow\":false}", form(steps, 0).getString("visible"));
        assertEquals("{\"batchfill\":false,\"splitrow\":false,\"pluginname\":false}", form(steps, 1).getString("visible"));
        assertEquals("{\"copyrow\":false,\"splitrow\":false,\"pluginname\":false}", form(steps, 2).getString("visible"));
        // An unknown entity gives no rows, and a missing pluginname param comes back as an empty
        // string rather than null.
        assertEquals("[]", form(steps, 3).getJSONObject("values").getString("entryentity"));
        assertEquals("", form(steps, 3).getJSONObject("values").getString("pluginname"));
    }
}
