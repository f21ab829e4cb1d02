/*
 * Loading this class loads the native box library and runs init once, before newService can be
 * called.
 */
package io.nekohasekai.libbox;

public abstract class Libbox {
    static {
       System.loadLibrary("box");
       init();
    }
    
    private native static void init();

    public static native BoxService newService(String configContent, PlatformInterface platform) throws Exception;

}
