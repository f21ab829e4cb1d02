// Stand-in for the app's backend, used by tests and the start command (never by the app): the API,
// the chat broadcasting auth, the Reverb (Pusher) WebSocket and the IP lookup, all on 127.0.0.1 on
// free ports, working on the data of stubs/server/seed.json. Staff actions and what the app reported
// are reached through this class.
package stubs.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import stubs.backend.Store.*;

public final class BackendStub {
    /** One thing the app reported or did: kind, the account (null for a guest), the request body and when. */
    public static final class Recorded {
        public final String kind, username, at;
        public final JsonObject body;
        Recorded(String kind, String username, JsonObject body) {
            this.kind = kind; this.username = username; this.body = body.deepCopy(); this.at = Store.now();
        }
        @Override public String toString() { return kind + " " + username + " " + body; }
    }

    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Reverb reverb;
    private final Api api;
    private final List<Recorded> recorded = new CopyOnWriteArrayList<>();

    private BackendStub(Store store) throws IOException, InterruptedException {
        this.store = store;
        this.api = new Api(this, store);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", api);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.start();
        reverb = new Reverb();
        try {
            reverb.startAndWait();
        } catch (RuntimeException | InterruptedException e) {
            http.stop(0);
            pool.shutdownNow();
            throw e;
        }
    }

    public static BackendStub start(InputStream seed) throws IOException, InterruptedException {
        return new BackendStub(Store.load(seed));
    }

