package air.net.hkedcity.apps.edbookshelf.search;

/**
 * One search match: the snippet text, the page within its chapter (position) and the chapter index
 * (count).
 */
public class SearchResult {
    private String text = "";
    private int position = 0;
    private int count = 0;

    public SearchResult() {
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * Despite its name, count holds the chapter index.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }
}
