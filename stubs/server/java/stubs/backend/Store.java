// Stand-in for the app's backend, used by tests and the start command (never by the app): the data
// it keeps in memory, loaded from stubs/server/seed.json, and the JSON shapes the app's data classes
// read (UserProfile, Server, Ticket, TicketMessage, AdminCardMessage, the gifts).
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {
    static final Gson GSON = new Gson();
    // The Laravel form PersianDateHelper parses first: UTC with microseconds.
    private static final DateTimeFormatter TIME =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);

    static String time(Instant at) { return TIME.format(at); }
    static String now() { return time(Instant.now()); }

    static final class User {
        int id;
        String username, password;
        @SerializedName("is_active") boolean active = true;
        @SerializedName("expires_in_days") int expiresInDays = 30;
        @SerializedName("volume_gb") long volumeGb;
        @SerializedName("used_volume_mb") long usedMb;
        @SerializedName("gift_volume_mb") long giftMb;
        @SerializedName("gift_used_volume_mb") long giftUsedMb;
        @SerializedName("max_devices") int maxDevices;
        @SerializedName("unlimited_volume") boolean unlimitedVolume;
        @SerializedName("unlimited_devices") boolean unlimitedDevices;
        @SerializedName("allowed_protocols") String allowedProtocols = "both";
        @SerializedName("invite_code") String inviteCode;
        @SerializedName("referred_by") String referredBy;
        @SerializedName("admin_gift") AdminGift adminGift;
        @SerializedName("received_gift") ReceivedGift receivedGift;
        @SerializedName("admin_messages") List<AdminMessage> adminMessages = new ArrayList<>();
        transient Instant expiresAt;
        // Android device ids that logged in; max_devices bounds their number.
        transient Set<String> devices = new LinkedHashSet<>();
        // A note for api/notifications newer than the announcement (the referral reward).
        transient Note note;
        // Reported traffic not yet a whole megabyte.
        transient long trafficBytes;

        boolean expired() { return expiresAt != null && expiresAt.isBefore(Instant.now()); }
        boolean deviceLimited() { return maxDevices > 0; }
    }

    static final class AdminGift {
        int id;
        @SerializedName("amount_mb") int amountMb;
        @SerializedName("created_at") String createdAt;
        @SerializedName("is_dismissed") boolean dismissed;
        @SerializedName("is_read") boolean read;
    }

    static final class ReceivedGift {
        String id;
        @SerializedName("from_username") String fromUsername;
        @SerializedName("amount_gb") int amountGb;
        @SerializedName("is_dismissed") boolean dismissed;
        @SerializedName("is_read") boolean read;
    }

    static final class AdminMessage {
        int id;
        @SerializedName("user_id") int userId;
        @SerializedName("card_type") String cardType;
        String message;
        @SerializedName("is_read") boolean read;
        @SerializedName("created_at") String createdAt;
    }

    static final class Note {
        final String message, link; final Instant at;
        Note(String message, String link) { this.message = message; this.link = link; this.at = Instant.now(); }
    }

    static final class Server {
        int id;
        String name, country, ip, protocol, type;
        @SerializedName("is_active") boolean active = true;
        @SerializedName("display_title") String displayTitle;
        @SerializedName("display_icon") String displayIcon;
        @SerializedName("country_id") Integer countryId;
        String ovpn, vless;
    }

    static final class Ticket {
        int id; Integer userId; String deviceId, guestId, subject, status = "open", createdAt, updatedAt;
        final List<Message> messages = new ArrayList<>();
    }

    static final class Message {
        int id, ticketId; String senderType, text, createdAt;
        // For staff messages the app's receipts, one per reader; a user's message is read once staff
        // replied after it.
        final List<Receipt> receipts = new ArrayList<>();
        boolean seenByStaff;
    }

    static final class Receipt {
        int id, messageId; Integer userId; String deliveredAt, readAt;
    }

    static final class ChatDevice {
        long id; String uuid, credential, androidId, name, platform, guestPublicId; Integer userId;
    }

    static final class Session {
        final User user; final String deviceId;
        Session(User user, String deviceId) { this.user = user; this.deviceId = deviceId; }
    }

    // ---- the data ----
    String accessPassword;
    int latestVersionCode;
    JsonObject ipLookup, inviteReward;
    Note announcement;
    JsonArray tariffs;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, Server> servers = new LinkedHashMap<>();
    final Map<Integer, Ticket> tickets = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<Long, ChatDevice> chatDevices = new LinkedHashMap<>();
    // Guest registrations: android device id to guest id.
    final Map<String, Integer> guests = new LinkedHashMap<>();
    // The last server whose config each user fetched, for the IP lookup while connected.
    final Map<Integer, Server> lastServer = new LinkedHashMap<>();
    // The last vpn-status per device id.
    final Map<String, String> vpnStatus = new LinkedHashMap<>();
    private int nextId = 1000;

    int nextId() { return ++nextId; }

    static Store load(InputStream seed) {
        JsonObject root = GSON.fromJson(new InputStreamReader(seed, StandardCharsets.UTF_8), JsonObject.class);
        Store s = new Store();
        s.accessPassword = root.get("access_password").getAsString();
        s.latestVersionCode = root.get("latest_version_code").getAsInt();
        s.ipLookup = root.getAsJsonObject("ip_lookup");
        s.inviteReward = root.getAsJsonObject("invite_reward");
        JsonObject a = root.getAsJsonObject("announcement");
        s.announcement = new Note(a.get("message").getAsString(), a.get("link").getAsString());
        s.tariffs = root.getAsJsonArray("tariffs");
        for (User u : GSON.fromJson(root.get("users"), User[].class)) {
            u.expiresAt = Instant.now().plus(u.expiresInDays, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
            if (u.adminGift != null) { u.adminGift.id = s.nextId(); u.adminGift.createdAt = now(); }
            if (u.receivedGift != null) u.receivedGift.id = UUID.randomUUID().toString();
            for (AdminMessage m : u.adminMessages) { m.id = s.nextId(); m.userId = u.id; m.createdAt = now(); }
            s.users.put(u.username, u);
        }
        for (Server v : GSON.fromJson(root.get("servers"), Server[].class)) s.servers.put(v.id, v);
        return s;
    }

    User userById(int id) {
        return users.values().stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    // ---- JSON views ----

    JsonObject profile(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("is_active", u.active);
        o.addProperty("expires_at", time(u.expiresAt));
        o.addProperty("volume_gb", u.volumeGb);
        o.addProperty("used_volume_mb", u.usedMb);
        o.addProperty("gift_volume_mb", u.giftMb);
        o.addProperty("gift_used_volume_mb", u.giftUsedMb);
        o.addProperty("max_devices", u.maxDevices);
        o.addProperty("unlimited_volume", u.unlimitedVolume);
        o.addProperty("unlimited_devices", u.unlimitedDevices);
        o.addProperty("allowed_protocols", u.allowedProtocols);
        o.addProperty("referred_by", u.referredBy);
        o.addProperty("invite_code", u.inviteCode);
        o.add("service", service(u));
        if (u.receivedGift != null) o.add("received_gift", GSON.toJsonTree(u.receivedGift));
        return o;
    }

    JsonObject service(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("username", u.username);
        o.addProperty("invite_code", u.inviteCode);
        if (u.adminGift != null) o.add("latest_admin_gift", GSON.toJsonTree(u.adminGift));
        return o;
    }

    JsonObject server(Server v) {
        JsonObject o = new JsonObject();
        o.addProperty("id", v.id);
        o.addProperty("name", v.name);
        o.addProperty("country", v.country);
        o.addProperty("ip", v.ip);
        o.addProperty("protocol", v.protocol);
        o.addProperty("is_active", v.active);
        o.addProperty("config_exists", v.ovpn != null || v.vless != null);
        o.addProperty("ovpn_exists", v.ovpn != null);
        o.addProperty("vless_exists", v.vless != null);
        o.addProperty("display_title", v.displayTitle);
        o.addProperty("display_icon", v.displayIcon);
        o.addProperty("type", v.type);
        o.addProperty("country_id", v.countryId);
        return o;
    }

    JsonObject ticket(Ticket t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("vpn_user_id", t.userId);
        o.addProperty("device_id", t.deviceId);
        o.addProperty("subject", t.subject);
        o.addProperty("status", t.status);
        o.addProperty("created_at", t.createdAt);
        o.addProperty("updated_at", t.updatedAt);
        JsonArray ms = new JsonArray();
        for (Message m : t.messages) ms.add(message(m));
        o.add("messages", ms);
        User u = t.userId == null ? null : userById(t.userId);
        if (u != null) {
            JsonObject vu = new JsonObject();
            vu.addProperty("id", u.id);
            vu.addProperty("username", u.username);
            o.add("vpn_user", vu);
        }
        return o;
    }

    JsonObject message(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("ticket_id", m.ticketId);
        o.addProperty("sender_type", m.senderType);
        o.addProperty("message", m.text);
        o.addProperty("created_at", m.createdAt);
        String status;
        if (m.senderType.equals("admin")) {
            boolean read = m.receipts.stream().anyMatch(r -> r.readAt != null);
            boolean delivered = m.receipts.stream().anyMatch(r -> r.deliveredAt != null);
            status = read ? "read" : delivered ? "delivered" : "sent";
            o.add("receipts", GSON.toJsonTree(m.receipts.stream().map(Store::receipt).toList()));
        } else {
            status = m.seenByStaff ? "read" : "delivered";
        }
        o.addProperty("delivery_status", status);
        o.addProperty("is_read", status.equals("read"));
        return o;
    }

    private static Map<String, Object> receipt(Receipt r) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", r.id);
        o.put("message_id", r.messageId);
        o.put("user_id", r.userId);
        o.put("delivered_at", r.deliveredAt);
        o.put("read_at", r.readAt);
        return o;
    }
}
