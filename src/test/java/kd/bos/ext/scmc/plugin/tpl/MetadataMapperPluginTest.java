/*
 * Tests scmc_metadatamapper, which lists the fields of the entity in entitynumber as rows. Each
 * row can take a field of the currentnumber bill through the scmc_fieldselect child. A pick
 * arrives either by scripting the child itself or by closeChild with a ready field object.
 * row(form, i) renders a row as key=fieldkey/fieldname.
 */
package kd.bos.ext.scmc.plugin.tpl;

import static kd.bos.ext.scmc.plugin.FormRuns.form;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.scmc.plugin.FormRuns;

class MetadataMapperPluginTest {
    /**
     * Left open at actions, so each use appends its own action array and the closing brace.
     */
    private static final String OPEN = "{'form': 'scmc_metadatamapper', 'params': {'entitynumber': 'im_inv_realbalance',"
        + " 'currentnumber': 'im_demobill'}, 'actions': ";

    private static String row(JSONObject form, int i) {
        JSONObject r = form.getJSONObject("values").getJSONArray("entryentity").getJSONObject(i);
        // An unmapped row renders as key=/ because both of its mapped parts are empty strings.
        return r.getString("metadatakey") + "=" + r.getString("currentmetadatakey") + "/" + r.getString("currentmetadata");
    }

    @Test
    void pickedFieldGoesToTheFirstSelectedRowAndResetClearsIt() throws Exception {
        // The first form selects rows 2 and 0 and picks qty. The second picks billno for row 1 and
        // then resets it. The third picks without selecting any row.
        JSONArray steps = FormRuns.run("[" + OPEN + "[{'selectRows': 'entryentity', 'rows': [2, 0]},"
            + " {'click': 'currentmetadata'}, {'child': [{'focusNode': 'fieldtree', 'node': 'qty'}, {'click': 'btnok'}]}]},"
            + OPEN + "[{'selectRows': 'entryentity', 'rows': [1]}, {'click': 'currentmetadata'},"
            + " {'closeChild': {'field': {'fieldname': 'x', 'fieldkey': 'billno'}}}, {'click': 'currentmetadata'},"
            + " {'child': [{'click': 'btnreset'}]}]},"
            + OPEN + "[{'click': 'currentmetadata'}, {'closeChild': {'field': {'fieldname': 'x', 'fieldkey': 'billno'}}}]}]");

        JSONObject picked = form(steps, 0);
        assertEquals("即时库存", picked.getJSONObject("controls").getString("metadata"));
        // Rows were selected as 2 then 0, and the pick went only to row 2, so the first listed
        // selection takes it.
        assertEquals("qty=billentry.qty/物料明细.数量", row(picked, 2));
        assertEquals("org=/", row(picked, 0));
        // The child is opened with currentnumber passed on, so the picker shows the bill's fields.
        assertEquals("{\"currentnumber\":\"im_demobill\"}",
            picked.getJSONArray("shownForms").getJSONObject(0).getString("customParams"));
        // Reset returns a null field, which clears both the key and the caption of row 1.
        assertEquals("material=/", row(form(steps, 1), 1));
        JSONObject unselected = form(steps, 2);
        // With no row selected, the returned field is dropped and all three rows stay unmapped.
        for (int i = 0; i < 3; i++) {
            assertEquals("", unselected.getJSONObject("values").getJSONArray("entryentity").getJSONObject(i)
                .getString("currentmetadatakey"));
        }
    }

    @Test
    void aTemplateWithAnEmptyInheritPathIsListedAndAnUnknownOneOpensEmpty() throws Exception {
        // im_demotpl is a template whose inherit path is empty; im_nosuchbill is unknown.
        JSONArray steps = FormRuns.run("[{'form': 'scmc_metadatamapper', 'params': {'entitynumber': 'im_demotpl'}},"
            + " {'form': 'scmc_metadatamapper', 'params': {'entitynumber': 'im_nosuchbill'}}]");

        assertEquals("序列号模板", form(steps, 0).getJSONObject("controls").getString("metadata"));
        assertEquals("serial=/", row(form(steps, 0), 0));
        assertEquals(0, form(steps, 1).getJSONObject("values").getJSONArray("entryentity").size());
    }
}
