// Stand-in for the app's backend, used by tests and the start command (never by the app): the HTTP
// side, one route per endpoint of ApiService (src/main/java/com/calrivio/vpn/ApiService.kt), the
// Pusher channel authorisation SupportViewModel posts to, and the IP lookup NetworkInfoFetch reads.
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stubs.backend.Store.*;

final class Api implements HttpHandler {
    /** An answer other than 200: the app reads success and message from the JSON body. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code; final String reason; final transient JsonObject user;
        Fail(int code, String message) { this(code, message, null, null); }
        Fail(int code, String message, String reason) { this(code, message, reason, null); }
        Fail(int code, String message, String reason, JsonObject user) {
            super(message); this.code = code; this.reason = reason; this.user = user;
        }
    }

    /** A body served as it is, not as JSON: server configs, the update package. */
    record Raw(String contentType, byte[] bytes) {
        static Raw text(String text) { return new Raw("text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8)); }
    }

    static final class Req {
        final HttpExchange x; final Matcher path; final Map<String, String> query; final String body;
        Req(HttpExchange x, Matcher path, String body) {
            this.x = x; this.path = path; this.body = body;
            this.query = decode(x.getRequestURI().getRawQuery());
        }
        String header(String name) { return x.getRequestHeaders().getFirst(name); }
        int id() { return Integer.parseInt(path.group(1)); }
        JsonObject json() {
            try {
                JsonObject o = Store.GSON.fromJson(body, JsonObject.class);
                return o == null ? new JsonObject() : o;
            } catch (JsonParseException | ClassCastException e) { throw new Fail(422, "Malformed JSON body."); }
        }
    }

    private interface Route { Object handle(Req r); }
    private record Entry(String method, Pattern path, Route route) {}

    static final String DEVICE_LIMIT = "Device limit reached: حداکثر تعداد دستگاه‌های مجاز این حساب پر شده است";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final List<Entry> routes = new ArrayList<>();
    private final BackendStub stub;
    private final Store s;

    Api(BackendStub stub, Store store) {
        this.stub = stub; this.s = store;
        on("POST", "api/login", this::login);
        on("POST", "api/device/vpn-status", r -> deviceReport(r, "vpn_status"));
        on("POST", "api/device/heartbeat", r -> deviceReport(r, "heartbeat"));
        on("POST", "api/device/location", r -> deviceReport(r, "location"));
        on("POST", "api/device/connect", this::connect);
        on("PUT", "api/traffic", this::traffic);
        on("GET", "api/user/servers", this::servers);
        on("GET", "api/user/servers/(\\d+)/config", r -> config(r, r.id(), r.query.get("protocol")));
        on("GET", "api/notifications", this::notifications);
        on("GET", "api/me", r -> ok(null).put("user", s.profile(session(r).user)));
        on("GET", "api/invite-reward", r -> { session(r); return ok(null).put("data", s.inviteReward); });
        on("GET", "api/users/search", this::searchUser);
        on("POST", "api/referral/submit", this::referral);
        on("GET", "api/tariffs", r -> ok(null).put("data", s.tariffs));
        on("POST", "api/gift/dismiss", this::dismissGift);
        on("POST", "api/gift-transfer/request", this::transferGift);
        on("POST", "api/vpn/verify-access-password", this::verifyAccessPassword);
        on("PUT", "api/user/password", this::changePassword);
        on("POST", "api/library-versions/report", r -> record(r, session(r).user, "library_versions"));
        on("GET", "api/user/admin-messages", this::adminMessages);
        on("POST", "api/user/admin-messages/(\\d+)/read", this::adminMessageRead);
        on("GET", "api/tickets/list", this::tickets);
        on("POST", "api/tickets/create", this::createTicket);
        on("POST", "api/tickets/(\\d+)/reply", this::replyTicket);
        on("POST", "api/guest/register", this::registerGuest);
        on("POST", "api/chat/(guest|user)/(?:device/)?register", this::registerChatDevice);
        on("POST", "api/chat/(guest|user)/broadcasting/auth", this::broadcastingAuth);
        on("POST", "api/chat/(guest|user)/messages/(\\d+)/(delivered|read)", this::receipt);
        on("GET", "api/app/version", r -> new Json().put("version_code", s.latestVersionCode));
        on("GET", "api/app/download", this::download);
        on("GET", "ip/json(?:/([^/]+))?", this::ipLookup);
    }

    private void on(String method, String path, Route route) {
        routes.add(new Entry(method, Pattern.compile("/" + path), route));
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        try (x) {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = x.getRequestURI().getPath();
            Object out;
            int code = 200;
            try {
                Entry hit = null; Matcher m = null;
                for (Entry e : routes) {
                    Matcher em = e.path.matcher(path);
                    if (em.matches()) { m = em; if (e.method.equals(x.getRequestMethod())) { hit = e; break; } }
                }
                if (hit == null) throw new Fail(m == null ? 404 : 405, m == null ? "Not found." : "Method not allowed.");
                Req r = new Req(x, m, body);
                synchronized (s) { out = hit.route.handle(r); }
            } catch (Fail f) {
                code = f.code;
                out = new Json().put("success", false).put("message", f.getMessage()).put("error", f.reason).put("user", f.user);
            } catch (RuntimeException e) {
                // A body of the wrong shape (a string where a number belongs, say) ends here.
                code = 500;
                out = new Json().put("success", false).put("message", e.toString());
            }
            byte[] bytes;
            if (out instanceof Raw raw) {
                x.getResponseHeaders().set("Content-Type", raw.contentType());
                bytes = raw.bytes();
            } else {
                x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                bytes = Store.GSON.toJson(out instanceof Json j ? j.o : out).getBytes(StandardCharsets.UTF_8);
            }
            x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = x.getResponseBody()) { os.write(bytes); }
        }
    }

