package air.net.hkedcity.apps.edbookshelf.service;

import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import air.net.hkedcity.apps.edbookshelf.fragment.LibraryFragment;
import air.net.hkedcity.apps.edbookshelf.epub.TempIdGenerator;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;
import air.net.hkedcity.apps.edbookshelf.reader.ZipExtractor;
import air.net.hkedcity.apps.edbookshelf.api.SoapClient;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * IntentService that downloads one book file per intent, reports progress by broadcast, then
 * extracts it and records it in the bookshelf database.
 */
public class DownloadIntentService extends IntentService {
    private String downloadedFilePath;

    public static String downloadingAction = "DOWNLOADING";
    private int resultCode = 0;
    private String errorMessage = "";
    boolean importSucceeded = false;
    volatile boolean cancelled = false;
    long totalBytes;
    private int bookId;


    public DownloadIntentService() {
        super("DownloadIntentService");
    }


    /**
     * The value sent is a percentage of totalBytes, e.g. 512000 of 2048000 bytes gives 25. A zero
     * total makes the division throw, so the percentage falls back to 0.
     */
    public void broadcastProgress(int progress) {
        Intent intent = new Intent(downloadingAction);
        int percentage = 0;
        try {
            percentage = (int)(progress * 100L / totalBytes);
        } catch(Exception e) {
            percentage = 0;
        }
        intent.putExtra("Progress_value", percentage);
        intent.putExtra("CurrentDownloadBookID", bookId);
        intent.putExtra("Result", resultCode);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Setting the flag stops the read loop in onHandleIntent at its next pass; the partial
        // file is then deleted. Quitting the worker's looper ends its thread once that pass is done.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        LibraryBean bookBean = null;
        InputStream input = null;
        OutputStream output = null;
        errorMessage = "";

        try {
            bookBean = (LibraryBean) intent.getSerializableExtra("library_bean");
            bookId = bookBean.getBookId();

            String downloadUrl = intent.getStringExtra("download_url");
            // A pending download resumed by LibraryFragment.onResume comes without a URL, so a new
            // one is asked for; a refusal gives "".
            if (downloadUrl == null) {
                downloadUrl = new JSONObject(new SoapClient(this).downloadBook(bookId)).optString("DownloadUrl");
            }
            // An empty URL drops the pending entry and sends the terminal result -1, the same
            // signal used for both success and failure.
            if (downloadUrl.isEmpty()) {
                BookshelfDao.removeDownloadingBook(this, bookBean.getBookId());
                resultCode = -1;
                broadcastProgress((int) totalBytes);
                return;
            }

            URL url = new URL(downloadUrl);
            URLConnection conn = url.openConnection();
            conn.setRequestProperty("User-Agent", "mobile");
            conn.connect();
            // This is -1 when the server sends no length; the percentages are then negative but
            // the download continues.
            totalBytes = conn.getContentLength();

            // The body is read through a second request from url.openStream(), not through conn,
            // so the length above comes from a separate connection.
            input = new BufferedInputStream(url.openStream());
            File filesDir = new File(AppUtils.getFilesDirPath(this) + BookshelfHelper.filesDirName);
            if(!filesDir.exists()) {
                filesDir.mkdirs();
            }
            String fileName =  bookId + ".epub";
            // Each book id maps to one file name, so downloading the same book again overwrites
            // it.
            output = new FileOutputStream(AppUtils.getFilesDirPath(this) + BookshelfHelper.filesDirName + fileName);
            downloadedFilePath = AppUtils.getFilesDirPath(this) + BookshelfHelper.filesDirName + fileName;

            //buffer for writing the data
            byte data[] = new byte[2048];
            long currentBytes = 0;
            int count;
            int previousPercentage = -1;
            int percentage = 0;
            // The flag is checked once per 2048-byte chunk, so a cancel takes effect after the
            // current read returns.
            while (!cancelled) {
                count = input.read(data);
                if (count != -1) {
                    currentBytes += count;
                } else {
                    break;
                }
                // A total of 0 throws ArithmeticException here, and the outer catch records
                // "Server Error".
                percentage = (int) (currentBytes * 100 / totalBytes);

                // A broadcast goes out only when the whole-number percentage changes, so there are
                // at most about 101 broadcasts per download.
                if (previousPercentage != percentage) {
                    resultCode = 0;
                    // The broadcast argument is an int, so this parse throws once more than
                    // Integer.MAX_VALUE bytes have been read.
                    broadcastProgress(Integer.parseInt(String.valueOf(currentBytes)));
                    previousPercentage = percentage;
                }
                //writing data to file
                output.write(data, 0, count);
            }

            //closing streams
            output.flush();
            output.close();
            input.close();

            // Cancelling sends -1 at 0 percent, so listeners can tell it apart from the -1 at 100
            // percent sent on completion.
            if (cancelled) {
                resultCode = -1;
                broadcastProgress(0);
                File file = new File(downloadedFilePath);
                if(file.isFile()) {
                    AppUtils.deleteRecursively(file);
                }
                LibraryFragment.bookListAdapter.updateBook(bookBean);
                return;
            }
            broadcastProgress((int)currentBytes);
        } catch (SocketException e) {
            errorMessage = "Server Error";
        } catch (FileNotFoundException e) {
            errorMessage = "File Not Found";
        } catch (Exception e) {
            errorMessage = "Server Error";
        } finally {
            // Every outcome ends this download in the count of running downloads.
            AppUtils.activeDownloads -= 1;
            // A failed read or write leaves the streams open; closing a closed stream does nothing.
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException e) {
            }
        }

        // Only a download with no recorded error goes on to extraction; every error path removes
        // the downloading entry instead.
        if (errorMessage == null || TextUtils.isEmpty(errorMessage)) {

            /* Unzipping the downloaded file in background */
            try {
                TempIdGenerator tempIdGenerator = new TempIdGenerator(this);
                File root = new File(tempIdGenerator.generateId());

                FileInputStream inputStream = new FileInputStream(downloadedFilePath);
                // When the target folder already exists, extraction and the database insert are
                // skipped, but completion is still broadcast.
                if (!root.exists()) {
                    importSucceeded = new ZipExtractor().extractZip(inputStream, root.toString());

                    if (importSucceeded) {
                        BookshelfDao.insertDownloadedBook(this, bookBean, root.getPath());
                        BookshelfDao.updateDownloadingBook(this, bookBean, "completed");
                    } else {
                        BookshelfDao.removeDownloadingBook(this, bookBean.getBookId());
                    }
                    File file = new File(downloadedFilePath);
                    if(file.isFile()) {
                        AppUtils.deleteRecursively(file);
                    }
                }
                resultCode = -1;
                broadcastProgress((int) totalBytes);
            } catch (Exception e) {
                // An extraction failure ends the download like any other error: the downloading
                // entry is removed and the terminal result is broadcast.
                errorMessage = "Server Error";
                BookshelfDao.removeDownloadingBook(this, bookBean.getBookId());
                resultCode = -1;
                broadcastProgress((int) totalBytes);
            }
        } else {
            BookshelfDao.removeDownloadingBook(this, bookBean.getBookId());
            resultCode = -1;
            broadcastProgress((int) totalBytes);
            // The message is taken now, as the next intent clears the field before the toast runs.
            String message = errorMessage;
            new Handler(Looper.getMainLooper()).post(() -> AppUtils.showToast(this, message));
        }
    }
}
