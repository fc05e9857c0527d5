package air.net.hkedcity.apps.edbookshelf.reader;

/**
 * Single-method callback that hands back a result as an untyped Object.
 */
public interface ValueCallback2 {
    public void onResult(Object value);
}
