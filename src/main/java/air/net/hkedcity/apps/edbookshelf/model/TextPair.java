package air.net.hkedcity.apps.edbookshelf.model;

/**
 * A simple mutable pair of strings; both fields start out null.
 */
public class TextPair {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
