/*
 * Exercises scmc_invavbparam, which maps the fields of im_inv_realbalance to fields of the bill
 * named in MetaContext and returns the mapping as a JSON parameter on OK. The open helper wraps
 * saved fielddata into the parameter string. Tests then select rows, open the child field picker,
 * pick a tree node and confirm. Finally they read either returnData or the errors of each step.
 */
package kd.bos.ext.scmc.plugin.operation;

import static kd.bos.ext.scmc.plugin.FormRuns.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.scmc.plugin.FormRuns;

class InvAvbParamPluginTest {
    /**
     * fielddata is pasted raw into a JSON string that itself sits inside the single-quoted script,
     * so its quotes must stay escaped double quotes. actions must be a script array.
     */
    private static String open(String fielddata, String actions) {
        return "{'form': 'scmc_invavbparam', 'params': {'MetaContext': [[{'Key': 'im_demobill'}]], 'parameter':"
            + " '{\"entrykey\":\"billentry\",\"ispropchanged\":true,\"fielddata\":" + fielddata + "}'}, 'actions': " + actions + "}";
    }

    @Test
    void savedMappingIsShownAndOkReturnsTheParameter() throws Exception {
        // rows follow the fields of im_inv_realbalance: org, material, qty
        JSONArray steps = FormRuns.run("[" + open("[{\"metadatakey\":\"org\",\"currentmetadata\":\"组织\","
            + "\"currentmetadatakey\":\"billno\"},{\"metadatakey\":\"gone\",\"currentmetadatakey\":\"x\"}]",
            "[{'selectRows': 'entryentity', 'rows': [1]}, {'click': 'currentmetadata'},"
            + " {'child': [{'focusNode': 'fieldtree', 'node': 'serial'}, {'click': 'btnok'}]},"
            + " {'setValue': 'update', 'value': true, 'row': 2}, {'selectRows': 'entryentity', 'rows': [2]},"
            + " {'click': 'currentmetadata'}, {'child': [{'focusNode': 'fieldtree', 'node': 'qty'}, {'click': 'btnok'}]},"
            + " {'ok': true}]") + "]");

        JSONObject form = form(steps, 0);
        assertEquals("billentry", form.getJSONObject("values").getString("entrykey"));
        // returnData is a JSON string, not an object, so it is parsed before its parts are read.
        JSONObject parameter = JSON.parseObject(form.getString("returnData"));
        // Row 2 (qty), whose update flag was set, is the only entry in updateQtyFields.
        assertEquals("{\"qty\":\"qty\"}", parameter.getString("updateQtyFields"));
        // filterFields holds, in row order, billno restored from the saved org row and serial
        // picked for row 1.
        assertEquals("[\"billno\",\"serial\"]", parameter.getString("filterFields"));
        // fielddata has one row per target field, three here, so the saved row keyed gone is
        // dropped.
        assertEquals(3, parameter.getJSONArray("fielddata").size());
        // The picked row stores the field's full entry path and is flagged qfilter.
        assertEquals("billentry.subentry.serial", parameter.getJSONArray("fielddata").getJSONObject(1)
            .getString("currentmetadatakey"));
        assertEquals(true, parameter.getJSONArray("fielddata").getJSONObject(1).get("qfilter"));
    }

    @Test
    void orgOrMaterialWithoutASourceFieldIsRefused() throws Exception {
        // Three forms, each pressing OK once: org mapped with an empty caption; org filled but
        // material empty; and no rows at all.
        JSONArray steps = FormRuns.run("[" + open("[{\"metadatakey\":\"org\",\"currentmetadata\":\"\",\"currentmetadatakey\":\"billno\"}]",
            "[{'ok': true}]") + ", " + open("[{\"metadatakey\":\"org\",\"currentmetadata\":\"组织\",\"currentmetadatakey\":\"billno\"},"
            + "{\"metadatakey\":\"material\",\"currentmetadata\":\"\",\"currentmetadatakey\":\"billno\"}]",
            "[{'ok': true}]") + ", " + open("[]", "[{'ok': true}]") + "]");

        // A row counts as unmapped when its caption is empty, even though currentmetadatakey is
        // set. Org is checked before material, as the third form shows.
        assertEquals("kd.bos.exception.KDBizException: 请输入库存查询字段映射的库存组织配置。",
            steps.getJSONObject(0).getJSONArray("errors").getJSONObject(0).getString("error"));
        assertEquals("kd.bos.exception.KDBizException: 请输入库存查询字段映射的物料配置。",
            steps.getJSONObject(1).getJSONArray("errors").getJSONObject(0).getString("error"));
        // nothing mapped at all
        assertEquals("kd.bos.exception.KDBizException: 请输入库存查询字段映射的库存组织配置。",
            steps.getJSONObject(2).getJSONArray("errors").getJSONObject(0).getString("error"));
        // A refused OK leaves the form open.
        assertFalse(form(steps, 1).getBooleanValue("closed"));
    }
}
