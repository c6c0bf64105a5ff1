/*
 * Tests RecPayDimensionValidate on submit: each case adds bills to shared data, runs one step
 * through UpstreamRuns and compares the error lines in order. A row reaches an upstream bill
 * either by a direct link or through a pm_receiptnotice row that links on.
 */
package kd.bos.ext.scmc.validation;

import static kd.bos.ext.scmc.validation.UpstreamRuns.errors;
import static kd.bos.ext.scmc.validation.UpstreamRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class RecPayDimensionValidateTest {
    /**
     * Upstream rows: order 1001 has materials 21 and 22, contract 2001 has 29 and finance bill
     * 7001 has 22, all under dimension 11. The trailing comma lets each case append its own bills.
     */
    private static final String BASE = "'bd_recpaydimension': [{'id': 11}, {'id': 12}],"
        + " 'bd_material': [{'id': 21, 'number': 'M1'}, {'id': 22, 'number': 'M2'}, {'id': 29, 'number': 'M9'}],"
        + " 'bd_recpaydimember': [{'enable': true, 'colmap': [{'businessbill': 'im_purinbill'}, {'businessbill': 'pm_purorderbill'}]}],"
        + " 'pm_purorderbill': [{'id': 1001, 'paydimension': 11, 'billentry': [{'id': 1101, 'material': 21}, {'id': 1102, 'material': 22}]}],"
        + " 'conm_purcontract': [{'id': 2001, 'paydimension': 11, 'billentry': [{'id': 2101, 'material': 29}]}],"
        + " 'ap_finapbill': [{'id': 7001, 'paydimension': 11, 'billentry': [{'id': 7101, 'material': 22}]}],";
    /**
     * Mapping service reply: only dimension 11 maps a field, its material to billentry.material.
     */
    private static final String MAPPING = "{'bd/sbd/RecPayDimensionService.batchGetDimFieldMappings':"
        + " {'11': {'matentry': {'material': 'billentry.material'}}}}";

    private static String lk(int table, int bill, int entry) {
        return "{'billentry_lk_stableid': " + table + ", 'billentry_lk_sbillid': " + bill + ", 'billentry_lk_sid': " + entry + "}";
    }

    /**
     * With no links the row gets an empty billentry_lk list, so it has no upstream.
     */
    private static String row(int id, int material, String... links) {
        return "{'id': " + id + ", 'material': " + material + ", 'billentry_lk': [" + String.join(",", links) + "]}";
    }

    private static List<String> submit(String entity, String data, String bills) throws Exception {
        return errors(run("{" + BASE + data + "}", MAPPING, "{'operate': 'submit', 'name': '提交', 'entity': '" + entity
            + "', 'bills': " + bills + ", 'validators': ['kd.bos.ext.scmc.validation.RecPayDimensionValidate']}"));
    }

    @Test
    void tracedAndDirectLinksReportOnlyTheMismatchedRow() throws Exception {
        // Row 1 (material 21) reaches order 1101 (21) and contract 2101 (29) through receipt row
        // 3101 and passes, since the order wins. Row 2 (29) links straight to order 1102 (22) and
        // fails.
        String data = "'pm_receiptnotice': [{'id': 3001, 'billentry': [" + row(3101, 21, lk(202, 2001, 2101), lk(102, 1001, 1101)) + "]}],"
            + " 'im_purinbill': [{'id': 4001, 'billno': 'PI-1', 'billentry': [" + row(4101, 21, lk(302, 3001, 3101)) + ","
            + row(4102, 29, lk(102, 1001, 1102)) + "]}]";
        assertEquals(List.of("4001: 单据“PI-1”物料明细第2行的付款维度“物料”与上游“采购订单”不一致，提交失败，请检查并保持一致。"),
            submit("im_purinbill", data, "[4001]"));
    }

    @Test
    void headerDimensionMismatchComesBeforeFieldsAndMatchingBillsPass() throws Exception {
        // PO-2 has dimension 12 against the contract's 11 and gets only the dimension line, though
        // its material differs too. PO-3 row 2 (21) meets the contract's 29, and PO-4 (29)
        // matches.
        String data = "'pm_purorderbill': [{'id': 1002, 'billno': 'PO-2', 'paydimension': 12, 'billentry': ["
            + row(1201, 21, lk(202, 2001, 2101)) + "]}, {'id': 1003, 'billno': 'PO-3', 'paydimension': 11, 'billentry': ["
            + row(1301, 22) + "," + row(1302, 21, lk(202, 2001, 2101)) + "]}, {'id': 1004, 'billno': 'PO-4', 'paydimension': 11,"
            + " 'billentry': [" + row(1401, 29, lk(202, 2001, 2101)) + "]}]";
        assertEquals(List.of("1002: 单据“PO-2”物料明细第1行的付款维度与上游“采购合同”不一致，提交失败，请检查并保持一致。",
            "1003: 单据“PO-3”物料明细第2行的付款维度“物料”与上游“采购合同”不一致，提交失败，请检查并保持一致。"),
            submit("pm_purorderbill", data, "[1002, 1003, 1004]"));
    }

    @Test
    void ordersWinOverContractsAndContractsOverFinanceBills() throws Exception {
        // Receipt rows carry material 0, so only the linked bills decide. Row 1 (29) reaches
        // finance 22 and contract 29 and passes. Row 2 (29) reaches contract 29 and order 22 and
        // fails on the order.
        String data = "'pm_receiptnotice': [{'id': 3001, 'billentry': [" + row(3101, 0, lk(702, 7001, 7101), lk(202, 2001, 2101))
            + "," + row(3102, 0, lk(202, 2001, 2101), lk(102, 1001, 1102)) + "]}],"
            + " 'im_purinbill': [{'id': 4001, 'billno': 'PI-1', 'billentry': [" + row(4101, 29, lk(302, 3001, 3101)) + ","
            + row(4102, 29, lk(302, 3001, 3102)) + "]}]";
        assertEquals(List.of("4001: 单据“PI-1”物料明细第2行的付款维度“物料”与上游“采购订单”不一致，提交失败，请检查并保持一致。"),
            submit("im_purinbill", data, "[4001]"));
    }
}
