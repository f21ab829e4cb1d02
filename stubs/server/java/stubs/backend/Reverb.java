// Stand-in for the app's backend, used by tests and the start command (never by the app): the Reverb
// server, the Pusher protocol over WebSocket that pusher-java-client speaks (ws://host:port/app/{key}):
// connection established, private-channel subscribe checked against the signed auth, ping/pong, and
// the events staff actions push.
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

final class Reverb extends WebSocketServer {
    /** SupportViewModel's app key; the secret is this stand-in's own. */
    static final String KEY = "YOUR_REVERB_APP_KEY";
    static final String SECRET = "calrivio-stub-reverb-secret";

    private static final SecureRandom RANDOM = new SecureRandom();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;
    private final Map<WebSocket, String> socketIds = new ConcurrentHashMap<>();
    private final Map<String, Set<WebSocket>> channels = new ConcurrentHashMap<>();

    Reverb() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    static String channelOf(long chatDeviceId) { return "private-chat.device." + chatDeviceId; }

    /** Pusher's channel auth: "key:" and the HMAC-SHA256 hex of "socket_id:channel_name" under the secret. */
    static String sign(String socketId, String channel) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return KEY + ":" + HexFormat.of().formatHex(mac.doFinal((socketId + ":" + channel).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || failure != null)
            throw new IllegalStateException("Reverb stand-in did not start", failure);
    }

    boolean subscribed(String channel) { return !channels.getOrDefault(channel, Set.of()).isEmpty(); }

    /** Sends an event to every socket subscribed to the channel; returns how many got it. */
    int push(String channel, String event, JsonObject data) {
        int n = 0;
        for (WebSocket ws : channels.getOrDefault(channel, Set.of())) {
            if (ws.isOpen()) { send(ws, event, channel, data); n++; }
        }
        return n;
    }

    @Override
    public void onStart() { started.countDown(); }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        if (!path.startsWith("/app/" + KEY)) {
            ws.close(4001, "Application does not exist");
            return;
        }
        String socketId = RANDOM.nextInt(1_000_000_000) + "." + RANDOM.nextInt(1_000_000_000);
        socketIds.put(ws, socketId);
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", socketId);
        data.addProperty("activity_timeout", 120);
        send(ws, "pusher:connection_established", null, data);
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        JsonObject msg;
        try {
            msg = Store.GSON.fromJson(text, JsonObject.class);
        } catch (RuntimeException e) {
            error(ws, 4200, "Invalid message format");
            return;
        }
        String event = msg.has("event") ? msg.get("event").getAsString() : "";
        JsonElement raw = msg.get("data");
        // Clients send data as an object; a string holding JSON is taken too.
        JsonObject data = raw == null || raw.isJsonNull() ? new JsonObject()
            : raw.isJsonObject() ? raw.getAsJsonObject() : Store.GSON.fromJson(raw.getAsString(), JsonObject.class);
        switch (event) {
            case "pusher:ping" -> send(ws, "pusher:pong", null, new JsonObject());
            case "pusher:subscribe" -> subscribe(ws, data);
            case "pusher:unsubscribe" -> channels.getOrDefault(data.get("channel").getAsString(), Set.of()).remove(ws);
            default -> { }
        }
    }

    private void subscribe(WebSocket ws, JsonObject data) {
        String channel = data.has("channel") ? data.get("channel").getAsString() : "";
        String auth = data.has("auth") ? data.get("auth").getAsString() : "";
        if (channel.startsWith("private-") && !auth.equals(sign(socketIds.get(ws), channel))) {
            error(ws, 4009, "Connection is unauthorized");
            return;
        }
        channels.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(ws);
        send(ws, "pusher_internal:subscription_succeeded", channel, new JsonObject());
    }

    private void error(WebSocket ws, int code, String message) {
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        data.addProperty("message", message);
        send(ws, "pusher:error", null, data);
    }

    /** Pusher sends an event's data as a string holding JSON. */
    private static void send(WebSocket ws, String event, String channel, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("event", event);
        if (channel != null) o.addProperty("channel", channel);
        o.addProperty("data", data.toString());
        ws.send(o.toString());
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        socketIds.remove(ws);
        channels.values().forEach(set -> set.remove(ws));
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        // Without a socket the error is the server's own, such as a failed bind.
        if (ws == null) { failure = e; started.countDown(); }
    }
}