    public static BackendStub start(Path seed) throws IOException, InterruptedException {
        try (InputStream in = Files.newInputStream(seed)) { return start(in); }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try { reverb.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    // ---- addresses ----

    public int apiPort() { return http.getAddress().getPort(); }
    public String apiUrl() { return "http://127.0.0.1:" + apiPort() + "/"; }
    /** SupportViewModel appends /chat/{user|guest}/broadcasting/auth. */
    public String chatUrl() { return apiUrl() + "api"; }
    public String reverbHost() { return "127.0.0.1"; }
    public int reverbPort() { return reverb.getPort(); }
    public String ipLookupUrl() { return apiUrl() + "ip/json"; }

    /** Points the app's settings here; the network probe of the splash connects to the API port. */
    public void applySystemProperties() {
        System.setProperty("calrivio.api.url", apiUrl());
        System.setProperty("calrivio.chat.url", chatUrl());
        System.setProperty("calrivio.reverb.host", reverbHost());
        System.setProperty("calrivio.reverb.port", String.valueOf(reverbPort()));
        System.setProperty("calrivio.reverb.tls", "false");
        System.setProperty("calrivio.ip.lookups", ipLookupUrl());
        System.setProperty("calrivio.geo.url", ipLookupUrl() + "/");
        System.setProperty("calrivio.probe.host", "127.0.0.1");
        System.setProperty("calrivio.probe.port", String.valueOf(apiPort()));
    }

    // ---- staff ----

    /**
     * Staff answer a ticket: the message is stored, the user's earlier messages count as read, and
     * chat.message.created goes to the private channel of every chat device the ticket belongs to.
     * Returns the message id.
     */
    public int staffReply(int ticketId, String text) { return staffReply(ticketId, text, Instant.now()); }

    /** The same, with the message stamped at [at]. */
    public int staffReply(int ticketId, String text, Instant at) {
        Message m;
        List<Long> devices;
        synchronized (store) {
            Ticket t = store.tickets.get(ticketId);
            if (t == null) throw new IllegalArgumentException("no ticket " + ticketId);
            m = api.addMessage(t, "admin", text);
            m.createdAt = t.updatedAt = Store.time(at);
            devices = store.chatDevices.values().stream()
                .filter(d -> t.userId != null ? t.userId.equals(d.userId) : d.userId == null && t.deviceId.equals(d.androidId))
                .map(d -> d.id).toList();
        }
        JsonObject data = new JsonObject();
        data.addProperty("ticket_id", ticketId);
        synchronized (store) { data.add("message", store.message(m)); }
        for (long id : devices) reverb.push(Reverb.channelOf(id), "chat.message.created", data);
        return m.id;
    }

    /** The announcement api/notifications serves from now on. */
    public void postAnnouncement(String message, String link) {
        synchronized (store) { store.announcement = new Note(message, link); }
    }

    /** A card message for the account's admin-message queue; returns its id. */
    public int postAdminMessage(String username, String cardType, String text) {
        synchronized (store) {
            AdminMessage m = new AdminMessage();
            m.id = store.nextId(); m.userId = user(username).id; m.cardType = cardType; m.message = text; m.createdAt = Store.now();
            user(username).adminMessages.add(m);
            return m.id;
        }
    }

    /** A volume gift from staff: added to the gift volume and shown as latest_admin_gift; returns its id. */
    public int giveAdminGift(String username, int amountMb) {
        synchronized (store) {
            User u = user(username);
            AdminGift g = new AdminGift();
            g.id = store.nextId(); g.amountMb = amountMb; g.createdAt = Store.now();
            u.adminGift = g;
            u.giftMb += amountMb;
            return g.id;
        }
    }

    /** Ends every session of the account and forgets its devices: the next call with an old token gets 401. */
    public void revokeToken(String username) {
        synchronized (store) {
            User u = user(username);
            store.sessions.values().removeIf(s -> s.user == u);
            u.devices.clear();
        }
    }

    /** The account lets go of a device (signed out there), which frees its place. */
    public void forgetDevice(String username, String deviceId) {
        synchronized (store) { user(username).devices.remove(deviceId); }
    }

    public void setLatestVersionCode(int versionCode) {
        synchronized (store) { store.latestVersionCode = versionCode; }
    }

    // ---- what was recorded ----

    void record(String kind, String username, JsonObject body) { recorded.add(new Recorded(kind, username, body)); }

    /**
     * Kinds: login, connect, vpn_status, heartbeat, traffic, location, config, library_versions,
     * receipt, chat_device, referral, gift_dismiss, gift_transfer, admin_message_read, password_change.
     */
    public List<Recorded> recorded(String kind) { return recorded.stream().filter(r -> r.kind.equals(kind)).toList(); }
    public List<Recorded> vpnStatuses() { return recorded("vpn_status"); }
    public List<Recorded> heartbeats() { return recorded("heartbeat"); }
    public List<Recorded> traffic() { return recorded("traffic"); }
    public List<Recorded> locations() { return recorded("location"); }
    public List<Recorded> receipts() { return recorded("receipt"); }
    public List<Recorded> libraryVersionReports() { return recorded("library_versions"); }

    /** The account as api/me serves it. */
    public JsonObject profile(String username) {
        synchronized (store) { return store.profile(user(username)); }
    }

    /** The account's device ids that logged in. */
    public Set<String> devices(String username) {
        synchronized (store) { return Set.copyOf(user(username).devices); }
    }

    /** Every ticket as api/tickets/list serves it, oldest first. */
    public List<JsonObject> tickets() {
        synchronized (store) { return store.tickets.values().stream().map(store::ticket).toList(); }
    }

    /** Whether a client holds the private channel of this chat device. */
    public boolean reverbSubscribed(long chatDeviceId) { return reverb.subscribed(Reverb.channelOf(chatDeviceId)); }

    private User user(String username) {
        User u = store.users.get(username);
        if (u == null) throw new IllegalArgumentException("no user " + username);
        return u;
    }

    /** Starts on the seed given (default stubs/server/seed.json) and prints the addresses. */
    public static void main(String[] args) throws Exception {
        BackendStub b = start(Path.of(args.length > 0 ? args[0] : "stubs/server/seed.json"));
        System.out.println("api     " + b.apiUrl());
        System.out.println("chat    " + b.chatUrl());
        System.out.println("reverb  ws://" + b.reverbHost() + ":" + b.reverbPort() + "/app/" + Reverb.KEY);
        System.out.println("ip      " + b.ipLookupUrl());
        Thread.currentThread().join();
    }
}
