/*
 * Checks the credit validator on submit. The credit service's check call is stubbed to return a
 * warning for B-1 and an error for B-2. A warning only reports and lets its bill pass, while an
 * error blocks its bill. When the service names an extension handler class, that handler decides
 * the result. A class name that is no handler falls back to the service's own verdicts.
 */
package kd.bos.ext.scmc.validation;

import static kd.bos.ext.scmc.OperateRuns.B1;
import static kd.bos.ext.scmc.OperateRuns.B2;
import static kd.bos.ext.scmc.OperateRuns.args;
import static kd.bos.ext.scmc.OperateRuns.result;
import static kd.bos.ext.scmc.OperateRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class CheckCreditValidatorTest {
    /**
     * Stubbed remote replies to CreditService.check, one verdict per bill number. Neither verdict
     * is a success, so only the message type separates them.
     */
    private static final String VERDICTS = "'scmc/ccm/CreditService.check': ["
            + "{'billno': 'B-1', 'success': false, 'messageType': 'warning', 'message': '将超额'},"
            + "{'billno': 'B-2', 'success': false, 'messageType': 'error', 'message': '已超额'}]";

    /**
     * handler is the stubbed reply of getExtCheckHandlerName, given as JSON text: "null" or a
     * quoted class name.
     */
    private static JSONArray submit(String handler) {
        return run("", "", VERDICTS + ", 'scmc/ccm/CreditService.getExtCheckHandlerName': " + handler,
                "[{'operate': 'submit', 'entity': 't_bill', 'bills': [" + B1 + ", " + B2 + "], "
                        + "'validators': ['kd.bos.ext.scmc.validation.CheckCreditValidator']}]");
    }

    @Test
    void warningsLetTheBillPassErrorsBlockIt() {
        JSONArray steps = submit("null");

        // The check call's second argument is the operation key, submit.
        assertEquals("submit", args(steps, 0, "CreditService.check").getString(1));
        JSONObject result = result(steps, 0);
        // B-1's warning still lets it pass. Both verdicts are listed, with their levels Warning
        // and Error.
        assertEquals("[" + B1 + "]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("[{\"pk\":" + B1 + ",\"level\":\"Warning\",\"message\":\"将超额\"},"
                + "{\"pk\":" + B2 + ",\"level\":\"Error\",\"message\":\"已超额\"}]", result.getJSONArray("errors").toJSONString());
        assertEquals("true", result.getJSONObject("customData").getString("norefresh"));
    }

    @Test
    void aNamedHandlerTakesOverUnlessItIsNoHandler() {
        JSONObject handled = result(submit("'kd.bos.ext.scmc.validation.MarkAllHandler'"), 0);
        // java.util.ArrayList names a class that is no handler, so B-2 keeps the service's own
        // error message.
        JSONObject fallback = result(submit("'java.util.ArrayList'"), 0);

        assertEquals("[" + B1 + "," + B2 + "]", handled.getJSONArray("successPkIds").toJSONString());
        assertEquals("handled 2", handled.getJSONArray("errors").getJSONObject(1).getString("message"));
        assertEquals("已超额", fallback.getJSONArray("errors").getJSONObject(1).getString("message"));
    }
}
