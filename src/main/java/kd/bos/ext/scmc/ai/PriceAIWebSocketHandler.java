/*
 * Listens on a WebSocket channel for pricing-AI chat messages. Each message is JSON carrying
 * tenantId, userId and accountId, which are checked against the current RequestContext. The whole
 * message is then handed to the PurOrderServiceForAIService "getAiChatReponseByWebSocket" service
 * on a pool thread. onConnect and onClose only log, and this handler itself sends nothing back to
 * the client.
 */
package kd.bos.ext.scmc.ai;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.websocket.WebSocketListener;
import kd.bos.msgjet.websocket.WebSocketObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;

public class PriceAIWebSocketHandler implements WebSocketListener {

    private static final String CONSTANT_KERPSESSIONID = "KERPSESSIONID";
    private static final Log log = LogFactory.getLog(PriceAIWebSocketHandler.class);

    @Override
    public String getType() {
        // The listener type is the fully qualified class name of this handler.
        return PriceAIWebSocketHandler.class.getName();
    }

    @Override
    public void onConnect(WebSocketObject webSocketObject) {
        String identifyType = webSocketObject.getIdentifyType();
        //字段 info 中可获取身份类型。
        String sessionId = webSocketObject.getSessionId();
        //字段 info 中可以获取客户端州态 sessionId。该信息后续用于向客户端发送消息
        log.info("ws开始建立链接--sessionId:"+sessionId+"--identifyType:"+identifyType);
    }

    @Override
    public void onMessage(WebSocketObject webSocketObject, String messageWs) {
        String sessionId = webSocketObject.getSessionId();
        log.info("ws收到消息-sessionId:"+sessionId+"--messageWs:"+messageWs);
        // 获取传递过来的tenantId, userId, accountId
        JSONObject jsonObject = JSONObject.parseObject(messageWs);
        String tenantId = jsonObject.getString("tenantId");
        String userId = jsonObject.getString("userId");
        String accountId = jsonObject.getString("accountId");

        // userId is optional here; a message lacking tenantId or accountId is dropped with only a
        // log entry.
        if (tenantId == null || accountId == null) {
            log.error("Missing required fields[tenantId,accountId] in message: "
                    + messageWs);
            return;
        }
        // 消息中的身份须与当前会话一致
        RequestContext session = RequestContext.get();
        // Tenant and account must equal the session's, but userId is compared only when supplied,
        // so a message without userId passes for the session's tenant and account.
        if (!tenantId.equals(session.getTenantId()) || !accountId.equals(session.getAccountId())
                || (userId != null && !userId.equals(session.getUserId()))) {
            log.error("Identity in message differs from the session's: " + messageWs);
            return;
        }

        // The service call runs on a pool thread, so onMessage returns at once and never sees the
        // call's result or exceptions.
        ThreadPools.executeOnceIncludeRequestContext("PriceAI-PurOrderServiceForAIService", () -> {
            // A fresh context is filled with the validated ids on the worker thread; the service
            // still receives the whole original message rather than the extracted fields.
            RequestContext requestContext = RequestContext.create();
            requestContext.setTenantId(tenantId);
            requestContext.setUserId(userId);
            requestContext.setAccountId(accountId);

            DispatchServiceHelper.invokeBizService("scmc", "pm", "PurOrderServiceForAIService", "getAiChatReponseByWebSocket", new Object[]{ messageWs});
        });
    }

    @Override
    public void onClose(WebSocketObject webSocketObject) {
        log.info("PriceAIWebSocket连接关闭");
    }
}
