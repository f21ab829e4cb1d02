package soldaren;

/**
 * Service handle returned by Soldaren.newService; both start and close may throw.
 */
public interface BoxService {
    public void start() throws Exception;
    public void close() throws Exception;
}
