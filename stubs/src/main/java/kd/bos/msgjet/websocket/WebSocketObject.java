// Host stand-in: one WebSocket client connection as the message host describes it.
package kd.bos.msgjet.websocket;

public class WebSocketObject {
    private final String sessionId;
    private final String identifyType;

    public WebSocketObject(String sessionId, String identifyType) {
        this.sessionId = sessionId;
        this.identifyType = identifyType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getIdentifyType() {
        return identifyType;
    }
}
