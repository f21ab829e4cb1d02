// Stand-in for the Xray core's gomobile binding (libv2ray), which no registry serves; it holds only
// what V2rayController and EngineVersionProvider call, and runs no core.
package libv2ray;

public abstract class Libv2ray {
    private Libv2ray() {}

    public static void initCoreEnv(String envPath, String key) {
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    public static String checkVersionX() {
        return "Xray (stand-in)";
    }
}
