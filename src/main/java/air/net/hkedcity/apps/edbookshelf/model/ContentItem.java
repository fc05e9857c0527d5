/*
 * Serializable holder pairing a label and text with a numeric id and position. The no-argument
 * constructor leaves the strings null and both ints at 0.
 */
package air.net.hkedcity.apps.edbookshelf.model;

import java.io.Serializable;

public class ContentItem implements Serializable {

    private String label;
    private int id;
    private int position;
    private String text;

    public String getLabel() {
        return label;
    }

    public ContentItem() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }
}
