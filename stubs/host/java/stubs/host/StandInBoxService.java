// Stand-in for the service object that the sing-box core (libbox) returns from Libbox.newService;
// the real core is not rebuilt here. stubs/native/box.c creates it from newService. It reads from
// the configuration only the TUN inbound (type "tun": auto_route, strict_route, mtu), and start()
// asks the platform for the TUN descriptor through PlatformInterface.openTun, as the core does,
// then keeps its own duplicate of that descriptor until close(). No packets are read or forwarded
// and no outbound connection is made.
package stubs.host;

import io.nekohasekai.libbox.BoxService;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.TunOptions;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInBoxService implements BoxService {
    /** sing-box's TUN MTU when the inbound names none. */
    static final int DEFAULT_TUN_MTU = 9000;

    /** The options handed to openTun, from the configuration's first "tun" inbound. */
    static final class Options implements TunOptions {
        final boolean autoRoute;
        final boolean strictRoute;
        final int mtu;

        Options(boolean autoRoute, boolean strictRoute, int mtu) {
            this.autoRoute = autoRoute;
            this.strictRoute = strictRoute;
            this.mtu = mtu;
        }

        @Override public boolean getAutoRoute() { return autoRoute; }
        @Override public boolean getStrictRoute() { return strictRoute; }
        @Override public int getMTU() { return mtu; }
    }

    private final PlatformInterface platform;
    private final Options tun; // null when the configuration has no TUN inbound
    private int tunFd = -1;    // this service's duplicate of the platform's descriptor
    private boolean started;
    private boolean closed;

    /** Called by box.c's newService; a configuration that is not JSON throws, as the core does. */
    StandInBoxService(String configContent, PlatformInterface platform) throws Exception {
        if (platform == null) throw new NullPointerException("platform interface is null");
        JSONObject root = new JSONObject(configContent);
        Options options = null;
        JSONArray inbounds = root.optJSONArray("inbounds");
        if (inbounds != null) {
            for (int i = 0; i < inbounds.length(); i++) {
                JSONObject in = inbounds.optJSONObject(i);
                if (in != null && "tun".equals(in.optString("type"))) {
                    options = new Options(in.optBoolean("auto_route", false),
                            in.optBoolean("strict_route", false),
                            in.optInt("mtu", DEFAULT_TUN_MTU));
                    break;
                }
            }
        }
        this.platform = platform;
        this.tun = options;
    }

    @Override
    public synchronized void start() throws Exception {
        if (closed) throw new IllegalStateException("service closed");
        if (started) throw new IllegalStateException("service already started");
        if (tun != null) {
            int fd = platform.openTun(tun);
            tunFd = adoptTun(fd); // throws if fd is not an open descriptor
            platform.writeLog("tun: opened fd " + fd + " (mtu " + tun.mtu + ", auto_route " + tun.autoRoute
                    + ", strict_route " + tun.strictRoute + ")");
        }
        started = true;
        platform.writeLog("sing-box stand-in started");
    }

    @Override
    public synchronized void close() throws Exception {
        if (closed) return;
        closed = true;
        if (tunFd >= 0) {
            releaseTun(tunFd);
            tunFd = -1;
        }
        if (started) platform.writeLog("sing-box stand-in closed");
    }

    /** dup()s fd after checking it is open; throws java.io.IOException otherwise (box.c). */
    private static native int adoptTun(int fd) throws java.io.IOException;

    /** close()s a descriptor returned by adoptTun (box.c). */
    private static native void releaseTun(int fd);
}