    // ---- account ----

    private Object login(Req r) {
        JsonObject b = r.json();
        User u = s.users.get(str(b, "username"));
        if (u == null || !u.password.equals(str(b, "password")))
            throw new Fail(401, "نام کاربری یا رمز عبور اشتباه است", "invalid_credentials");
        if (!u.active) throw new Fail(403, "حساب کاربری شما غیرفعال است", "inactive");
        String deviceId = str(b, "device_id");
        try {
            admitDevice(u, deviceId);
        } catch (Fail f) {
            // The login screen shows the account in its device-limit dialog.
            throw new Fail(f.code, f.getMessage(), f.reason, s.profile(u));
        }
        String token = hex(32);
        s.sessions.put(token, new Session(u, deviceId));
        b.remove("password");
        stub.record("login", u.username, b);
        return ok("ورود موفقیت‌آمیز بود").put("token", token).put("user", s.profile(u));
    }

    /** A device already known to the account is always let in; a new one only below max_devices. */
    private void admitDevice(User u, String deviceId) {
        if (u.devices.contains(deviceId)) return;
        if (u.deviceLimited() && u.devices.size() >= u.maxDevices) throw new Fail(403, DEVICE_LIMIT, "max_devices");
        u.devices.add(deviceId);
    }

    /** Refuses a config or a connect to an inactive, expired or used-up account. */
    private static void checkService(User u) {
        if (!u.active) throw new Fail(403, "حساب کاربری شما غیرفعال است", "inactive");
        if (u.expired()) throw new Fail(403, "اشتراک شما به پایان رسیده است", "expired");
        if (u.volumeGb > 0 && u.usedMb >= u.volumeGb * 1024 + (u.giftMb - u.giftUsedMb))
            throw new Fail(403, "حجم اشتراک شما به پایان رسیده است", "volume_exhausted");
    }

    private Object changePassword(Req r) {
        Session se = session(r);
        String password = str(r.json(), "password");
        if (password.length() < 6) throw new Fail(422, "رمز عبور باید حداقل ۶ کاراکتر باشد");
        se.user.password = password;
        // Other sessions of the account end; this one stays.
        s.sessions.values().removeIf(o -> o.user == se.user && o != se);
        stub.record("password_change", se.user.username, new JsonObject());
        return ok("رمز عبور با موفقیت تغییر کرد").put("user", s.profile(se.user));
    }

    private Object verifyAccessPassword(Req r) {
        boolean valid = s.accessPassword.equals(str(r.json(), "password"));
        return new Json().put("success", valid).put("valid", valid).put("message", valid ? null : "رمز عبور اشتباه است");
    }

    // ---- device reports ----

    private Object deviceReport(Req r, String kind) {
        Session se = session(r);
        JsonObject b = r.json();
        String deviceId = str(b, "device_id");
        if (!se.user.devices.contains(deviceId)) throw new Fail(403, "این دستگاه به حساب شما متصل نیست", "unknown_device");
        if (kind.equals("vpn_status")) s.vpnStatus.put(deviceId, str(b, "status"));
        return record(r, se.user, kind, b);
    }

