/*
 * Runs a custom operation with GenerateTransferBillOpAction on the two test bills and checks the
 * VMI service calls it makes. It calls a check first, then generates with the check's parameters,
 * and deletes the linked transfer bills when the operation rolls back. billIds in the option
 * decides which bills are checked and sent.
 */
package kd.bos.ext.scmc.bizrule;

import static kd.bos.ext.scmc.OperateRuns.B1;
import static kd.bos.ext.scmc.OperateRuns.B2;
import static kd.bos.ext.scmc.OperateRuns.args;
import static kd.bos.ext.scmc.OperateRuns.calls;
import static kd.bos.ext.scmc.OperateRuns.result;
import static kd.bos.ext.scmc.OperateRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class GenerateTransferBillOpActionTest {
    /** The transfer bill 7000000001 was made from B-1 (link at its head, source table 501). */
    private static final String TRANSFER = ", {'name': 'pm_transferbill', 'kind': 'bill', 'tableId': 601, "
            + "'fields': {'billno': 'text'}, 'entries': {'billhead_lk': {'kind': 'link'}}}";
    private static final String TRANSFER_DATA = ", 'pm_transferbill': [{'id': 7000000001, 'billhead_lk': "
            + "[{'billhead_lk_stableid': 501, 'billhead_lk_sbillid': " + B1 + "}]}]";
    /**
     * A passing check whose checkparam must reach the generate call unchanged.
     */
    private static final String CHECK_OK = "'scmc/pm/VMIService.checkGenerateTransferBill': {'success': true, 'checkparam': {'k': 1}}";

    /** A custom operation on B-1 and B-2; billIds names B-1. */
    private static JSONArray generate(String replies, String plugins) {
        // Both bills are operated on, but billIds names only B-1, so the submitted B-2 is never
        // checked for audit status.
        return run(TRANSFER, TRANSFER_DATA, replies, "[{'operate': 'gen', 'type': 'donothing', 'entity': 't_bill', 'bills': ["
                + B1 + ", " + B2 + "], 'option': {'billIds': '[" + B1 + "]'}, "
                + "'plugins': ['kd.bos.ext.scmc.bizrule.GenerateTransferBillOpAction'" + plugins + "]}]");
    }

    @Test
    void auditedBillsNamedInBillIdsGenerateTransferBills() {
        JSONArray steps = generate(CHECK_OK + ", 'scmc/pm/VMIService.generateTransferBill': {'success': true, 'successlist': [1]}", "");

        // Both primary keys succeed, yet generateTransferBill receives only B-1, together with the
        // checkparam from the check reply.
        assertEquals(Arrays.asList(B1, B2), result(steps, 0).getJSONArray("successPkIds").toJavaList(Long.class));
        assertEquals("[\"t_bill\",[" + B1 + "],{\"k\":1}]", args(steps, 0, "VMIService.generateTransferBill").toJSONString());
    }

    @Test
    void checkFailureCancelsWithTheServiceMessage() {
        JSONArray steps = generate("'scmc/pm/VMIService.checkGenerateTransferBill': {'success': false, 'message': '未开启VMI'}", "");

        assertFalse(result(steps, 0).getBooleanValue("success"));
        assertEquals("未开启VMI", result(steps, 0).getString("message"));
        // A failed check stops before generation: the check is the only remote call.
        assertEquals(Arrays.asList("VMIService.checkGenerateTransferBill"), calls(steps, 0));
    }

    @Test
    void rollbackDeletesTheTransferBillsMadeFromTheBills() {
        // PriceQuery is added after the action and its service throws, which fails the operation
        // after transfer bills were generated.
        JSONArray steps = generate(CHECK_OK + ", 'scmc/pm/VMIService.generateTransferBill': {'success': true},"
                + " 'scmc/im/CalCostService.priceQuery': {'$throw': 'later failure'}", ", 'kd.bos.ext.scmc.operation.price.PriceQuery'");

        // Deletion receives the entity, the source bill B-1 and the transfer bill found through
        // its head link to table 501.
        assertEquals("[\"t_bill\",[" + B1 + "],[7000000001]]", args(steps, 0, "VMIService.deleteTransferBill").toJSONString());
    }

    @Test
    void billsNamedInBillIdsMustBeAudited() {
        // With both bills in billIds, the submitted B-2 gets the not-audited error and only B-1
        // succeeds.
        JSONArray steps = run("", "", "", "[{'operate': 'gen', 'type': 'donothing', 'entity': 't_bill', 'bills': [" + B1 + ", " + B2
                + "], 'option': {'billIds': '[" + B1 + ", " + B2 + "]'}, "
                + "'plugins': ['kd.bos.ext.scmc.bizrule.GenerateTransferBillOpAction']}]");

        JSONObject error = result(steps, 0).getJSONArray("errors").getJSONObject(0);
        assertEquals(B2, error.getLongValue("pk"));
        assertEquals("单据未审核，不能生成划转单。", error.getString("message"));
        assertEquals(Arrays.asList(B1), result(steps, 0).getJSONArray("successPkIds").toJavaList(Long.class));
    }
}
