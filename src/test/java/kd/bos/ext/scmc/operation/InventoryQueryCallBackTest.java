/*
 * Drives InventoryQueryCallBack, which fills bill entry rows from inventory accounts chosen in the
 * im_invquery picker. fillStep opens the bill and shows the picker with this callback. It then
 * runs the test's own actions and closes the picker, handing back account ids and a mapping
 * parameter. pick adds a row selection first, and fill asserts there were no errors and returns
 * the entry rows. The tests vary the quantity rule and the isDraw, middleinsert and unittran
 * flags, and reshape the bill or the stored records to reach other fill paths.
 */
package kd.bos.ext.scmc.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Registry;
import standin.Remote;
import standin.Store;

/** J8 on the bill of src/test/resources/scenarios/inventory: row 0 Bolt 60 pcs (price 2, amount 120), row 1 Nut 5 in L2, row 2 Washer 1. */
class InventoryQueryCallBackTest {
    // quantities come before the material, as the inventory entity lists its fields
    private static final String FIELDS = "[{'metadatakey': 'qty', 'currentmetadatakey': 'billentry.qty', 'update': true, 'match': false},"
        + "{'metadatakey': 'baseqty', 'currentmetadatakey': 'billentry.baseqty', 'update': true, 'match': false},"
        + "{'metadatakey': 'material', 'currentmetadatakey': 'billentry.material', 'update': true, 'match': true},"
        + "{'metadatakey': 'unit', 'currentmetadatakey': 'billentry.unit', 'update': true, 'match': false},"
        + "{'metadatakey': 'baseunit', 'currentmetadatakey': 'billentry.baseunit', 'update': true, 'match': false},"
        + "{'metadatakey': 'lotnum', 'currentmetadatakey': 'billentry.lotnum', 'update': true, 'match': true},"
        + "{'metadatakey': 'warehouse', 'currentmetadatakey': 'billentry.warehouse', 'update': true, 'match': false}]";

    @BeforeEach
    void load() {
        // The lot master file service is answered off by default; the lot test switches it on with
        // its own replies.
        Host.load(JSON.parseObject("{\"metadata\": [\"inventory/entities.json\"], \"data\": \"inventory/data.json\","
            + "\"replies\": {\"mpscmm/mscommon/LotMainFileService.isUseLotMainFile\": false}}"), Paths.get("..", "src", "test", "resources", "scenarios"));
    }

    /** Selects the row, runs the user's edits, then the picker returns the accounts with these settings. */
    static JSONArray pick(int row, String edits, String ids, String qtyRule, boolean isDraw, boolean middleInsert,
            boolean unitTran) throws Exception {
        // The selection comes before the edits, so the given row is the selected one when the
        // picker returns.
        return fill(5001, ", {'selectRows': 'billentry', 'rows': [" + row + "]}" + edits, ids, qtyRule, isDraw, middleInsert, unitTran);
    }

    /** Opens the bill, runs the actions, then the picker returns the accounts with these settings. */
    static JSONArray fill(long billId, String actions, String ids, String qtyRule, boolean isDraw, boolean middleInsert,
            boolean unitTran) throws Exception {
        JSONObject out = fillStep(billId, actions, ids, qtyRule, isDraw, middleInsert, unitTran);
        assertEquals(new JSONArray(), out.get("errors"));
        return out.getJSONObject("form").getJSONObject("values").getJSONArray("billentry");
    }