    private Object connect(Req r) {
        Session se = session(r);
        JsonObject b = r.json();
        checkService(se.user);
        admitDevice(se.user, str(b, "device_id"));
        return record(r, se.user, "connect", b);
    }

    private Object record(Req r, User u, String kind) { return record(r, u, kind, r.json()); }

    private Object record(Req r, User u, String kind, JsonObject body) {
        stub.record(kind, u.username, body);
        return ok("ثبت شد");
    }

    /** used_bytes is the session traffic since the last report; whole megabytes go to used_volume_mb. */
    private Object traffic(Req r) {
        Session se = session(r);
        JsonObject b = r.json();
        JsonElement used = b.get("used_bytes");
        if (used == null || !used.isJsonPrimitive() || !used.getAsJsonPrimitive().isNumber() || used.getAsLong() < 0)
            throw new Fail(422, "The used_bytes field must be a number.");
        User u = se.user;
        u.trafficBytes += used.getAsLong();
        u.usedMb += u.trafficBytes / (1024 * 1024);
        u.trafficBytes %= 1024 * 1024;
        stub.record("traffic", u.username, b);
        return ok("ترافیک ثبت شد").put("user", s.profile(se.user));
    }

    // ---- servers ----

    private Object servers(Req r) {
        User u = session(r).user;
        List<JsonObject> list = s.servers.values().stream().map(s::server).toList();
        return ok(null).put("server_access", u.allowedProtocols).put("servers", list);
    }

    private Object config(Req r, int serverId, String protocol) {
        User u = session(r).user;
        Server v = s.servers.get(serverId);
        if (v == null || !v.active) throw new Fail(404, "سرور یافت نشد");
        checkService(u);
        boolean vless = protocol == null ? v.ovpn == null : protocol.toLowerCase(Locale.ROOT).contains("vless");
        if (!vless && protocol != null && !protocol.toLowerCase(Locale.ROOT).matches("ovpn|openvpn"))
            throw new Fail(422, "پروتکل نامعتبر است");
        String allowed = u.allowedProtocols == null ? "both" : u.allowedProtocols;
        if ((vless && allowed.equals("openvpn")) || (!vless && allowed.equals("vless")))
            throw new Fail(403, "این پروتکل برای حساب شما مجاز نیست", "protocol_not_allowed");
        String config = vless ? v.vless : v.ovpn;
        if (config == null) throw new Fail(404, "کانفیگ یافت نشد");
        s.lastServer.put(u.id, v);
        stub.record("config", u.username, new Json().put("server_id", v.id).put("protocol", vless ? "vless" : "ovpn").o);
        return Raw.text(config);
    }

    /** The update package of latest_version_code: a placeholder, not an installable APK. */
    private Object download(Req r) {
        session(r);
        return new Raw("application/vnd.android.package-archive",
            ("Calrivio VPN update " + s.latestVersionCode + " (stand-in package)\n").getBytes(StandardCharsets.UTF_8));
    }

    // ---- notifications, referrals, gifts ----

    private Object notifications(Req r) {
        User u = session(r).user;
        Note n = u.note != null && u.note.at.isAfter(s.announcement.at) ? u.note : s.announcement;
        return new Json().put("message", n.message).put("link", n.link);
    }

    private Object searchUser(Req r) {
        session(r);
        String name = r.query.getOrDefault("username", "").trim();
        User t = s.users.get(name);
        if (t == null) throw new Fail(404, "کاربری با این نام یافت نشد");
        return ok(null).put("user", new Json().put("id", t.id).put("username", t.username).put("is_active", t.active).o);
    }

    /** The inviter gets the seed's invite reward: days on the subscription and gift volume. */
    private Object referral(Req r) {
        User u = session(r).user;
        JsonObject b = r.json();
        if (!b.has("user_id") || b.get("user_id").getAsInt() != u.id) throw new Fail(403, "شناسه کاربر نامعتبر است");
        String code = str(b, "invite_code");
        User inviter = s.users.values().stream().filter(o -> code.equalsIgnoreCase(o.inviteCode)).findFirst().orElse(null);
        if (inviter == null) throw new Fail(404, "کد دعوت نامعتبر است");
        if (inviter == u) throw new Fail(422, "نمی‌توانید کد دعوت خودتان را وارد کنید");
        if (u.referredBy != null) throw new Fail(422, "کد دعوت قبلاً ثبت شده است");
        u.referredBy = inviter.username;
        int days = s.inviteReward.get("reward_days").getAsInt();
        int mb = s.inviteReward.get("reward_volume_mb").getAsInt();
        inviter.expiresAt = inviter.expiresAt.plus(days, ChronoUnit.DAYS);
        inviter.giftMb += mb;
        inviter.note = new Note("کاربر " + u.username + " با کد دعوت شما عضو شد؛ " + days + " روز و " + mb
            + " مگابایت هدیه گرفتید", "referral_reward");
        stub.record("referral", u.username, b);
        return ok("کد دعوت با موفقیت ثبت شد");
    }

