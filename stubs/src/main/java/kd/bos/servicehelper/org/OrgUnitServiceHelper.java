// Host stand-in: the org structure, from the orgs in the store (bos_org: "parent" and the duty
// codes in its entry "duties", e.g. "10" for an accounting org).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        return 100000L;
    }

    /** The orgs among the given ones that have the duty. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        List<Long> out = new ArrayList<>();
        for (Long id : orgIds) {
            if (hasDuty(Store.get("bos_org", id), duty)) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Per org, {"id": the accounting org}: the org itself when it has the accounting duty, else
     * (searching upward) the nearest parent that has it; orgs without one are left out.
     */
    public static Map<Long, Map<String, Object>> getAccountingBizUnit(long viewId, List<Long> orgIds,
            Boolean isBizUnit, Boolean isSearchUpward) {
        // viewId and isBizUnit are ignored in this stub, which follows only "parent", unlike the
        // platform helper, which resolves the accounting org in the org view viewId names.
        Map<Long, Map<String, Object>> out = new HashMap<>();
        for (Long id : orgIds) {
            DynamicObject org = Store.get("bos_org", id);
            for (int depth = 0; org != null && depth < 20; depth++) {
                if (hasDuty(org, "10")) {
                    Map<String, Object> unit = new HashMap<>();
                    unit.put("id", org.getPkValue());
                    out.put(id, unit);
                    break;
                }
                org = Boolean.TRUE.equals(isSearchUpward) && org.containsProperty("parent") ? org.getDynamicObject("parent") : null;
            }
        }
        return out;
    }

    private static boolean hasDuty(DynamicObject org, String duty) {
        if (org == null || !org.containsProperty("duties")) {
            return false;
        }
        return org.getDynamicObjectCollection("duties").stream().anyMatch(d -> duty.equals(d.getString("duty")));
    }
}
