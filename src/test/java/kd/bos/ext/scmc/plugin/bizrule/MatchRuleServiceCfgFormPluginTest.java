/*
 * Drives the scmc_matchruleparam form through FormRuns scripts opened on im_demobill and checks
 * what it offers, restores, returns and refuses. Each script is a JSON array of forms with their
 * params and actions. FormRuns.run yields one step per form, and form(steps, i) picks the form
 * state of step i.
 */
package kd.bos.ext.scmc.plugin.bizrule;

import static kd.bos.ext.scmc.plugin.FormRuns.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.scmc.plugin.FormRuns;

class MatchRuleServiceCfgFormPluginTest {
    /**
     * Shared opening of every script. It stops inside the params object, so each test must close
     * params and the form object itself, adding a parameter or actions before the closing braces.
     */
    private static final String OPEN = "{'form': 'scmc_matchruleparam', 'params': {'formContext': {'entityId': 'im_demobill'}";

    @Test
    void entriesOfferedSavedValuesRestoredAndReturnedOnOk() throws Exception {
        // The saved parameter picks subentry and audit. The script then changes operatekey to
        // submit and presses OK, so the returned data keeps the saved entry but carries the edited
        // operation.
        JSONObject form = form(FormRuns.run("[" + OPEN + ", 'parameter': '{\"entryfield\":\"subentry\",\"operatekey\":\"audit\"}'},"
            + " 'actions': [{'setValue': 'operatekey', 'value': 'submit'}, {'ok': true}]}]"), 0);

        assertEquals("[{\"caption\":{\"zh_CN\":\"物料明细\"},\"value\":\"billentry\"},"
            + "{\"caption\":{\"zh_CN\":\"序列号\"},\"value\":\"subentry\"}]", form.getJSONObject("controls").getString("entryfield"));
        assertEquals("{\"entryfield\":\"subentry\",\"operatekey\":\"submit\"}", form.getString("returnData"));
    }

    @Test
    void blankEntryOrOperationIsRefusedWithATip() throws Exception {
        // The first form presses OK twice: once with nothing set, and once with only the entry
        // set, giving one tip each. The second form has no formContext at all.
        JSONArray steps = FormRuns.run("[" + OPEN + "}, 'actions': [{'ok': true}, {'setValue': 'entryfield', 'value': 'billentry'},"
            + " {'ok': true}]}, {'form': 'scmc_matchruleparam', 'actions': [{'ok': true}]}]");

        JSONObject form = form(steps, 0);
        assertEquals("[{\"type\":\"tip\",\"text\":\"请选择单据体标识。\"},{\"type\":\"tip\",\"text\":\"请录入操作代码。\"}]",
            form.getString("messages"));
        assertNull(form.get("returnData"));
        assertFalse(form.getBooleanValue("closed"));
        // Without a formContext the form offers no entry choices, so controls stays an empty
        // object.
        assertEquals("{}", form(steps, 1).getString("controls"));
    }
}
