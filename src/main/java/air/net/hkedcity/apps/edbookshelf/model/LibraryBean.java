/*
 * Row model for one book on the shelf: identity, title and author, cover, expiry, selection and
 * download state, plus an observable progress value. It implements Serializable, so a whole bean
 * can be written out by Java serialization. OpenBookTask reads only its book id, which it stores
 * as the current book before launching a reader. Every field is a plain get/set pair with no
 * checks.
 */
package air.net.hkedcity.apps.edbookshelf.model;

import android.databinding.ObservableInt;

import java.io.Serializable;

public class LibraryBean implements Serializable {

    private int bookId;
    private String title;
    private String author;
    /**
     * Starts as the string "0" rather than null, so the size reads as zero until setFileSize is
     * called.
     */
    private String fileSize = "0";
    private String coverUrl;
    private int recentDate;
    private int recentAdd;
    private String expiryDate;
    private boolean checked;
    private boolean expired;
    private boolean downloaded;
    /**
     * Filesystem path of the unpacked book; it stays null until setExtractedPath runs.
     */
    private String extractedPath;
    /**
     * Download progress shown by the bound row; ObservableInt is Serializable, so it travels with
     * the bean.
     */
    public ObservableInt progress = new ObservableInt(0);

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public String getTitle() {
        return title;
    }

    public void setRecentDate(int recentDate) {
        this.recentDate = recentDate;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getAuthor() {
        return author;
    }

    public void setRecentAdd(int recentAdd) {
        this.recentAdd = recentAdd;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExtractedPath(String extractedPath) {
        this.extractedPath = extractedPath;
    }

    public boolean isExpired() {
        return expired;
    }

    public int getRecentDate() {
        return recentDate;
    }

    public int getRecentAdd() {
        return recentAdd;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public String getExtractedPath() {
        return extractedPath;
    }

    @Override
    public String toString() {
        // Debug text only. The labels bookID, dateExpiry, expiryStatus and download differ from
        // the field names, recentAdd is left out, and progress is printed through the
        // ObservableInt object's own string form.
        return "LibraryBean{" +
                "bookID='" + bookId + '\'' +
                ", title='" + title + '\'' +
                ", author='" + author + '\'' +
                ", fileSize='" + fileSize + '\'' +
                ", coverUrl='" + coverUrl + '\'' +
                ", dateExpiry='" + expiryDate + '\'' +
                ", expiryStatus=" + expired +
                ", recentDate=" + recentDate +
                ", checked=" + checked +
                ", download=" + downloaded +
                ", extractedPath='" + extractedPath + '\'' +
                ", progress=" + progress +
                '}';
    }
}
