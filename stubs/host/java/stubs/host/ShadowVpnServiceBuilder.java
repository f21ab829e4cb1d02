// Stand-in for the system side of android.net.VpnService.Builder under Robolectric: the real
// Builder parses addresses with libcore's InetAddress.parseNumericAddress, checks packages through
// the system package service and gets its TUN interface from the system VPN service; Robolectric
// 4.18.1 has none of these (addAddress(String, int) throws NoSuchMethodError, establish() returns
// null). This shadow parses numeric addresses itself, checks packages through the app's
// PackageManager, and has establish() return a ParcelFileDescriptor over a real descriptor: a
// named pipe (FIFO) in a temporary folder, opened read-write. No interface or routing is set up;
// there is no kernel TUN device here.
//
// What a test or the host writes into tunPath() is what the engine reads from its TUN descriptor
// as packets the device sends. As on a device, establish() gives null until the app is the
// prepared VPN app: Robolectric's VpnService.prepare() returns a consent Intent until
// ShadowVpnService.setPrepareResult(null) (the user's consent) is called.
// Registered by tests with @Config(shadows = ShadowVpnServiceBuilder.class) or
// "shadows=stubs.host.ShadowVpnServiceBuilder" in robolectric.properties, and by the start; never
// by the app.
package stubs.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** What one establish() handed out: the Builder's session name and the descriptor's path. */
    public static final class Tunnel {
        public final String session;
        /** The FIFO behind the descriptor (a regular file if mkfifo is unavailable). */
        public final File path;

        Tunnel(String session, File path) {
            this.session = session;
            this.path = path;
        }
    }

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6 = Pattern.compile("^[0-9a-fA-F:.]*:[0-9a-fA-F:.]*$");

    private static final List<Tunnel> tunnels = new ArrayList<>();

    @RealObject private VpnService.Builder realBuilder;

    /** Every tunnel established since the last reset, oldest first. */
    public static synchronized List<Tunnel> tunnels() {
        return new ArrayList<>(tunnels);
    }

    /** The most recent tunnel, or null if establish() has not handed one out. */
    public static synchronized Tunnel lastTunnel() {
        return tunnels.isEmpty() ? null : tunnels.get(tunnels.size() - 1);
    }

    /** Path of the most recent tunnel's descriptor, for writing packets into it; null if none. */
    public static synchronized File tunPath() {
        Tunnel t = lastTunnel();
        return t == null ? null : t.path;
    }

    @Resetter
    public static synchronized void reset() {
        for (Tunnel t : tunnels) {
            //noinspection ResultOfMethodCallIgnored
            t.path.delete();
            File dir = t.path.getParentFile();
            if (dir != null) dir.delete();
        }
        tunnels.clear();
    }

    /** Android's InetAddress.parseNumericAddress: a literal only, never a name lookup. */
    static InetAddress parseNumericAddress(String address) {
        if (address == null) throw new IllegalArgumentException("Not a numeric address: null");
        String a = address.trim();
        if (a.startsWith("[") && a.endsWith("]")) a = a.substring(1, a.length() - 1);
        if (!IPV4.matcher(a).matches() && !IPV6.matcher(a).matches()) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(a);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(parseNumericAddress(address));
    }

    /** The real one asks the system package service; this one asks the app's PackageManager. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        service().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        VpnService service = service();
        // As on a device: an app that is not the prepared VPN app gets null.
        if (VpnService.prepare(service) != null) return null;

        String session = ReflectionHelpers.getField(ReflectionHelpers.getField(realBuilder, "mConfig"), "session");

        try {
            File dir = Files.createTempDirectory("vpn-tun").toFile();
            File path = new File(dir, "tun0");
            dir.deleteOnExit();  // registered first, deleted last
            path.deleteOnExit();
            boolean fifo = makeFifo(path);
            if (!fifo && !path.createNewFile()) throw new IOException("cannot create " + path);
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(path, ParcelFileDescriptor.MODE_READ_WRITE);
            synchronized (ShadowVpnServiceBuilder.class) {
                tunnels.add(new Tunnel(session, path));
            }
            return pfd;
        } catch (IOException | InterruptedException e) {
            // The real establish() reports a failure of the system service as IllegalStateException.
            throw new IllegalStateException("stand-in TUN descriptor: " + e.getMessage(), e);
        }
    }

    private VpnService service() {
        // The Builder is an inner class of VpnService; its outer instance is the service.
        return ReflectionHelpers.getField(realBuilder, "this$0");
    }

    private static boolean makeFifo(File path) throws IOException, InterruptedException {
        try {
            Process p = new ProcessBuilder("mkfifo", "-m", "600", path.getAbsolutePath())
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            return p.waitFor(10, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (IOException e) {
            return false; // no mkfifo on this machine: a regular file stands in (reads see EOF)
        }
    }
}
