// Host stand-in: step {"menu": "<IPortalAppMenuExtService class>", "user": id, "appMenus":
// {"<app id>": ["<menu id>", ...]}}: asks the app's menu extension which menus to hide.
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.portal.service.IPortalAppMenuExtService;

public class MenuStep implements Step {

    @Override
    public void run(JSONObject step, JSONObject out) throws Exception {
        IPortalAppMenuExtService service = (IPortalAppMenuExtService) Class.forName(step.getString("menu"))
            .getDeclaredConstructor().newInstance();
        Map<String, Set<String>> appMenus = new LinkedHashMap<>();
        JSONObject given = step.getJSONObject("appMenus");
        if (given != null) {
            given.forEach((app, menus) -> appMenus.put(app,
                new LinkedHashSet<>(((com.alibaba.fastjson.JSONArray) menus).toJavaList(String.class))));
        }
        out.put("hidden", Output.plain(service.getHideMenuIdsByBizAppIds(step.getLong("user"), appMenus)));
    }
}
