/*
 * Per-user catalogue record for one book. SyncLibraryTask builds one from each entry of the
 * server's book list and passes it to BookshelfDao.saveUserBook, and the getters serve reads of
 * those records. Its values come from the sync rather than from this class: the sync sets summary
 * and language to empty strings, and it derives coverUrl and expired from other response fields.
 */
package air.net.hkedcity.apps.edbookshelf.model;

public class LibraryBook {

    private int userId;
    private int bookId;
    private String title;
    private String author;
    /**
     * Set to the empty string by the sync, which takes no summary from the response.
     */
    private String summary;
    private String language;
    private int type;
    private int size;
    /**
     * Full address formed by the sync as the response's CoverPath followed by the entry's Cover
     * value.
     */
    private String coverUrl;
    /**
     * Stays false unless the entry carries TTS equal to 1; the sync leaves it untouched when the
     * key is absent.
     */
    private boolean tts;
    /**
     * Version numbers copied as given from MetadataVer, ContentVer and CoverVer.
     */
    private int metadataVer;
    private int contentVer;
    private int coverVer;
    private String expiry;
    /**
     * True only when the sync could parse both the entry's Expiry and the response's Time and
     * found Expiry earlier; any parse failure leaves it false.
     */
    private boolean expired;
    private int recent;
    private int recentAdd;

    public LibraryBook() {
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTts(boolean tts) {
        this.tts = tts;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public String getTitle() {
        return title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getAuthor() {
        return author;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getSummary() {
        return summary;
    }

    public void setMetadataVer(int metadataVer) {
        this.metadataVer = metadataVer;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getLanguage() {
        return language;
    }

    public void setContentVer(int contentVer) {
        this.contentVer = contentVer;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public int getType() {
        return type;
    }

    public void setCoverVer(int coverVer) {
        this.coverVer = coverVer;
    }

    public int getSize() {
        return size;
    }

    public void setRecent(int recent) {
        this.recent = recent;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setRecentAdd(int recentAdd) {
        this.recentAdd = recentAdd;
    }

    public boolean isTts() {
        return tts;
    }

    public int getMetadataVer() {
        return metadataVer;
    }

    public int getContentVer() {
        return contentVer;
    }

    public int getCoverVer() {
        return coverVer;
    }

    public String getExpiry() {
        return expiry;
    }

    public boolean isExpired() {
        return expired;
    }

    public int getRecent() {
        return recent;
    }

    public int getRecentAdd() {
        return recentAdd;
    }
}
