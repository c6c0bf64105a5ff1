/*
 * Helpers for tests that run operations through Host against a fixed two-bill scenario. They then
 * read a step's result, the services it called and their arguments.
 */
package kd.bos.ext.scmc;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import standin.Host;

/**
 * Runs operate steps (JSON, single quotes allowed) on the test bill t_bill (table 501, entry table 502)
 * holding bills 3000000001 (B-1, audited: status C) and 3000000002 (B-2, submitted: status B).
 */
public final class OperateRuns {
    public static final long B1 = 3000000001L;
    public static final long B2 = 3000000002L;

    private OperateRuns() {
    }

    /** The steps' outputs; entities and data are added to the test bill's. */
    public static JSONArray run(String entities, String data, String replies, String steps) {
        // The extra strings are spliced in raw. entities must start with a comma followed by more
        // entity objects, and data with a comma followed by more 'name': [rows] pairs. replies
        // must be object members and steps a JSON array.
        String scenario = "{'entities': [{'name': 't_bill', 'kind': 'bill', 'tableId': 501,"
                + " 'fields': {'billno': 'text', 'billstatus': 'text'},"
                + " 'entries': {'billentry': {'tableId': 502, 'fields': {'qty': 'decimal'}}}}" + entities + "],"
                + " 'data': {'t_bill': [{'id': " + B1 + ", 'billno': 'B-1', 'billstatus': 'C', 'billentry': [{'id': 11}]},"
                + " {'id': " + B2 + ", 'billno': 'B-2', 'billstatus': 'B', 'billentry': [{'id': 21}]}]" + data + "},"
                + " 'replies': {" + replies + "}, 'steps': " + steps + "}";
        try {
            // OrderedField keeps the scenario's key order; checked failures from Host are rethrown
            // unchecked, so test methods need no throws clause.
            return Host.run(JSON.parseObject(scenario, Feature.OrderedField), Paths.get(".")).getJSONArray("steps");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject result(JSONArray steps, int i) {
        return steps.getJSONObject(i).getJSONObject("result");
    }

    /** The services the step called ("service.method"). */
    public static List<String> calls(JSONArray steps, int i) {
        // The greedy pattern strips everything up to the last slash, so
        // scmc/pm/VMIService.generateTransferBill becomes VMIService.generateTransferBill.
        return steps.getJSONObject(i).getJSONArray("remoteCalls").stream()
                .map(c -> ((JSONObject) c).getString("service").replaceAll("^.*/", "")).collect(Collectors.toList());
    }

    public static JSONArray args(JSONArray steps, int i, String service) {
        for (Object c : steps.getJSONObject(i).getJSONArray("remoteCalls")) {
            // Matches on a slash plus the name, so the first call to that service wins; if there
            // is no such call, the test fails.
            if (((JSONObject) c).getString("service").endsWith("/" + service)) {
                return ((JSONObject) c).getJSONArray("args");
            }
        }
        throw new AssertionError("no call to " + service);
    }
}
