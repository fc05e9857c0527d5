/*
 * Serializable holder for one chapter's title, href and index; the index stays 0 and the strings
 * stay null until they are set.
 */
package air.net.hkedcity.apps.edbookshelf.model;

import java.io.Serializable;

public class Chapter implements Serializable {

    private String title;
    private String href;
    private int index;

    public Chapter() {
    }

    public String getTitle() {
        return title;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public int getIndex() {
        return index;
    }
}