    private Object dismissGift(Req r) {
        User u = session(r).user;
        JsonObject b = r.json();
        String id = str(b, "gift_id"), type = str(b, "gift_type").toLowerCase(Locale.ROOT);
        if (u.adminGift != null && !type.contains("receiv") && !type.contains("transfer")
                && id.equals(String.valueOf(u.adminGift.id))) {
            u.adminGift.dismissed = true;
        } else if (u.receivedGift != null && !type.contains("admin") && id.equals(u.receivedGift.id)) {
            u.receivedGift.dismissed = true;
        } else {
            throw new Fail(404, "هدیه یافت نشد");
        }
        stub.record("gift_dismiss", u.username, b);
        return ok("بسته شد");
    }

    /** Moves whole gigabytes of the sender's unused gift volume to the recipient. */
    private Object transferGift(Req r) {
        User u = session(r).user;
        JsonObject b = r.json();
        if (!b.has("from_user_id") || b.get("from_user_id").getAsInt() != u.id) throw new Fail(403, "شناسه کاربر نامعتبر است");
        User to = s.users.get(str(b, "to_username"));
        if (to == null) throw new Fail(404, "کاربری با این نام یافت نشد");
        if (to == u) throw new Fail(422, "نمی‌توانید به خودتان هدیه بدهید");
        int gb = b.has("amount_gb") ? b.get("amount_gb").getAsInt() : 0;
        if (gb <= 0) throw new Fail(422, "مقدار هدیه نامعتبر است");
        if (gb * 1024L > u.giftMb - u.giftUsedMb) throw new Fail(422, "حجم هدیه شما کافی نیست");
        u.giftMb -= gb * 1024L;
        to.giftMb += gb * 1024L;
        ReceivedGift g = new ReceivedGift();
        g.id = UUID.randomUUID().toString(); g.fromUsername = u.username; g.amountGb = gb;
        to.receivedGift = g;
        stub.record("gift_transfer", u.username, b);
        return ok(gb + " گیگابایت به " + to.username + " هدیه داده شد").put("gift_remaining_mb", u.giftMb - u.giftUsedMb);
    }

    private Object adminMessages(Req r) {
        User u = session(r).user;
        return ok(null).put("messages", u.adminMessages.stream().filter(m -> !m.read).toList());
    }

    private Object adminMessageRead(Req r) {
        User u = session(r).user;
        AdminMessage m = u.adminMessages.stream().filter(o -> o.id == r.id()).findFirst()
            .orElseThrow(() -> new Fail(404, "پیام یافت نشد"));
        m.read = true;
        stub.record("admin_message_read", u.username, new Json().put("id", m.id).o);
        return ok("خوانده شد");
    }

    // ---- tickets ----

    /** A user sees the tickets of the account; a guest those opened from the device without an account. */
    private boolean owns(Session se, String deviceId, Ticket t) {
        return se != null ? Objects.equals(t.userId, se.user.id) : t.userId == null && t.deviceId.equals(deviceId);
    }

    private Object tickets(Req r) {
        Session se = optSession(r);
        String deviceId = r.query.get("device_id");
        if (deviceId == null || deviceId.isBlank()) throw new Fail(422, "The device_id field is required.");
        List<JsonObject> list = s.tickets.values().stream().filter(t -> owns(se, deviceId, t))
            .sorted(Comparator.comparing((Ticket t) -> t.updatedAt).thenComparing(t -> t.id).reversed())
            .map(s::ticket).toList();
        return ok(null).put("data", list);
    }

    private Object createTicket(Req r) {
        Session se = optSession(r);
        JsonObject b = r.json();
        Ticket t = new Ticket();
        t.id = s.nextId();
        t.userId = se == null ? null : se.user.id;
        t.deviceId = str(b, "device_id");
        t.guestId = b.has("guest_id") && !b.get("guest_id").isJsonNull() ? b.get("guest_id").getAsString() : null;
        t.subject = str(b, "subject");
        t.createdAt = Store.now();
        s.tickets.put(t.id, t);
        addMessage(t, se == null ? "guest" : "user", str(b, "message"));
        return ok("تیکت ایجاد شد").put("ticket_id", t.id);
    }

