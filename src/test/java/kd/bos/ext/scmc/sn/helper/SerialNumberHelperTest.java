/*
 * Tests SerialNumberHelper against the sn-serial scenario, which is loaded into Host before each
 * test. Helper methods are called in one of two ways. Through Host.step, the output lists the
 * remote calls made, the store changes, the result and any exception. The other way is directly,
 * on DynamicObjects taken from Store. The scenario's serial-number config for im_purinbill matches
 * only bill 1001. Each test checks which bills reach the serial services and what happens to
 * unsaved, virtual or incomplete bills.
 */
package kd.bos.ext.scmc.sn.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.sdk.context.DtxContext;
import standin.Host;

/** J30 on the scenario's store: bill 1001 matches the config's filter (biztype 110), bill 1002 does not. */
class SerialNumberHelperTest {
    /**
     * Prefix of the call field; the method name is appended to it.
     */
    private static final String HELPER = "kd.bos.ext.scmc.sn.helper.SerialNumberHelper.";

    @BeforeEach
    void load() throws Exception {
        // Resolved from the working directory's parent.
        Path file = Paths.get("../src/test/resources/scenarios/sn-serial.json");
        // OrderedField keeps the scenario's key order as written in the file.
        Host.load(JSON.parseObject(Files.readString(file), Feature.OrderedField), file.getParent());
        // Resets the DtxContext session so no test inherits one from an earlier test.
        DtxContext.setDtxSession(null);
    }

    /**
     * args must be a JSON array literal; the step's output is returned unchanged.
     */
    private static JSONObject call(String method, String args) throws Exception {
        return Host.step(JSON.parseObject("{\"call\": \"" + HELPER + method + "\", \"args\": " + args + "}",
                Feature.OrderedField));
    }

    /**
     * Two saved bills referred to by id only, to be read from the scenario's store.
     */
    private static final String SAVED = "[{\"$entity\": \"im_purinbill\", \"$id\": 1001},"
            + " {\"$entity\": \"im_purinbill\", \"$id\": 1002}]";

    /**
     * An unsaved bill with one entry row carrying serial SN-9. extra is spliced into the header
     * and must begin with a comma.
     */
    private static String newBill(String extra) {
        return "[{\"$entity\": \"im_purinbill\", \"org\": 100, \"biztype\": 110" + extra
                + ", \"billentry\": [{\"material\": 500, \"serialnumber\": \"SN-9\"}]}]";
    }

    @Test
    void auditValidatesOnlyTheBillTheConfigFilterMatches() throws Exception {
        // Only 1001 passes the filter, so the service sees one id and the result maps that id to
        // its messages.
        JSONObject out = call("validateCallSNService", "[" + SAVED + ", \"audit\"]");

        JSONArray calls = out.getJSONArray("remoteCalls");
        assertEquals("scmc/sbs/SerialNumberService.validateSNByBillOperate", calls.getJSONObject(0).getString("service"));
        assertEquals("[\"im_purinbill\",\"audit\",[1001]]", calls.getJSONObject(0).getJSONArray("args").toJSONString());
        assertEquals("{\"1001\":[\"序列号SN-0001未入库\"]}", out.getJSONObject("result").toJSONString());
        // 1002 does not match the filter, so no config is found for it.
        assertNull(call("getSNBillConfigByBillId", "[\"im_purinbill\", \"billentry\", 1002]").get("result"));
    }

    @Test
    void unsavedBillsAndUnsavedRowsWithSerialsMustBeSavedFirst() throws Exception {
        // An unsaved bill has no id, so its messages are keyed by its position, 0.
        JSONObject out = call("validateCallSNService", "[" + newBill("") + ", \"submit\"]");
        assertEquals("{\"0\":[\"包含序列号控制的单据请先保存后再提交。\"]}", out.getJSONObject("result").toJSONString());

        // A saved bill gets the same refusal once a new row with a serial is added, keyed by the
        // bill id. The direct call returns a map, whose toString is checked.
        DynamicObject bill = standin.Store.get("im_purinbill", 1001L);
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("material", 500L);
        row.set("serialnumber", "SN-7");
        assertEquals("{1001=[包含序列号控制的单据请先保存后再提交。]}",
                SerialNumberHelper.validateCallSNService(java.util.List.of(bill), "submit").toString());
    }

    @Test
    void saveOfSavedBillsRegistersTheCleanupAndWritesRelations() throws Exception {
        // For saved bills with true, the first remote call removes the old relations of entry 2001
        // and the second carries flag 2.
        JSONObject out = call("saveSNHandle", "[" + SAVED + ", true]");

        JSONArray calls = out.getJSONArray("remoteCalls");
        assertEquals("scmc/sbs/DeleteSnBillRelationService.handleDeleteSnRelation", calls.getJSONObject(0).getString("service"));
        JSONObject param = calls.getJSONObject(0).getJSONArray("args").getJSONObject(0);
        assertEquals("[2001]", param.getJSONArray("entryids").toJSONString());
        JSONObject track = calls.getJSONObject(1).getJSONArray("args").getJSONObject(0);
        assertEquals("2", track.getString("flag"));
        // Two records are written; the relation for entry 2001 holds SN-0001 with invorg 100.
        assertEquals(2, out.getJSONArray("storeChanges").size());
        DynamicObject rel = standin.Store.all("sbs_billsnrelation").get(0);
        assertEquals(2001L, rel.getLong("entryid"));
        DynamicObject sn = rel.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("SN-0001", sn.getString("snnumber"));
        assertEquals(100L, sn.getDynamicObject("invorg").getLong("id"));
    }

