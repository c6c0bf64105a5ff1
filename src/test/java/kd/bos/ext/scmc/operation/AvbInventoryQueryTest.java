/*
 * Runs the queryavb and queryavbbatch operations on bill 5001 of the inventory scenario and checks
 * the available quantity written to each entry row and the message shown. The load step fixes the
 * checkDimRange reply before each test, and operate runs one operation step and fails the test on
 * any host error. avbQtys then reads invavbqty row by row.
 */
package kd.bos.ext.scmc.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Registry;
import standin.Store;

/** J9 on the bill of src/test/resources/scenarios/inventory: Bolt (stock 30 lock 5 reserved 3 in L1, 20 in L2), Nut in L2 (8), Washer (none). */
class AvbInventoryQueryTest {

    @BeforeEach
    void load() {
        // checkDimRange is answered with the list org, material, lotnum, warehouse.
        Host.load(JSON.parseObject("{\"metadata\": [\"inventory/entities.json\"], \"data\": \"inventory/data.json\","
            + "\"replies\": {\"mpscmm/mscommon/MpsReserveService.checkDimRange\": [\"org\", \"material\", \"lotnum\", \"warehouse\"]}}"),
            Paths.get("..", "src", "test", "resources", "scenarios"));
    }

    static JSONObject operate(String operateKey) throws Exception {
        JSONObject out = Host.step(JSON.parseObject("{\"form\": \"scmc_invquerybill\", \"pkId\": 5001, \"actions\": [{\"operate\": \""
            + operateKey + "\"}]}"));
        // Any host error fails the test here, so callers only ever see the form state.
        assertEquals(new JSONArray(), out.get("errors"));
        return out.getJSONObject("form");
    }

    static List<Object> avbQtys(JSONObject form) {
        List<Object> qtys = new ArrayList<>();
        for (Object row : form.getJSONObject("values").getJSONArray("billentry")) {
            Object qty = ((JSONObject) row).get("invavbqty");
            // Narrows numbers of any JSON type to int so that they compare with List.of literals;
            // a row with no value stays null.
            qtys.add(qty == null ? null : ((Number) qty).intValue());
        }
        return qtys;
    }

    /**
     * Bolt gives (30 − 5 − 3) in L1 plus 20 in L2 = 42, and Nut gives 8. Washer has no stock, so
     * its row stays null and the message names it.
     */
    @Test
    void perRowQueryWritesBalanceLessLockAndReserveAndNamesRowsWithoutStock() throws Exception {
        JSONObject form = operate("queryavb");
        assertEquals(List.of(42, 8), avbQtys(form).subList(0, 2));
        assertNull(avbQtys(form).get(2));
        assertEquals("可用库存查询完成，其中物料：Washer（M03）暂无可用库存。",
            form.getJSONArray("messages").getJSONObject(0).getString("text"));
    }

    /**
     * The batch query writes 0 on the Washer row, where the per-row query leaves it null.
     */
    @Test
    void batchQueryMatchesRowsByTheIdOfAFieldAnotherRowKeepsOut() throws Exception {
        assertEquals(List.of(42, 8, 0), avbQtys(operate("queryavbbatch")));
    }

    /**
     * With an enabled reserve setting whose showinvqty entry aggregates totals, Bolt's figure
     * becomes 40 in both modes, while Nut stays at 8.
     */
    @Test
    void reserveAggregateTakesBalanceLessLockSummedOverAllGroups() throws Exception {
        // The setting record is stored before the operation runs, so the query reads it.
        Store.put("msmod_total_reserveset", JSON.parseObject("{\"id\": 1406552222187325440, \"isenable\": true, \"isinit\": \"1\","
            + "\"entryentity\": [{\"relateditem\": \"showinvqty\", \"totalaggqty\": true}]}"));
        assertEquals(List.of(40, 8), avbQtys(operate("queryavb")).subList(0, 2));
        assertEquals(List.of(40, 8, 0), avbQtys(operate("queryavbbatch")));
    }

    /**
     * Removing fielddata from both operation parameters must not stop the query. The message then
     * drops the part about rows without stock.
     */
    @Test
    void aParameterWithoutFieldMappingsStillQueriesAndNotifies() throws Exception {
        // Serializing and then parsing the definition gives a separate copy to edit before it is
        // registered again.
        JSONObject bill = JSON.parseObject(JSON.toJSONString(Registry.definition("scmc_invquerybill")));
        for (String key : List.of("queryavb", "queryavbbatch")) {
            JSONObject op = bill.getJSONObject("operations").getJSONObject(key).getJSONObject("parameter");
            // The parameter is itself a JSON string inside the operation definition, so it is
            // parsed, edited and written back as a string.
            JSONObject parameter = JSON.parseObject(op.getString("parameter"));
            parameter.remove("fielddata");
            op.put("parameter", parameter.toJSONString());
        }
        Registry.register(bill);
        assertEquals("可用库存查询完成。", operate("queryavb").getJSONArray("messages").getJSONObject(0).getString("text"));
        assertEquals("可用库存查询完成。", operate("queryavbbatch").getJSONArray("messages").getJSONObject(0).getString("text"));
    }
}