    private Object replyTicket(Req r) {
        Session se = optSession(r);
        Ticket t = s.tickets.get(r.id());
        if (t == null) throw new Fail(404, "تیکت یافت نشد");
        // A guest's reply carries neither token nor device id, so only the account of a user's ticket is checked.
        if (t.userId != null && (se == null || se.user.id != t.userId)) throw new Fail(403, "عدم دسترسی به این تیکت");
        t.status = "open";
        addMessage(t, t.userId == null ? "guest" : "user", str(r.json(), "message"));
        return ok("پیام ارسال شد");
    }

    Message addMessage(Ticket t, String sender, String text) {
        Message m = new Message();
        m.id = s.nextId(); m.ticketId = t.id; m.senderType = sender; m.text = text; m.createdAt = Store.now();
        if (sender.equals("admin")) t.messages.forEach(o -> o.seenByStaff = true);
        t.messages.add(m);
        t.updatedAt = m.createdAt;
        return m;
    }

    // ---- chat devices, channel auth, receipts ----

    private Object registerGuest(Req r) {
        String deviceId = str(r.json(), "device_id");
        int id = s.guests.computeIfAbsent(deviceId, k -> s.nextId());
        return ok("ثبت شد").put("guest_id", id);
    }

    /** A device is known by its uuid within the account (or among guests); re-registering renews its credential. */
    private Object registerChatDevice(Req r) {
        User user = r.path.group(1).equals("user") ? session(r).user : null;
        Integer userId = user == null ? null : user.id;
        JsonObject b = r.json();
        String credential = str(b, "credential"), uuid = str(b, "device_uuid");
        if (!credential.equals(r.header("X-Chat-Credential"))) throw new Fail(401, "اعتبارنامه گفتگو نامعتبر است");
        ChatDevice d = s.chatDevices.values().stream()
            .filter(o -> o.uuid.equals(uuid) && Objects.equals(o.userId, userId)).findFirst().orElse(null);
        if (d == null) {
            d = new ChatDevice();
            d.id = s.nextId(); d.uuid = uuid; d.userId = userId;
            if (user == null) d.guestPublicId = "G-" + d.id;
            s.chatDevices.put(d.id, d);
        }
        d.credential = credential;
        d.androidId = b.has("device_id") && !b.get("device_id").isJsonNull() ? b.get("device_id").getAsString() : d.androidId;
        d.name = b.has("device_name") && !b.get("device_name").isJsonNull() ? b.get("device_name").getAsString() : d.name;
        d.platform = b.has("platform") ? b.get("platform").getAsString() : "android";
        stub.record("chat_device", user == null ? null : user.username, new Json().put("device_id", d.id).put("device_uuid", uuid).o);
        return ok("دستگاه ثبت شد").put("device_id", d.id).put("device_uuid", d.uuid)
            .put("status", "active").put("guest_public_id", d.guestPublicId);
    }

    /** The chat device whose credential the request carries; a user's must belong to the token's account. */
    private ChatDevice chatDevice(Req r, boolean user, boolean credentialRequired) {
        Integer userId = user ? session(r).user.id : null;
        String credential = r.header("X-Chat-Credential");
        if (credential == null || credential.isBlank()) {
            if (credentialRequired) throw new Fail(401, "اعتبارنامه گفتگو ارسال نشده است");
            return null;
        }
        return s.chatDevices.values().stream()
            .filter(d -> d.credential.equals(credential) && Objects.equals(d.userId, userId)).findFirst()
            .orElseThrow(() -> new Fail(403, "اعتبارنامه گفتگو نامعتبر است"));
    }

    private Object broadcastingAuth(Req r) {
        ChatDevice d = chatDevice(r, r.path.group(1).equals("user"), true);
        Map<String, String> form = decode(r.body);
        String socketId = form.get("socket_id"), channel = form.get("channel_name");
        if (socketId == null || channel == null) throw new Fail(422, "socket_id and channel_name are required.");
        if (!channel.equals(Reverb.channelOf(d.id))) throw new Fail(403, "عدم دسترسی به این کانال");
        return new Json().put("auth", Reverb.sign(socketId, channel));
    }