    @Test
    void newBillsCarryTheirSerialsAndVirtualBillsAreSkipped() throws Exception {
        // A bill without an id is handled by carrying its serials instead of rewriting relations.
        JSONObject out = call("saveSNHandle", "[" + newBill("") + ", false]");
        assertEquals("scmc/sbs/CarrySerialNumberService.handleCarrySnRelation",
                out.getJSONArray("remoteCalls").getJSONObject(0).getString("service"));

        // isvirtualbill makes both save and operate skip the bill, even when it has an id.
        assertTrue(call("saveSNHandle", "[" + newBill(", \"isvirtualbill\": true") + ", false]")
                .getJSONArray("remoteCalls").isEmpty());
        assertTrue(call("operateCallSNService", "[" + newBill(", \"id\": 1003, \"isvirtualbill\": true") + ", \"audit\"]")
                .getJSONArray("remoteCalls").isEmpty());
    }

    @Test
    void auditRegistersTheSerialServiceForMatchedBills() throws Exception {
        // audit goes to SerialNumberECService with the matched ids only.
        JSONObject out = call("operateCallSNService", "[" + SAVED + ", \"audit\"]");
        JSONObject call = out.getJSONArray("remoteCalls").getJSONObject(0);
        assertEquals("scmc/sbs/SerialNumberECService.callSnService", call.getString("service"));
        assertEquals("[1001]", call.getJSONArray("args").getJSONObject(0).getJSONArray("billIds").toJSONString());

        // callSnService with submit goes to the audit EC service, passing audit as the operate and
        // scm_bill_audit as the scene.
        call = call("callSnService", "[" + SAVED + ", \"submit\"]").getJSONArray("remoteCalls").getJSONObject(0);
        assertEquals("scmc/sbs/SerialNumberAuditECService.callSnService", call.getString("service"));
        assertEquals("audit", call.getJSONArray("args").getJSONObject(0).getString("operate"));
        assertEquals("scm_bill_audit", call.getJSONArray("args").getJSONObject(1).getString("scenesCode"));
    }

    @Test
    void aConfigWhoseEntryIsEmptyLeavesTheLaterConfigsChecked() throws Exception {
        // Template of a config: %d is the id, and the two %s are the entry and the material
        // column.
        String config = "{'id': %d, 'srcbillobj': 'im_purinbill', 'srcbillentry': '%s', 'enable': true, 'materialcol': '%s',"
                + " 'operateentry': [{'operate': 'audit'}], 'snmainfentry': [{'snmainfcol': 'invorg', 'snmainfsrcbillcol': 'org'}]}";
        // Config 1 names packentry, which is empty on bill 1001; config 2 names billentry.
        standin.Store.put("sbs_snbillconfig", JSON.parseObject(String.format(config, 1, "packentry", "packentry.packmaterial")));
        standin.Store.put("sbs_snbillconfig", JSON.parseObject(String.format(config, 2, "billentry", "billentry.material")));

        JSONObject out = call("validateCallSNService", "[[{\"$entity\": \"im_purinbill\", \"$id\": 1001}], \"audit\"]");
        // The message matches the one from the scenario's config, so the empty first config did
        // not stop the later one from being checked.
        assertEquals("{\"1001\":[\"序列号SN-0001未入库\"]}", out.getJSONObject("result").toJSONString());
    }

    @Test
    void missingMaterialOrInventoryOrgFailsTheOperation() throws Exception {
        // An empty materialcol together with a materialmastercol makes the helper look for the
        // material there; the row below has none.
        DynamicObject config = standin.Store.get("sbs_snbillconfig", 1L);
        config.set("materialcol", "");
        config.set("materialmastercol", "billentry.material");
        standin.Store.save(config);
        String noMaterial = "[[{\"$entity\": \"im_purinbill\", \"id\": 1004, \"org\": 100, \"biztype\": 110,"
                + " \"billentry\": [{\"id\": 2004, \"seq\": 1}]}], \"audit\"]";
        assertEquals("kd.bos.exception.KDBizException: 获取第1行分录物料失败，无法更新序列号主档，请检查序列号服务配置。",
                call("operateCallSNService", noMaterial).getString("exception"));
        // A null org fails the audit with the inventory-org message, while on save the same bill
        // is skipped without any remote call.
        assertEquals("kd.bos.exception.KDBizException: 请选择序列号主档映射的库存组织字段值。",
                call("operateCallSNService", "[" + newBill(", \"id\": 1005, \"org\": null") + ", \"audit\"]")
                        .getString("exception"));
        assertTrue(call("saveSNHandle", "[" + newBill(", \"org\": null") + ", false]").getJSONArray("remoteCalls").isEmpty());
    }
}