    static JSONObject fillStep(long billId, String actions, String ids, String qtyRule, boolean isDraw, boolean middleInsert,
            boolean unitTran) throws Exception {
        // qtyrule picks how much a row takes (the tests use reqqty and proqty). The three flags go
        // in as JSON literals, and entrynoupdatefieldkey names the noupdatefields entry field.
        String mapParam = "{'settingparam': {'entrykey': 'billentry', 'operatekey': 'invquery', 'qtyrule': '" + qtyRule
            + "', 'newdeal': true, 'unittran': " + unitTran + ", 'middleinsert': " + middleInsert
            + ", 'entrynoupdatefieldkey': 'noupdatefields'}, 'isDraw': " + isDraw + ", 'fielddata': " + FIELDS
            + ", 'expandUpdateFields': []}";
        // The order matters: showForm first, then the test's actions, then closeChild, which
        // triggers the callback. The ids are typed as '[Ljava.lang.Long;', the JVM name for
        // Long[]. Every single quote becomes a double quote before parsing, so no value here may
        // contain an apostrophe.
        return Host.step(JSON.parseObject(("{'form': 'scmc_invquerybill', 'pkId': " + billId + ", 'actions': ["
            + "{'showForm': 'im_invquery', 'closeCallBack': 'kd.bos.ext.scmc.operation.InventoryQueryCallBack',"
            + " 'actionId': 'materialinvaccCallBack'}" + actions + ", {'closeChild': {'data': " + ids + ", 'mapparam': " + mapParam
            + "}, 'types': {'data': '[Ljava.lang.Long;'}}]}").replace('\'', '"')));
    }

    /** Registers the test bill again with one change to its definition. */
    static void redefine(Consumer<JSONObject> change) {
        // Round-tripping through a string edits a separate copy, which then replaces the
        // registered definition.
        JSONObject bill = JSON.parseObject(JSON.toJSONString(Registry.definition("scmc_invquerybill")));
        change.accept(bill);
        Registry.register(bill);
    }

    /** The bill's material field takes bd_materialinventoryinfo; bill 5002 has no rows. */
    static void materialInventoryInfoBill() {
        // bd_materialinventoryinfo points at the material through masterid and carries its own
        // inventoryunit.
        Registry.register(JSON.parseObject("{'name': 'bd_materialinventoryinfo', 'kind': 'basedata',"
            + " 'fields': {'masterid': 'ref:bd_material', 'inventoryunit': 'ref:bd_measureunits'}}"));
        // The entry's material field now takes bd_materialinventoryinfo records instead of plain
        // materials.
        redefine(bill -> bill.getJSONObject("entries").getJSONObject("billentry").getJSONObject("fields")
            .put("material", "material:bd_materialinventoryinfo"));
        // Bill 5002 has an org but no entry rows, so a fill on it must create rows without any
        // selected row.
        Store.put("scmc_invquerybill", JSON.parseObject("{'id': 5002, 'org': 100, 'billentry': []}"));
    }

    static List<Object> column(JSONArray rows, String key) {
        List<Object> values = new ArrayList<>();
        for (Object row : rows) {
            Object v = ((JSONObject) row).get(key);
            // Numbers become doubles so that 30 and 30.0 both match the List.of literals; strings
            // and nulls pass through unchanged.
            values.add(v instanceof Number ? (Object) ((Number) v).doubleValue() : v);
        }
        return values;
    }

    /**
     * Row 0 asks for 60. Account 1001 (30 in L1) and account 1002 (20 in L2) fill new rows
     * inserted right after it, leaving 60 − 30 − 20 = 10 on row 0. Nut and Washer move down to
     * rows 3 and 4.
     */
    @Test
    void moreAskedThanStockedSplitsIntoRowsAfterTheSelectedOneAndRebalancesAmounts() throws Exception {
        JSONArray rows = pick(0, "", "[1001, 1002]", "reqqty", false, true, false);
        assertEquals(List.of(10.0, 30.0, 20.0, 5.0, 1.0), column(rows, "qty"));
        assertEquals(List.of("", "L1", "L2", "L2", ""), column(rows, "lotnum"));
        // Row 0 keeps amount 120 and price 2, while the new rows start at 0 for both.
        assertEquals(List.of(120.0, 0.0, 0.0), column(rows, "amount").subList(0, 3));
        assertEquals(List.of(2.0, 0.0, 0.0), column(rows, "price").subList(0, 3));
    }

