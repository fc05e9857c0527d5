package air.net.hkedcity.apps.edbookshelf.search;

/**
 * One search match: the snippet text, the page within its chapter (position) and the chapter index
 * (chapter).
 */
public class SearchResult {
    private String text = "";
    private int position = 0;
    private int chapter = 0;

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

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getChapter() {
        return this.chapter;
    }
}
