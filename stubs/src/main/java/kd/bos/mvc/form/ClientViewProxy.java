// Host stand-in: the actions a page sends to its client, kept in order.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClientViewProxy {
    private final List<Map<String, Object>> actions = new ArrayList<>();

    public void addAction(String action, Object arg) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("action", action);
        a.put("arg", arg);
        actions.add(a);
    }

    public List<Map<String, Object>> getActions() {
        return actions;
    }
}
