/*
 * Runs AdvancePaymentValidator on the audit of sales orders and of a sales outbound bill, and
 * checks the error lines it produces. audit supplies receivable dimension 11, materials 21 (M1)
 * and 22 (M2), the SM00001 parameter and each test's own records. It audits bill 6001 for the
 * outbound entity and bills 5001 and 5002 otherwise. The fixed replies map dimension 11 to the
 * prentry material field, mark bills as negative and make the control service fail bill 6001.
 */
package kd.bos.ext.scmc.operation.paycontrol.validation;

import static kd.bos.ext.scmc.validation.UpstreamRuns.errors;
import static kd.bos.ext.scmc.validation.UpstreamRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class AdvancePaymentValidatorTest {
    /**
     * The placeholders, in order: the order number suffix, the dimension label (empty when the
     * order has no dimension), the summed received amount and the summed required amount.
     */
    private static final String MSG = "根据销售订单的预收款履约控制策略，订单“SO-%s”%s关联已收金额合计%s小于应收金额%s，不允许审核。";
    private static final String REPLIES = "{'bd/sbd/RecPayDimensionService.batchGetDimFieldMappings': {'$type':"
        + " 'java.util.HashMap<java.lang.Long,java.util.Map>', 'value': {'11': {'prentry': {'material': 'prentry.material'}}}},"
        + " 'scmc/sm/DeliverControlService.isNegativeBill': true,"
        + " 'scmc/sm/DeliverControlService.executeOpRecController': {'6001': '预收款不足'}}";

    /**
     * Builds one receipt-plan row that needs an advance. rec is the received amount, advance is
     * the required one, control is r_controlsend and material is the material id.
     */
    private static String plan(int rec, String control, int advance, int material) {
        return "{'r_needrecadvance': true, 'r_recamount': " + rec + ", 'r_controlsend': '" + control
            + "', 'r_recadvanceamount': " + advance + ", 'material': " + material + "}";
    }

    private static JSONObject audit(String entity, String data, boolean sm00001) throws Exception {
        return run("{'bd_recpaydimension': [{'id': 11}], 'bd_material': [{'id': 21, 'number': 'M1'}, {'id': 22, 'number': 'M2'}],"
            + " 'sbs_scmcapplevelparam': [{'number': 'SM00001', 'enable': " + sm00001 + "}], " + data + "}", REPLIES,
            "{'operate': 'audit', 'name': '审核', 'entity': '" + entity + "', 'bills': " + ("im_saloutbill".equals(entity) ? "[6001]" : "[5001, 5002]") + ","
            + " 'validators': ['kd.bos.ext.scmc.operation.paycontrol.validation.AdvancePaymentValidator']}");
    }

    /**
     * SO-1 has no dimension, while SO-2 uses dimension 11.
     */
    private static final String ORDERS = "'sm_salorder': [{'id': 5001, 'billno': 'SO-1', 'recplanentry': [" + plan(0, "sm_salorder", 100, 21)
        + "," + plan(60, "sm_salorder", 50, 22) + "," + plan(100, "", 0, 21) + "]}, {'id': 5002, 'billno': 'SO-2', 'recdimension': 11,"
        + " 'recplanentry': [" + plan(30, "sm_salorder", 100, 21) + "," + plan(80, "sm_salorder", 50, 22) + "]}]";

    /**
     * SO-1 sums its two rows with a control value: received 0 + 60 = 60 against required 100 + 50
     * = 150. Its third row, with an empty control, is left out. SO-2 is split by material: M1 has
     * 30 against 100 and fails, M2 has 80 against 50 and passes, so only M1 is named.
     */
    @Test
    void orderShortfallIsSummedOverControllingRowsAndGroupedByDimension() throws Exception {
        assertEquals(List.of("5001: " + String.format(MSG, 1, "", 60, 150), "5002: " + String.format(MSG, 2, " 【M1】维度，", 30, 100)),
            errors(audit("sm_salorder", ORDERS, true)));
    }

    /**
     * With SM00001 off, SO-1 passes, but SO-2's M1 shortfall still fails.
     */
    @Test
    void withSm00001OffEveryRowNeedingAdvanceCountsAsReceived() throws Exception {
        assertEquals(List.of("5002: " + String.format(MSG, 2, " 【M1】维度，", 30, 100)), errors(audit("sm_salorder", ORDERS, false)));
    }

    /**
     * Both outbound rows reach executeOpRecController in one batch. Row 6101 traces to order entry
     * 5101 through its link entries and carries its material as a dimension value. Row 6102 traces
     * through srcbillid and srcbillentryid and has no material. Both amounts arrive negated, as
     * strings.
     */
    @Test
    void outboundRowsGoToTheControlServiceAndItsMessagesFailTheBill() throws Exception {
        String out = "'bd_invscheme': [{'id': 41}], 'bd_recpaydimember': [{'isrec': true, 'colmap': [{'businessbill': 'im_saloutbill',"
            + " 'matfieldkey': 'billentry.material'}]}], 'im_saloutbill': [{'id': 6001, 'invscheme': 41, 'billentry': [{'id': 6101,"
            + " 'material': 21, 'amountandtax': 120, 'billentry_lk': [{'billentry_lk_stableid': 502, 'billentry_lk_sbillid': 5001,"
            + " 'billentry_lk_sid': 5101}]}, {'id': 6102, 'amountandtax': 40, 'srcbillid': 5001, 'srcbillentryid': 5102}]}]";
        JSONObject step = audit("im_saloutbill", out, true);
        assertEquals(List.of("6001: 预收款不足"), errors(step));
        // remoteCalls index 1 is the control call. Its arguments are the entity, the operation
        // name and the row list.
        assertEquals("[\"im_saloutbill\",\"审核\",[{\"dimFieldValues\":{\"material\":21},\"amount\":\"-120\",\"bfRowIds\":[{\"billId\":5001,"
            + "\"tableId\":502,\"entryId\":5101}],\"rowId\":6101,\"billId\":6001},{\"amount\":\"-40\",\"bfRowIds\":[{\"billId\":5001,"
            + "\"tableId\":602,\"entryId\":5102}],\"rowId\":6102,\"billId\":6001}]]",
            step.getJSONArray("remoteCalls").getJSONObject(1).getJSONArray("args").toJSONString());

        // Listing im_saloutbill under payment_control_extbill in msbd_dbparam lets the bill pass
        // with no remote calls at all.
        step = audit("im_saloutbill", out + ", 'msbd_dbparam': [{'key': 'payment_control_extbill', 'value': 'im_saloutbill'}]", true);
        assertEquals(List.of(), errors(step));
        assertEquals(0, step.getJSONArray("remoteCalls").size());
    }
}
