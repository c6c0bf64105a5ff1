/*
 * Runs PmSmMenuExtPlugin as a menu step for user 7 and checks which menus it hides in each app.
 * hidden builds a scenario from app-to-menu links, the user's grants and the usenewcreditctl app
 * parameter. It adds one step per apps argument and returns each step's hidden map, rendered in
 * sorted order.
 */
package kd.bos.ext.scmc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

class PmSmMenuExtPluginTest {
    private static List<String> hidden(boolean newCredit, String grants, String... apps) throws Exception {
        StringBuilder steps = new StringBuilder("[");
        for (String app : apps) {
            // The buffer starts as "[", so a separator is added only when a step is already in it.
            steps.append(steps.length() > 1 ? ", " : "").append("{'menu': 'kd.bos.ext.scmc.plugin.PmSmMenuExtPlugin',"
                + " 'user': 7, 'appMenus': {").append(app).append("}}");
        }
        // perm_appmenu says which menus belong to which app, and perm_usermenu holds the grants
        // passed in. usenewcreditctl is set under the key 0N6JIY2ETSPF/100000.
        String scenario = "{'entities': [{'name': 'perm_appmenu', 'fields': {'app': 'text', 'menu': 'text'}},"
            + " {'name': 'perm_usermenu', 'fields': {'user': 'long', 'app': 'text', 'menu': 'text'}}],"
            + " 'data': {'perm_appmenu': [{'app': '/JJVQ13HQZAJ', 'menu': '1636487502972048384'},"
            + " {'app': '/JJVO8XV9MVB', 'menu': '1615207939226742784'}, {'app': '/JJVO8XV9MVB', 'menu': '1616806005281144832'},"
            + " {'app': '0N6JIY2ETSPF', 'menu': '2279235451908818944'},"
            + " {'app': '0N6JIY2ETSPF', 'menu': '1609416757703885824'}, {'app': '0N6JIY2ETSPF', 'menu': '1655078006626186240'}],"
            + " 'perm_usermenu': " + grants + "},"
            + " 'appParams': {'0N6JIY2ETSPF/100000': {'usenewcreditctl': " + newCredit + "}}, 'steps': " + steps + "]}";
        List<String> out = new ArrayList<>();
        for (Object step : Host.run(JSON.parseObject(scenario), Paths.get(".")).getJSONArray("steps")) {
            // TreeMap and TreeSet sort the apps and menu ids, so the rendered string does not
            // depend on the order the plugin returns them in.
            Map<String, Set<String>> sorted = new TreeMap<>();
            ((JSONObject) step).getJSONObject("hidden")
                .forEach((app, menus) -> sorted.put(app, new TreeSet<>(((JSONArray) menus).toJavaList(String.class))));
            out.add(sorted.toString());
        }
        return out;
    }

    @Test
    void onlyTheFirstAppPresentIsExamined() throws Exception {
        // the user has every supply menu, so nothing is hidden there, and purchase is not looked at
        List<String> out = hidden(false, "[{'user': 7, 'app': '/JJVQ13HQZAJ', 'menu': '1636487502972048384'},"
            + " {'user': 7, 'app': '/JJVO8XV9MVB', 'menu': '1615207939226742784'}]",
            "'/JJVQ13HQZAJ': [], '/JJVO8XV9MVB': []", "'/JJVO8XV9MVB': []");

        assertEquals("{}", out.get(0));
        // The second step lists only /JJVO8XV9MVB, so that app is examined and these menus are
        // hidden in it.
        assertEquals("{/JJVO8XV9MVB=[01ZDGDLHO/US, 1001935550745154560, 1007088905398311936, 1174455420157201408,"
            + " 11DKJPU729KW, 11JYTJ/33LE3, 12MMQ3DJW72S]}", out.get(1));
    }

    /**
     * The user holds both granted menus, and the two runs differ in one hidden id. With new credit
     * control off, 2279235451908818944 is hidden even though it is granted; with it on,
     * 1655077287638593536 is hidden instead.
     */
    @Test
    void newCreditMenuHiddenUnlessNewCreditControlIsOn() throws Exception {
        String grants = "[{'user': 7, 'app': '0N6JIY2ETSPF', 'menu': '1609416757703885824'},"
            + " {'user': 7, 'app': '0N6JIY2ETSPF', 'menu': '2279235451908818944'}]";

        assertEquals("{0N6JIY2ETSPF=[0N=30WF3AYS0, 0N=37NMWY7+L, 11ZA9+507G2G, 2279235451908818944]}",
            hidden(false, grants, "'0N6JIY2ETSPF': []").get(0));
        assertEquals("{0N6JIY2ETSPF=[0N=30WF3AYS0, 0N=37NMWY7+L, 11ZA9+507G2G, 1655077287638593536]}",
            hidden(true, grants, "'0N6JIY2ETSPF': []").get(0));
    }
}
