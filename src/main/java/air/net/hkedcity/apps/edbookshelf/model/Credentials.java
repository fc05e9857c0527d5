package air.net.hkedcity.apps.edbookshelf.model;

import java.io.Serializable;

/**
 * Serializable spine item: the idref of a chapter and the path of its content file.
 */
public class Credentials implements Serializable {

    private String idref;
    private String path;

    public String getIdref() {
        return idref;
    }

    public void setIdref(String idref) {
        this.idref = idref;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
