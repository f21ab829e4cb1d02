/*
 * Handle returned by Libbox.newService, exposing start and close.
 */
package io.nekohasekai.libbox;

public interface BoxService {
    public void start() throws Exception;
    public void close() throws Exception;
}
