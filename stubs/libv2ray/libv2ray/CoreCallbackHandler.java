// Stand-in for the Xray core's gomobile binding (libv2ray), which no registry serves: the callbacks
// CoreController makes to its host.
package libv2ray;

public interface CoreCallbackHandler {
    long startup();
    long shutdown();
    long onEmitStatus(long status, String message);
}
