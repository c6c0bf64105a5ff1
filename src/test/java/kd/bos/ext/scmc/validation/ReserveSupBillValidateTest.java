/*
 * Tests ReserveSupBillValidate on delete. Bills B1 and B2, both holding reserve records, are
 * deleted in one step through OperateRuns under a changing service config, and the errors or
 * succeeded ids are compared. The metadata adds the reserve service group, its config and the
 * record entity.
 */
package kd.bos.ext.scmc.validation;

import static kd.bos.ext.scmc.OperateRuns.B1;
import static kd.bos.ext.scmc.OperateRuns.B2;
import static kd.bos.ext.scmc.OperateRuns.result;
import static kd.bos.ext.scmc.OperateRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class ReserveSupBillValidateTest {
    /**
     * The leading comma lets these entity definitions be appended to a list.
     */
    private static final String ENTITIES = ", {'name': 'msmod_reserve_service_group', 'kind': 'basedata', 'fields': {'number': 'text'}},"
            + " {'name': 'msmod_reserve_service_cfg', 'kind': 'basedata', 'fields': {'billobject': 'text',"
            + " 'group': 'ref:msmod_reserve_service_group', 'enable': 'boolean'}},"
            + " {'name': 'msmod_reserve_record', 'fields': {'bal_id': 'long', 's_billnum': 'text', 'reserveprctype': 'text', 'base_qty': 'decimal'}}";
    /** B-1: two records of type 1; B-2: one of type 2, one with no quantity. */
    private static final String RECORDS = ", 'msmod_reserve_service_group': [{'id': 1, 'number': 'UnReserveReplace'}],"
            + " 'msmod_reserve_record': [{'id': 1, 'bal_id': " + B1 + ", 'reserveprctype': '1', 'base_qty': 2},"
            + " {'id': 2, 'bal_id': " + B1 + ", 'reserveprctype': '1', 'base_qty': 1},"
            + " {'id': 3, 'bal_id': " + B2 + ", 'reserveprctype': '2', 'base_qty': 1},"
            + " {'id': 4, 'bal_id': " + B2 + ", 'reserveprctype': '1', 'base_qty': 0}]";

    /**
     * An empty config string leaves the config list empty; the result read is that of step 0.
     */
    private static JSONObject delete(String config) {
        return result(run(ENTITIES, RECORDS + ", 'msmod_reserve_service_cfg': [" + config + "]", "",
                "[{'operate': 'delete', 'name': '删除', 'entity': 't_bill', 'bills': [" + B1 + ", " + B2 + "], 'validators': ['kd.bos.ext.scmc.validation.ReserveSupBillValidate']}]"), 0);
    }

    @Test
    void oneErrorPerReservedBill() {
        // With no config each bill fails once, B1 despite its two records, and nothing succeeds.
        JSONObject result = delete("");

        assertEquals("[{\"pk\":" + B1 + ",\"level\":\"Error\",\"message\":\"当前单据被预留，不允许进行删除操作。\"},"
                + "{\"pk\":" + B2 + ",\"level\":\"Error\",\"message\":\"当前单据被预留，不允许进行删除操作。\"}]",
                result.getJSONArray("errors").toJSONString());
        assertEquals("[]", result.getJSONArray("successPkIds").toJSONString());
    }

    @Test
    void anEnabledUnReserveReplaceConfigLeavesTypeTwoRecordsOut() {
        // An enabled t_bill config of group 1 (UnReserveReplace) lets B2 pass: its type-2 record
        // is left out, and its other record, of quantity 0, does not block. B1's type-1 records
        // still block it.
        String enabled = "{'id': 1, 'billobject': 't_bill', 'group': 1, 'enable': true}";

        assertEquals("[" + B2 + "]", delete(enabled).getJSONArray("successPkIds").toJSONString());
        // A config for another bill object, or a disabled one, changes nothing: both bills fail
        // again.
        assertEquals(2, delete("{'id': 1, 'billobject': 'other', 'group': 1, 'enable': true}").getJSONArray("errors").size());
        assertEquals(2, delete(enabled.replace("true", "false")).getJSONArray("errors").size());
    }
}
