/*
 * Gives the trading-tax tests one place to load the taxc scenario into Host, run steps, and read
 * back the stored tax records. load must run before step, records or amounts, since those read
 * what Host and Store hold.
 */
package kd.bos.ext.scmc.taxc;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/**
 * Loads the trading-tax scenario's metadata and data (src/test/resources/scenarios/taxc.json: bills 901 of the org with
 * tracing enabled and 902 of one without, two entry rows each) and runs host steps on them.
 */
public final class TaxcRuns {
    private TaxcRuns() {
    }

    public static void load() throws Exception {
        Path base = Paths.get("..", "src", "test", "resources", "scenarios");
        JSONObject scenario = JSON.parseObject(Files.readString(base.resolve("taxc.json"), StandardCharsets.UTF_8));
        // The scenario's own steps are dropped so only its metadata and data are loaded; the tests
        // run their steps themselves.
        scenario.remove("steps");
        Host.load(scenario, base);
    }

    /** Runs one step given as JSON (single quotes allowed). */
    public static JSONObject step(String json) throws Exception {
        // fastjson accepts single-quoted keys and strings, so scripts can be written inside Java
        // strings without escaping.
        return Host.step(JSON.parseObject(json));
    }

    /** The stored records of the bill's entries, in entry order. */
    public static List<DynamicObject> records(long billId) {
        // Filters msmod_tradingtaxrecord by bizbillid and sorts by bizbillentryid, so entry order
        // here means ascending entry id. An unknown bill gives an empty list.
        return Store.all("msbd_tradingtaxrecord").stream().filter(r -> r.getLong("bizbillid") == billId)
                .sorted((a, b) -> Long.compare(a.getLong("bizbillentryid"), b.getLong("bizbillentryid")))
                .collect(Collectors.toList());
    }

    /** "tax/deductible/nondeductible" of each line of a record. */
    public static String amounts(DynamicObject record) {
        // Each line yields three values joined with slashes, and lines are joined with commas.
        // stripTrailingZeros and toPlainString turn 6.030 into 6.03 and 3.00 into 3, so every line
        // must have all three amounts set.
        return record.getDynamicObjectCollection("tradingtaxrentry").stream()
                .map(l -> Arrays.asList(l.getBigDecimal("tax"), l.getBigDecimal("deductibletax"), l.getBigDecimal("nondeductibletax"))
                        .stream().map(v -> v.stripTrailingZeros().toPlainString()).collect(Collectors.joining("/")))
                .collect(Collectors.joining(","));
    }
}