    /**
     * Row 1 (Nut, 5 asked) matches account 1004, which holds 8. Under reqqty the row takes the
     * lesser amount, 5; under proqty it takes the whole stock, 8.
     */
    @Test
    void matchedRowTakesTheLesserQuantityOrTheWholeStockAndKeepsItsNoUpdateField() throws Exception {
        // Gives row 1 warehouse 301 before the picker returns.
        String edit = ", {'setValue': 'warehouse', 'value': 301, 'row': 1}";
        JSONArray rows = pick(1, edit, "[1004]", "reqqty", false, true, false);
        assertEquals(List.of(60.0, 5.0, 1.0), column(rows, "qty"));
        rows = pick(1, edit, "[1004]", "proqty", false, true, false);
        assertEquals(List.of(60.0, 8.0, 1.0), column(rows, "qty"));
        // Warehouse is mapped with update true, yet row 1 still reads the edited 301 after the
        // fill.
        assertEquals(List.of(301.0, 301.0, 301.0), column(rows, "warehouse"));
    }

    @Test
    void copiedRowsConvertStockIntoTheSelectedRowsUnit() throws Exception {
        // Row 0 becomes 5 boxes (unit 2), which is 60 pcs, before the fill.
        String edits = ", {'setValue': 'unit', 'value': 2, 'row': 0}, {'setValue': 'qty', 'value': 5, 'row': 0}";
        // isDraw is on, middleinsert off and unittran on.
        JSONArray rows = pick(0, edits, "[1001, 1003]", "reqqty", true, false, true);
        // 60 pcs asked, 30 in stock (12 pcs a box): the copy takes 30 pcs = 2.5 boxes, the selected row keeps the rest
        assertEquals(List.of(2.5, 5.0, 1.0, 2.5, 50.0), column(rows, "qty"));
        // The selected row and its copy each hold 30 in the base unit.
        assertEquals(List.of(30.0, 30.0), List.of(column(rows, "baseqty").get(0), column(rows, "baseqty").get(3)));
        // The copy in row 3 takes unit 2 from the selected row; with middleinsert off it lands
        // after the original rows rather than right after row 0.
        assertEquals(List.of(2.0, 1.0, 1.0, 2.0, 1.0), column(rows, "unit"));
        // Account 1003 adds row 4 with material 202, quantity 50, unit 1 and line type 401.
        assertEquals(List.of(202.0, 401.0), List.of(column(rows, "material").get(4), column(rows, "linetype").get(4)));
    }

    /**
     * With no row selected and INV0009 enabled, the filled row ends up in the inventory unit of
     * the bd_materialinventoryinfo record for the account's material.
     */
    @Test
    void baseUnitFillWithoutSelectedRowConvertsIntoTheInventoryUnit() throws Exception {
        materialInventoryInfoBill();
        // Record 2201 ties material 201 to inventory unit 2, which is the unit the row ends in.
        Store.put("bd_materialinventoryinfo", JSON.parseObject("{'id': 2201, 'masterid': 201, 'inventoryunit': 2}"));
        Store.put("sbs_scmcapplevelparam", JSON.parseObject("{'number': 'INV0009', 'enable': true}"));
        // quantities are mapped before the unit: 30 pcs of Bolt at 12 pcs a box still fill 2.5 boxes
        JSONArray rows = fill(5002, "", "[1001]", "reqqty", false, true, false);
        assertEquals(List.of(List.of(2.5), List.of(30.0), List.of(2.0)), List.of(column(rows, "qty"), column(rows, "baseqty"), column(rows, "unit")));
    }

