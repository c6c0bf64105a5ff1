// Host stand-in: a listener the message host tells of a WebSocket client's connect, messages and close.
package kd.bos.msgjet.websocket;

public interface WebSocketListener {
    String getType();

    void onConnect(WebSocketObject webSocketObject);

    void onMessage(WebSocketObject webSocketObject, String message);

    void onClose(WebSocketObject webSocketObject);
}
