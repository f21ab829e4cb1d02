// Stand-in for the Xray core's gomobile binding (libv2ray), which no registry serves: the loop only
// flips isRunning and reports through the handler; no traffic passes.
package libv2ray;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String configContent, int tunFd) throws Exception {
        if (running) return;
        running = true;
        handler.startup();
        handler.onEmitStatus(0, "started");
    }

    public void stopLoop() throws Exception {
        if (!running) return;
        running = false;
        handler.shutdown();
    }

    public boolean isRunning() {
        return running;
    }
}
