/*
 * Runs audits through UpdateCreditBalanceOpAction and checks which CreditService calls it makes
 * and what becomes of the bill. The audit helper builds one run from a ccm_devparam entity, its
 * rows, fixed remote replies and a single audit step on the B2 entry. Each test varies the
 * ccm_devparam rows and the reply to the credit update, then reads the call order, the call
 * arguments, the operation result and the final bill status.
 */
package kd.bos.ext.scmc.creditcontrol.operation.bizrule;

import static kd.bos.ext.scmc.OperateRuns.B2;
import static kd.bos.ext.scmc.OperateRuns.args;
import static kd.bos.ext.scmc.OperateRuns.calls;
import static kd.bos.ext.scmc.OperateRuns.result;
import static kd.bos.ext.scmc.OperateRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

class UpdateCreditBalanceOpActionTest {
    /**
     * Declares ccm_devparam with one text field, key, so that the tests can add rows to it.
     */
    private static final String DEVPARAM = ", {'name': 'ccm_devparam', 'fields': {'key': 'text'}}";
    /**
     * Replies every run shares: the config-field query answers a HashSet holding billno, and both
     * check calls answer empty lists.
     */
    private static final String FIELDS = "'scmc/ccm/CreditService.getCreditEntityConfigField': {'$type': 'java.util.HashSet', 'value': ['billno']},"
            + " 'scmc/ccm/CreditService.check': [], 'scmc/ccm/CreditService.checkSupLineOp': []";

    /**
     * The devparams text becomes the ccm_devparam rows, so an empty string means no row at all.
     * The replies are appended to FIELDS, and the validators are spliced into the single audit
     * step.
     */
    private static JSONArray audit(String devparams, String replies, String validators) {
        return run(DEVPARAM, ", 'ccm_devparam': [" + devparams + "]", FIELDS + ", " + replies,
                "[{'operate': 'audit', 'entity': 't_bill', 'bills': [" + B2 + "], 'validators': [" + validators + "],"
                        + " 'plugins': ['kd.bos.ext.scmc.creditcontrol.operation.bizrule.UpdateCreditBalanceOpAction']}]");
    }

    @Test
    void lineLevelUpdateReleasesTheLocksAfterCommit() {
        // A supported_line_op row sends the plugin down the line-level calls that are asserted
        // below.
        JSONArray steps = audit("{'id': 1, 'key': 'supported_line_op'}", "'scmc/ccm/CreditService.updateSupLineOp': {}", "");

        // Checks positions 2 to 5 of the recorded calls; this test does not pin the first two.
        assertEquals(Arrays.asList("CreditService.checkSupLineOp", "CreditService.getExtCheckHandlerName",
                "CreditService.updateSupLineOp", "CreditService.execUpdateAndReleaseLocks"), calls(steps, 0).subList(2, 6));
        // The key passed to the release call must start with the CCM:CREDIT:UPDATE: prefix.
        assertTrue(args(steps, 0, "CreditService.execUpdateAndReleaseLocks").getString(0).startsWith("CCM:CREDIT:UPDATE:"));
        // Status C shows that the audit went through once the locks were released.
        assertEquals("C", steps.getJSONObject(0).getJSONArray("bills").getJSONObject(0).getString("billstatus"));
    }

    @Test
    void anErrorVerdictFailsTheOperationAndRollsTheJournalBack() {
        // An error-type check result answered by updateAndReturnLock is the failing verdict.
        String verdict = "'scmc/ccm/CreditService.updateAndReturnLock': {'checkResults': [{'billno': 'B-2', 'success': false,"
                + " 'messageType': 'error', 'message': '额度不足'}]}";
        JSONArray old = audit("", verdict, "");
        // Sends the same verdict again, this time with an '8.0.12' row in ccm_devparam.
        JSONArray v8 = audit("{'id': 2, 'key': '8.0.12'}", verdict, "");

        // The failure message joins the billno and the message with a colon, so B-2 and its
        // message give "B-2:" followed by the text.
        assertEquals("B-2:额度不足", result(old, 0).getString("message"));
        assertEquals("B", old.getJSONObject(0).getJSONArray("bills").getJSONObject(0).getString("billstatus"));
        // Without a devparam row, the journal rollback gets two arguments: the bill list and the
        // operation key.
        assertEquals("[[" + B2 + "],\"audit\"]", args(old, 0, "CreditService.rollbackCreditJournal").toJSONString());
        // With the '8.0.12' row, the journal rollback gets three arguments instead.
        assertEquals(3, args(v8, 0, "CreditService.rollbackCreditJournal").size());
    }
}
