/*
 * Holds one stored highlight or note and converts the type strings used in storage to
 * AnnotationType. Several accessor pairs read and write the same field. For example, setColor,
 * setColorCode and setCreatedAt all store into colorCode, so getColor and getCreatedAt return
 * whichever of them ran last. The field comments below record each of these overlaps, so a change
 * to one accessor can be checked against the others that share its field.
 */
package air.net.hkedcity.apps.edbookshelf.model;

public class Annotation {

    // One field a column of the highlight table; the readers' getters name the same columns
    // in their own words (getBookId is the highlight id, getStartOffset the file_seq, ...).
    private int highlightId;
    private int bookId;
    /**
     * Written by setFileSeq, setChapterIndex and setStartOffset, and read by getChapterIndex and
     * getStartOffset, so all five refer to the same value.
     */
    private int fileSeq;
    /**
     * Written by setStartPos and setEndOffset, and read by getStartIndex and getEndOffset.
     */
    private int startPos;
    /**
     * Written by setEndPos and setPage, and read by getEndIndex and getPage.
     */
    private int endPos;
    /**
     * Shared by the version accessors, so setVersion and setSyncStatus overwrite each other.
     */
    private int syncStatus;
    private AnnotationType type;
    private String selectedText;
    private String noteText;
    /**
     * Also backs getCreatedAt, so storing a creation time through setCreatedAt replaces the
     * colour, and the reverse.
     */
    private String colorCode;
    private String timestamp;

    public Annotation() {
    }

    /**
     * Only the exact strings "highlight" and "note" map to their own constants. Any other string
     * becomes REMOVE, including the night labels defined below, so typeOf("notenight") returns
     * REMOVE. A null argument throws NullPointerException from equals.
     */
    public static AnnotationType typeOf(String type) {
        if (type.equals("highlight"))
            return AnnotationType.HIGHLIGHT;
        else
            return type.equals("note") ? AnnotationType.NOTE : AnnotationType.REMOVE;
    }

    public int getBookId() {
        return highlightId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getStartOffset() {
        return fileSeq;
    }

    public void setText(String text) {
        this.selectedText = text;
    }

    public void setChapterIndex(int chapterIndex) {
        this.fileSeq = chapterIndex;
    }

    public int getEndOffset() {
        return startPos;
    }

    public void setNote(String note) {
        this.noteText = note;
    }

    public void setStartOffset(int startOffset) {
        this.fileSeq = startOffset;
    }

    public int getPage() {
        return endPos;
    }

    public void setCreatedAt(String createdAt) {
        this.colorCode = createdAt;
    }

    public void setEndOffset(int endOffset) {
        this.startPos = endOffset;
    }

    public String getText() {
        return selectedText;
    }

    public void setColor(String color) {
        this.colorCode = color;
    }

    public void setPage(int page) {
        this.endPos = page;
    }

    public String getNote() {
        return noteText;
    }

    public void setVersion(int version) {
        this.syncStatus = version;
    }

    public String getCreatedAt() {
        return colorCode;
    }

    public AnnotationType getType() {
        return type;
    }

    public int getVersion() {
        return syncStatus;
    }

    public void setType(AnnotationType type) {
        this.type = type;
    }

    public void setHighlightId(int highlightId) {
        this.highlightId = highlightId;
    }

    public int getId() {
        return highlightId;
    }

    public void setFileSeq(int fileSeq) {
        this.fileSeq = fileSeq;
    }

    public int getChapterIndex() {
        return fileSeq;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    public int getStartIndex() {
        return startPos;
    }

    public void setEndPos(int endPos) {
        this.endPos = endPos;
    }

    public int getEndIndex() {
        return endPos;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public String getColor() {
        return colorCode;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    /**
     * Each constant keeps the lowercase label it was built with, and getValue returns that label.
     * typeOf maps back only the highlight and note labels.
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
