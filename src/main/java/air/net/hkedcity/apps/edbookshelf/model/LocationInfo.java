package air.net.hkedcity.apps.edbookshelf.model;

public class LocationInfo {

    private String downloadStatus = "";
    /**
     * -1 and "" are the defaults when nothing has been set.
     */
    private int bookId = -1;

    public LocationInfo() {
    }

    public String getDownloadStatus() {
        return downloadStatus;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public void setDownloadStatus(String downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public int getBookId() {
        return bookId;
    }
}
