/*
 * Single-method callback delivering one untyped result, which receivers must cast themselves.
 */
package air.net.hkedcity.apps.edbookshelf.reader;

public interface ResultCallback {
    public void onResult(Object value);
}
