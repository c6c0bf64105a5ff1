/*
 * Drives ChargeAgainstValid.billValidate on im_purinbill bills from a scenario file and pins the
 * order of its checks. The page date comes first, then the fee-share service, then bill status and
 * the charge-off flag, then downstream bills. Each test asserts the first message thrown and,
 * where relevant, the remote calls made.
 */
package kd.bos.ext.scmc.chargeagainst.valid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Remote;

/** The charge-against checks of src/test/resources/scenarios/chargeagainst.json, run as Host call steps. */
class ChargeAgainstValidTest {
    private static final String SHARE = "fi/cal/CalFeeShareService.checkInvBillIsShare";

    /**
     * Reloaded before every test, so replies set with Remote.reply in one test do not carry into
     * the next.
     */
    @BeforeEach
    void load() throws Exception {
        Path file = Paths.get("../src/test/resources/scenarios/chargeagainst.json");
        Host.load(JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8)), file.getParent());
    }

    private static JSONObject validate(long billId, String date) throws Exception {
        JSONObject option = new JSONObject();
        if (date != null) {
            option.put("chargeagainstdate", date);
        }
        // The option map is passed as the constructor argument, and the bill is given by entity
        // name and id.
        return Host.step(JSON.parseObject("{\"call\": \"" + ChargeAgainstValid.class.getName() + ".billValidate\"}")
                .fluentPut("new", new Object[] {option})
                .fluentPut("args", new Object[] {JSON.parseObject("{\"$entity\": \"im_purinbill\", \"$id\": " + billId + "}")}));
    }

    private static String error(JSONObject out) {
        return out.getString("exception").replace("kd.bos.exception.KDBizException: ", "");
    }

    @Test
    void auditedBillWithoutShareOrDownstreamPasses() throws Exception {
        JSONObject out = validate(1, "2026-12-10");
        assertNull(out.get("exception"));
        // A passing bill makes exactly one remote call: the fee-share check, with the bill id and
        // number.
        assertEquals("[{\"service\":\"" + SHARE + "\",\"args\":[1,\"IN-001\"]}]", out.getString("remoteCalls"));
    }

    @Test
    void pageMessageNeedsDateNotBeforeBizTimeAndStopsLaterChecks() throws Exception {
        JSONObject out = validate(3, null);
        assertEquals("请为单据IN-003填写冲销日期。", error(out));
        // No remote calls at all shows that the date check runs before the fee-share check.
        assertEquals(0, out.getJSONArray("remoteCalls").size());
        assertEquals("冲销日期2026-11-30不能早于单据IN-001的业务日期。", error(validate(1, "2026-11-30")));
        // A charge date that is not before the business date passes.
        assertNull(validate(1, "2026-12-01").get("exception"));
    }

    @Test
    void feeShareRecordRejectsBeforeBillMessageUnlessServiceLacksTheMethod() throws Exception {
        Remote.reply(SHARE, true);
        assertEquals("当前单据IN-003存在“采购费用分摊记录”。", error(validate(3, "2026-12-10")));
        // A method-not-found failure from the fee-share service skips that check, so the next
        // check, bill status, reports instead.
        Remote.reply(SHARE, JSON.parseObject("{\"$throw\": \"Method kd.fi.cal.mservice.CalFeeShareServiceImpl"
                + ".checkInvBillIsShare was not found\"}"));
        assertEquals("单据IN-003未审核，不能冲销。", error(validate(3, "2026-12-10")));
    }

    @Test
    void billMessageRejectsUnauditedAndChargeOffBillsBeforeDownBillCheck() throws Exception {
        assertEquals("单据IN-003未审核，不能冲销。", error(validate(3, "2026-12-10")));
        // IN-004 also has a downstream bill: the bill message check comes first.
        assertEquals("单据IN-004是冲销生成的单据，不能再冲销。", error(validate(4, "2026-12-10")));
    }

    @Test
    void downBillRejectsBillWithDownstreamBill() throws Exception {
        // IN-005 passes every earlier check and is stopped only by its downstream bill.
        assertEquals("单据IN-005已有下游单据，不能冲销。", error(validate(5, "2026-12-10")));
    }
}