    private Object receipt(Req r) {
        User user = r.path.group(1).equals("user") ? session(r).user : null;
        Integer userId = user == null ? null : user.id;
        int messageId = Integer.parseInt(r.path.group(2));
        boolean read = r.path.group(3).equals("read");
        ChatDevice d = chatDevice(r, user != null, user == null);
        Message m = null; Ticket owner = null;
        for (Ticket t : s.tickets.values())
            for (Message o : t.messages) if (o.id == messageId) { m = o; owner = t; }
        boolean mine = owner != null && (user != null ? Objects.equals(owner.userId, userId)
            : owner.userId == null && owner.deviceId.equals(d.androidId));
        if (m == null || !mine || !m.senderType.equals("admin")) throw new Fail(404, "پیام یافت نشد");
        Receipt rc = m.receipts.stream().filter(o -> Objects.equals(o.userId, userId)).findFirst().orElse(null);
        if (rc == null) {
            rc = new Receipt();
            rc.id = s.nextId(); rc.messageId = m.id; rc.userId = userId;
            m.receipts.add(rc);
        }
        String now = Store.now();
        if (rc.deliveredAt == null) rc.deliveredAt = now;
        if (read && rc.readAt == null) rc.readAt = now;
        stub.record("receipt", user == null ? null : user.username,
            new Json().put("message_id", m.id).put("receipt", read ? "read" : "delivered").put("chat_device_id", d == null ? null : d.id).o);
        return ok(read ? "خوانده شد" : "تحویل شد");
    }

    // ---- IP lookup ----

    /**
     * ip/json answers like ipapi.co for the caller (NetworkInfoFetch): its address, and the country of
     * the server whose config the account last fetched while a device reports online, else the seed's.
     * ip/json/{ip} answers like ip-api.com (VpnViewModel.fetchCountryForIp): a server's address gets
     * its country, any other the seed's.
     */
    private Object ipLookup(Req r) {
        String asked = r.path.group(1);
        // The address is the socket peer as this server sees it, so a caller on the same machine
        // gets a loopback or local address, whereas ipapi.co reports the caller's public address.
        String ip = asked != null ? asked : r.x.getRemoteAddress().getAddress().getHostAddress();
        Server v = asked != null ? s.servers.values().stream().filter(o -> ip.equals(o.ip)).findFirst().orElse(null)
            : connectedServer();
        String code = v != null ? v.country : s.ipLookup.get("country_code").getAsString();
        String name = v != null ? new Locale("", code).getDisplayCountry(Locale.ENGLISH) : s.ipLookup.get("country_name").getAsString();
        // The answer has only status, query, countryCode and country, unlike ip-api.com, whose
        // JSON also carries region, city, zip, coordinates, timezone, ISP and organisation fields.
        if (asked != null) return new Json().put("status", "success").put("query", ip).put("countryCode", code).put("country", name);
        // The answer has only ip, country_code and country_name, unlike ipapi.co, which also
        // returns fields such as city, region, timezone, currency and organisation.
        return new Json().put("ip", ip).put("country_code", code).put("country_name", name);
    }

    private Server connectedServer() {
        for (Session se : s.sessions.values())
            if ("online".equals(s.vpnStatus.get(se.deviceId)) && s.lastServer.containsKey(se.user.id)) return s.lastServer.get(se.user.id);
        return null;
    }

    // ---- helpers ----

    private Session optSession(Req r) {
        String h = r.header("Authorization");
        if (h == null || h.isBlank()) return null;
        Session se = s.sessions.get(h.startsWith("Bearer ") ? h.substring(7).trim() : h.trim());
        if (se == null) throw new Fail(401, "Unauthenticated.");
        return se;
    }

    private Session session(Req r) {
        Session se = optSession(r);
        if (se == null) throw new Fail(401, "Unauthenticated.");
        return se;
    }

    private static String str(JsonObject b, String key) {
        JsonElement e = b.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive() || e.getAsString().isBlank())
            throw new Fail(422, "The " + key + " field is required.");
        return e.getAsString();
    }

    private static Json ok(String message) { return new Json().put("success", true).put("message", message); }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static Map<String, String> decode(String query) {
        Map<String, String> out = new HashMap<>();
        if (query == null || query.isEmpty()) return out;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** A JSON object built in order; null values are left out. */
    static final class Json {
        final JsonObject o = new JsonObject();
        Json put(String k, Object v) {
            if (v != null) o.add(k, Store.GSON.toJsonTree(v));
            return this;
        }
    }
}
