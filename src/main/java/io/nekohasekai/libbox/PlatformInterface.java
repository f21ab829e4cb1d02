/*
 * Host callbacks passed to newService: opening the tun device, acting on socket file descriptors,
 * and receiving log messages.
 */
package io.nekohasekai.libbox;

public interface PlatformInterface {
    public int openTun(TunOptions options) throws Exception;
    public boolean usePlatformAutoDetectInterfaceControl();  
    public void autoDetectInterfaceControl(int fd) throws Exception; 
    public boolean protect(int fd);  
    public void writeLog(String message);
}