    /**
     * With the plain material field, the rows take unit 1 rather than a converted unit.
     */
    @Test
    void baseUnitFillWithoutSelectedRowOfAPlainMaterialTakesItsBaseUnit() throws Exception {
        // Bill 5002 gets a single row with qty 0.
        Store.put("scmc_invquerybill", JSON.parseObject("{'id': 5002, 'org': 100, 'billentry': [{'qty': 0}]}"));
        Store.put("sbs_scmcapplevelparam", JSON.parseObject("{'number': 'INV0009', 'enable': true}"));
        // the empty row takes the first account, a new row the second
        JSONArray rows = fill(5002, "", "[1001, 1002]", "reqqty", false, true, false);
        assertEquals(List.of(List.of(30.0, 20.0), List.of(201.0, 201.0), 1.0),
            List.of(column(rows, "qty"), column(rows, "material"), column(rows, "unit").get(1)));
    }

    /**
     * Uses the same setup as the inventory-unit test but without a bd_materialinventoryinfo
     * record. The fill throws a KDBizException naming the org, the material and the entity, and
     * the inventory_query key in pageCache stays unset.
     */
    @Test
    void aFillStoppedByAMissingStrategyRecordLeavesNoNewRowFlag() throws Exception {
        materialInventoryInfoBill();
        // Calls fillStep directly, since fill would fail on the error.
        JSONObject out = fillStep(5002, "", "[1001]", "reqqty", false, true, false);
        assertEquals("kd.bos.exception.KDBizException: 请在组织“Org A”下为物料“Bolt”配置“bd_materialinventoryinfo”。",
            out.getJSONArray("errors").getJSONObject(0).getString("error"));
        assertEquals(null, out.getJSONObject("form").getJSONObject("pageCache").get("inventory_query"));
    }

    /**
     * With the bill's appId set to im, the rows are filled from the accounts that
     * InvqueryService.dealReturnData hands back.
     */
    @Test
    void billsOfTheInventoryAppFillFromTheAccountsItsServiceHandsBack() throws Exception {
        redefine(bill -> bill.put("appId", "im"));
        // the service hands back account 1002 with 15 of its 20
        Remote.reply("scmc/im/InvqueryService.dealReturnData", JSON.parseObject("{'data': {'$array': [{'$entity': 'im_inv_realbalance', '$id': 1001},"
            + " {'$entity': 'im_inv_realbalance', 'id': 1002, 'material': 201, 'lotnum': 'L2', 'unit': 1, 'baseunit': 1, 'qty': 15, 'baseqty': 15}]}}"));
        JSONArray rows = pick(0, "", "[1001, 1002]", "reqqty", false, true, false);
        // Row 0 asks for 60; 30 come from 1001 and 15 from the returned 1002, leaving 60 − 30 − 15
        // = 15 on row 0.
        assertEquals(List.of(15.0, 30.0, 15.0, 5.0, 1.0), column(rows, "qty"));
    }

    /**
     * With the lot master file on and billentry.lot configured as the lot id field, each new row
     * gets a lot chosen by both its lot number and its material.
     */
    @Test
    void newRowsTakeTheLotMasterFileOfTheirLotNumberAndMaterial() throws Exception {
        String service = "mpscmm/mscommon/LotMainFileService.";
        Remote.reply(service + "isUseLotMainFile", true);
        Remote.reply(service + "getLotMainFileBillConfigByBillAndLotNum", JSON.parseObject(
            "{\"$set\": [{\"$entity\": \"bd_lotbillconfig\", \"lotidfield\": \"billentry.lot\", \"masterfiletype\": 7}]}"));
        Remote.reply(service + "getReturnParamMapping", new JSONObject());
        Remote.reply(service + "getUnqctrl", 2);
        JSONArray rows = pick(0, "", "[1001, 1002, 1003]", "reqqty", false, true, false);
        // Rows 1 and 2, Bolt in L1 and in L2, get lots 601 and 602.
        assertEquals(List.of(601.0, 602.0), column(rows, "lot").subList(1, 3));
        // Row 3 has lot number L1 like row 1 but material 202, so it gets a different lot, 603.
        assertEquals(List.of("L1", 202.0, 603.0), List.of(column(rows, "lotnum").get(3), column(rows, "material").get(3), column(rows, "lot").get(3)));
    }
}
