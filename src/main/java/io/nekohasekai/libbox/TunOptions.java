/*
 * Tun settings given to openTun: auto-route, strict-route and MTU.
 */
package io.nekohasekai.libbox;

public interface TunOptions {
    public boolean getAutoRoute();
    public boolean getStrictRoute();
    public int getMTU();
}
