package air.net.hkedcity.apps.edbookshelf.model;

public class Annotation {

    private int bookId;
    private int chapterIndex;
    private int startOffset;
    private int endOffset;
    private int page;
    private int version;
    private AnnotationType type;
    private String text;
    private String note;
    private String color;
    private String createdAt;

    public Annotation() {
    }

    /**
     * Maps only "highlight" and "note"; any other string, including the night variants, becomes
     * REMOVE. A null argument throws.
     */
    public static AnnotationType typeOf(String type) {
        if (type.equals("highlight"))
            return AnnotationType.HIGHLIGHT;
        else
            return type.equals("note") ? AnnotationType.NOTE : AnnotationType.REMOVE;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getPage() {
        return page;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public String getText() {
        return text;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getNote() {
        return note;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public AnnotationType getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public void setType(AnnotationType type) {
        this.type = type;
    }

    /**
     * getValue returns the lowercase label that typeOf matches against.
     */
    public enum AnnotationType {
        REMOVE("remove"),
        HIGHLIGHT("highlight"),
        REMOVENIGHT("removenight"),
        HIGHLIGHTNIGHT("highlightnight"),
        NOTENIGHT("notenight"),
        NOTE("note");

        private String label;

        AnnotationType(String label) {
            this.label = label;
        }

        public String getValue() {
            return label;
        }
    }
}
