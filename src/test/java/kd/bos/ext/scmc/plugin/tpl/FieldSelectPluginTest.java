/*
 * Checks scmc_fieldselect, a field picker over a tree of the entity named by currentnumber. A
 * script focuses a node of fieldtree and clicks btnok or btnreset. The form then returns a field
 * object and closes. Its fieldname joins the captions of each entry level above the field, and its
 * fieldkey joins their keys.
 */
package kd.bos.ext.scmc.plugin.tpl;

import static kd.bos.ext.scmc.plugin.FormRuns.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.scmc.plugin.FormRuns;

class FieldSelectPluginTest {
    /**
     * Builds one form that focuses the given node and confirms it. The node id is the bare field
     * key, not its path.
     */
    private static String pick(String node) {
        return "{'form': 'scmc_fieldselect', 'params': {'currentnumber': 'im_demobill'},"
            + " 'actions': [{'focusNode': 'fieldtree', 'node': '" + node + "'}, {'click': 'btnok'}]}";
    }

    @Test
    void okReturnsTheFieldPathThroughItsEntryLevels() throws Exception {
        JSONArray steps = FormRuns.run("[" + pick("billno") + ", " + pick("qty") + ", " + pick("serial") + "]");

        // A header field has no entry prefix, so its key and caption come back as they are.
        assertEquals("{\"fieldname\":\"单据编号\",\"fieldkey\":\"billno\"}",
            form(steps, 0).getJSONObject("returnData").getString("field"));
        assertEquals("{\"fieldname\":\"物料明细.数量\",\"fieldkey\":\"billentry.qty\"}",
            form(steps, 1).getJSONObject("returnData").getString("field"));
        JSONObject last = form(steps, 2);
        // A field in a sub-entry carries both levels, billentry then subentry, in key and caption.
        assertEquals("{\"fieldname\":\"物料明细.序列号.序列号\",\"fieldkey\":\"billentry.subentry.serial\"}",
            last.getJSONObject("returnData").getString("field"));
        assertTrue(last.getBooleanValue("closed"));
        // The tree is kept in the page cache as one string under fieldtree, so a substring check
        // is enough to show no billentry_lk node is in it.
        assertFalse(last.getJSONObject("pageCache").getString("fieldtree").contains("billentry_lk"));
    }

    @Test
    void aSubEntryUnderAnEntryWithoutFieldsKeepsBothEntryLevels() throws Exception {
        // In im_demotpl, billentry has no fields of its own, yet the returned path still keeps it
        // above subentry.
        JSONObject form = form(FormRuns.run("[{'form': 'scmc_fieldselect', 'params': {'currentnumber': 'im_demotpl'},"
            + " 'actions': [{'focusNode': 'fieldtree', 'node': 'serial'}, {'click': 'btnok'}]}]"), 0);

        assertEquals("{\"fieldname\":\"物料明细.序列号.序列号\",\"fieldkey\":\"billentry.subentry.serial\"}",
            form.getJSONObject("returnData").getString("field"));
    }

    @Test
    void okWithoutATreeOrAFocusedNodeReturnsNothingAndStaysOpen() throws Exception {
        // One form has no currentnumber and so no tree; the other has a tree but nothing focused.
        // Both press OK.
        JSONArray steps = FormRuns.run("[{'form': 'scmc_fieldselect', 'actions': [{'click': 'btnok'}]},"
            + " {'form': 'scmc_fieldselect', 'params': {'currentnumber': 'im_demobill'}, 'actions': [{'click': 'btnok'}]}]");

        for (int i = 0; i < 2; i++) {
            // Neither case throws; OK simply does nothing.
            assertEquals("[]", steps.getJSONObject(i).getJSONArray("errors").toJSONString());
            assertEquals(null, form(steps, i).get("returnData"));
            assertFalse(form(steps, i).getBooleanValue("closed"));
        }
    }

    @Test
    void resetReturnsANullField() throws Exception {
        JSONObject form = form(FormRuns.run("[{'form': 'scmc_fieldselect', 'params': {'currentnumber': 'im_demobill'},"
            + " 'actions': [{'click': 'btnreset'}]}]"), 0);

        // Reset returns a field key that is present but null. An OK without a focused node, by
        // contrast, returns no data at all.
        assertTrue(form.getJSONObject("returnData").containsKey("field"));
        assertEquals(null, form.getJSONObject("returnData").get("field"));
        assertTrue(form.getBooleanValue("closed"));
    }
}
