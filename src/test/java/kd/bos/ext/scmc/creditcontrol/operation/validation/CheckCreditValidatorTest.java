package kd.bos.ext.scmc.creditcontrol.operation.validation;

import static kd.bos.ext.scmc.OperateRuns.B1;
import static kd.bos.ext.scmc.OperateRuns.B2;
import static kd.bos.ext.scmc.OperateRuns.args;
import static kd.bos.ext.scmc.OperateRuns.result;
import static kd.bos.ext.scmc.OperateRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

class CheckCreditValidatorTest {
    @Test
    void lineLevelCheckSendsTheChosenEntryRows() {
        JSONArray steps = run(", {'name': 'ccm_devparam', 'fields': {'key': 'text'}}", ", 'ccm_devparam': [{'id': 1, 'key': 'supported_line_op'}]",
                "'scmc/ccm/CreditService.checkSupLineOp': [{'billno': 'B-2', 'success': false, 'message': '行超额'}]",
                "[{'operate': 'submit', 'entity': 't_bill', 'bills': [" + B1 + ", " + B2 + "], 'option': {'CreditEntryPKS': '11,21',"
                        + " 'CreditEntryKey': 'billentry'}, 'validators': ['kd.bos.ext.scmc.creditcontrol.operation.validation.CheckCreditValidator']}]");

        JSONArray args = args(steps, 0, "CreditService.checkSupLineOp");
        assertEquals("[[11,21],\"billentry\",\"submit\",{}]", new JSONArray(args.subList(1, 5)).toJSONString());
        assertEquals("[" + B1 + "]", result(steps, 0).getJSONArray("successPkIds").toJSONString());
        assertEquals("行超额", result(steps, 0).getJSONArray("errors").getJSONObject(0).getString("message"));
    }
}
