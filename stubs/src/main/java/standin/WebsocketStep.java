// Host stand-in: step {"websocket": "pkg.Listener", "sessionId": "...", "identifyType": "...",
// "session": {"tenantId": "...", "accountId": "...", "userId": "..."}, "messages": ["text" or JSON, ...]}:
// the message host connects a client to the listener, hands it each message and closes, all under
// the request context of the client's session (the runner's own where "session" is absent); it
// waits for the pool tasks the listener started and prints each event and the request context
// every remote call was made under.
package standin;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.msgjet.websocket.WebSocketListener;
import kd.bos.msgjet.websocket.WebSocketObject;
import kd.bos.threads.ThreadPools;

public class WebsocketStep implements Step {
    @Override
    public void run(JSONObject step, JSONObject out) throws Exception {
        WebSocketListener listener = (WebSocketListener) Class.forName(step.getString("websocket"))
                .getDeclaredConstructor().newInstance();
        WebSocketObject client = new WebSocketObject(step.getString("sessionId"), step.getString("identifyType"));
        int calls = Remote.calls().size();
        out.put("type", listener.getType());
        JSONArray events = new JSONArray();
        RequestContext previous = RequestContext.get();
        RequestContext session = previous.copy();
        JSONObject user = step.getJSONObject("session");
        if (user != null) {
            session.setTenantId(user.getString("tenantId"));
            session.setAccountId(user.getString("accountId"));
            session.setUserId(user.getString("userId"));
        }
        RequestContext.set(session);
        try {
            listener.onConnect(client);
            events.add("connect");
            JSONArray messages = step.getJSONArray("messages") == null ? new JSONArray() : step.getJSONArray("messages");
            for (Object m : messages) {
                String text = m instanceof String ? (String) m : JSON.toJSONString(m);
                try {
                    listener.onMessage(client, text);
                    events.add("message: " + text);
                } catch (RuntimeException e) {
                    events.add("message: " + text + " -> " + e.getClass().getName() + ": " + e.getMessage());
                }
            }
            listener.onClose(client);
            events.add("close");
        } finally {
            RequestContext.set(previous);
        }
        out.put("events", events);
        ThreadPools.await();
        JSONArray dispatched = new JSONArray();
        List<JSONObject> made = Remote.calls().subList(calls, Remote.calls().size());
        for (JSONObject call : made) {
            JSONObject d = new JSONObject(true);
            d.put("service", call.getString("service"));
            d.putAll(Remote.context(call));
            dispatched.add(d);
        }
        out.put("dispatched", dispatched);
    }
}
