// Host stand-in: menu permissions, as data in the store: the menus of each app (entity
// "perm_appmenu": app, menu) and the menus granted to users (entity "perm_usermenu": user, app, menu).
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Registry;
import standin.Store;

public class PermissionServiceHelper {

    /** By app: the app's menus the user has no permission on (apps with none left out). */
    public static Map<String, Set<String>> getUserNoPermMenuByBatchApp(Long userId, Set<String> appIds) {
        Set<String> granted = new HashSet<>();
        if (Registry.exists("perm_usermenu")) {
            for (DynamicObject p : Store.all("perm_usermenu")) {
                if (userId != null && userId == p.getLong("user")) {
                    granted.add(p.getString("app") + "/" + p.getString("menu"));
                }
            }
        }
        Map<String, Set<String>> noPerm = new HashMap<>();
        if (Registry.exists("perm_appmenu")) {
            for (DynamicObject m : Store.all("perm_appmenu")) {
                String app = m.getString("app");
                if (appIds.contains(app) && !granted.contains(app + "/" + m.getString("menu"))) {
                    noPerm.computeIfAbsent(app, k -> new LinkedHashSet<>()).add(m.getString("menu"));
                }
            }
        }
        return noPerm;
    }
}
