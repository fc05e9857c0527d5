/*
 * Static helpers for the reader screens and the rest of the app. Book files are decrypted with
 * ContentDecryptor, then either reduced to plain text or given script tags and page variables in
 * their head. Those variables come from the private "EdBookShelf" SharedPreferences, which the
 * put/get helpers below also read and write, so values stored there reach later page loads. Other
 * helpers show dialogs and toasts, report network type and MAC address, read screen sizes, format
 * byte counts and delete file trees. Most readers catch exceptions and return a default value.
 */
package air.net.hkedcity.apps.edbookshelf;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.book.ContentDecryptor;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;
import air.net.hkedcity.apps.edbookshelf.reader.StreamTextReader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.IntRange;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class PrefsUtil {

    /**
     * Static, so one value is shared by every caller in the process. Nothing in this class reads
     * or changes it.
     */
    public static int activeDownloads;
    /**
     * Starts true for each process and is not saved to preferences. Nothing in this class reads or
     * changes it.
     */
    public static boolean askMobileDownload = true;

    /**
     * Decrypts the file, then keeps only the text that Jsoup extracts from the parsed markup. If
     * decryption fails, the result is "". If parsing fails after decryption, the raw decrypted
     * string is returned.
     */
    public static String readHtmlText(Context context, File file) {
        String text = "";
        try {
            ContentDecryptor contentDecryptor = new ContentDecryptor();
            text = contentDecryptor.decryptStream(context, new FileInputStream(file));
            Document document = Jsoup.parse(text);
            text = document.text();
        } catch (Exception ex) {

        }
        return text;
    }


    /**
     * Returns the decrypted HTML with script tags added to its head, ready to load into a page
     * from asset URLs. On any exception it returns whatever html held by then: "" if decryption
     * failed.
     */
    public static String readHtmlWithScripts(Context context, File file, boolean hasImage) {
        String html = "";
        try {
            ContentDecryptor contentDecryptor = new ContentDecryptor();
            html = contentDecryptor.decryptStream(context, new FileInputStream(file));

            // Every "<head>" occurrence is replaced, so the script tags are inserted once per
            // match. fixedLayout.js is added only when BookshelfHelper.addFixedLayoutScript is set; jquery and
            // the head injection are always added.
            html = html.replaceAll("<head>", (BookshelfHelper.addFixedLayoutScript ? "<head><script type='text/javascript' src='file:///android_asset/jquery.min.js'></script>" +
                    "<script type='text/javascript' src='file:///android_asset/fixedLayout.js'></script>" :
                    "<head><script type='text/javascript' src='file:///android_asset/jquery.min.js'></script>") +
                    buildHeadInjection(context, hasImage));
        } catch (Exception ex) {
        }

        return html;
    }

    /**
     * Builds the markup that follows the jquery and fixedLayout tags. It holds an optional body
     * style for image pages, two highlight scripts, and the jwt_token, userId and bookId
     * JavaScript variables. Those values are read from preferences each call, with defaults "", 0
     * and -1, so they must be stored before the page is built. Each value is placed between single
     * quotes without escaping.
     */
    private static String buildHeadInjection(Context ctx, boolean hasImage) {
        return (hasImage ? "<style>body{margin : auto !important;display : block;position: relative !important;}</style>" : "") +
                "<script type='text/javascript' src='file:///android_asset/NewHighlight.js'></script>" +
                "<script type='text/javascript' src='file:///android_asset/New_HighlightedString.js'></script>" +
                "<script> " +
                "var jwt_token='" + getPrefString(ctx, "SP_JWT", "") + "';" +
                "var userId ='" + getPrefInt(ctx, "SP_USER_ID", 0) +
                "';var bookId ='" + getPrefInt(ctx, "SP_BOOK_ID", -1) + "';" +
                "</script>";

    }

    /**
     * Maps the current configuration to 0 for portrait and 1 for every other orientation. A null
     * context also gives 1.
     */
    public static int getOrientation(Context context) {
        if (context != null) {
            return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 1;
        }
        return 1;
    }



    public static void showToast(Context ctx, String text) {
        final Toast toast = Toast.makeText(ctx, text, Toast.LENGTH_LONG);
        toast.show();
        // Cancels the toast after 1500 ms, which is shorter than LENGTH_LONG. new Handler() binds
        // to the calling thread's Looper, so this must be called from a thread that has one, such
        // as the main thread.
        new Handler().postDelayed(toast::cancel, 1500);
    }

    /**
     * Reads the HtmlPrefs.js asset as a string, or returns "" if the asset cannot be opened or
     * read.
     */
    public static String loadHtmlPrefs(Context ctx) {
        StreamTextReader reader = new StreamTextReader();
        try {
            AssetManager assetManager = ctx.getResources().getAssets();
            return reader.readStream(assetManager.open("HtmlPrefs.js"));
        } catch (IOException e) {
        }
        return "";
    }

    /**
     * Shows a one-button dialog with an empty title. The null listener means tapping OK only
     * closes the dialog.
     */
    public static void showMessage(Context ctx, String message) {
        final String ok = ctx.getResources().getString(R.string.ok);
        showDialogWithButton(ctx, "", message, ok, null);
    }

    public static void showDialog(Context ctx, String title, String message, DialogInterface.OnClickListener onOkTap) {
        final String ok = ctx.getResources().getString(R.string.ok);
        showDialogWithButton(ctx, title, message, ok, onOkTap);
    }

    /**
     * Creates and shows the dialog with LightDialogTheme in one chain. The listener may be null.
     */
    public static void showDialogWithButton(Context ctx, String title, String message, String buttonText, DialogInterface.OnClickListener onOkTap) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx, R.style.LightDialogTheme);
        dialog.setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, onOkTap)
                .show();
    }

    public static void showTwoButtonDialog(Context ctx, String title, String message, String positiveButtonText, String negativeButtonText, DialogInterface.OnClickListener onPositiveButtonTap, DialogInterface.OnClickListener onNegativeButtonTap) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx, R.style.LightDialogTheme);
        dialog.setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText, onPositiveButtonTap)
                .setNegativeButton(negativeButtonText, onNegativeButtonTap)
                .show();
    }

    /**
     * Percent-encodes only the path of an absolute URL. If the string is not a valid URL or
     * encoding fails, the input is returned unchanged.
     */
    public static String encodeUrlPath(String urlString) {
        String encodedFilename = urlString;
        try {
            URL url = new URL(urlString);
            // Only the path part is URL-encoded in its place, so scheme, host and query keep their
            // characters. The '/' separators that URLEncoder turns into %2F are restored next, and
            // its form-style '+' for spaces is rewritten as %20, e.g. "/a b/c.pdf" becomes
            // "/a%20b/c.pdf".
            int pathStart = urlString.indexOf(url.getPath(), urlString.indexOf("//") + 2);
            // Rebuilds the string as prefix, encoded path and the remaining suffix of the
            // original, so any query or fragment is copied unchanged.
            encodedFilename = urlString.substring(0, pathStart) + URLEncoder.encode(url.getPath(), "UTF-8") + urlString.substring(pathStart + url.getPath().length());
            encodedFilename = encodedFilename.replace("%2F", "/");
            encodedFilename = encodedFilename.replace("+", "%20");
        } catch (java.net.MalformedURLException e) {
        } catch (java.io.UnsupportedEncodingException e) {
        }
        return encodedFilename;
    }

    /**
     * Result codes are 0 for none or other, 1 for cellular and 2 for Wi-Fi. Wi-Fi is checked
     * first, so a network that reports both transports gives 2.
     */
    @IntRange(from = 0, to = 2)
    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // From API 23 the active network's transports are checked. Older releases use the
            // NetworkInfo type path below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                if (nc == null) {
                    return 0; // No connection
                }
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return 2; // Wifi
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return 1; // Mobile
                } else {
                    return 0; // Any other kind of network
                }
            } else { // For older devices
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) { // Wi-Fi
                        return 2;
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {// Mobile
                        return 1;
                    } else { // Any other kind of network
                        return 0;
                    }
                }
            }
        }

        // Reached when there is no ConnectivityManager, or on old releases when there is no active
        // network.
        return 0;
    }

    /**
     * Returns the hardware address of the interface named wlan0, matched without regard to case.
     * It returns "" if that interface has no address, and the fixed string at the end if no such
     * interface is found or an exception occurs.
     */
    @SuppressLint("NewApi")
    private static String getWlanMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] hardwareAddress = networkInterface.getHardwareAddress();
                if (hardwareAddress == null) return "";

                StringBuilder address = new StringBuilder();
                for (byte b : hardwareAddress) {
                    // The & 0xFF turns the signed byte into 0 to 255, so -1 becomes "ff". Hex
                    // digits are not zero-padded, so 0x0a is written as "a".
                    address.append(Integer.toHexString(b & 0xFF)).append(":");
                }

                if (address.length() > 0) {
                    // Removes the trailing ':' added after the last byte.
                    address.deleteCharAt(address.length() - 1);
                }

                return address.toString();
            }
        } catch (Exception ignored) {
        }
        return "02:00:00:00:00:00";
    }

    /**
     * After API 22 the address is read from the wlan0 interface. On older releases it comes from
     * WifiManager's connection info. If that lookup throws, null is returned.
     */
    public static String getMacAddress(Context ctx) {
        String macAddress = null;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                macAddress = getWlanMacAddress();
            } else {
                macAddress = ((WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            }
        } catch (Exception e) {
        }
        return macAddress;
    }

    public static int getStatusBarHeight(Context ctx) {
        // Looks up the framework's status_bar_height dimension by name. If it is missing, the
        // identifier is 0 and the height returned is 0.
        int statusBarResourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return statusBarResourceId > 0 ? ctx.getResources().getDimensionPixelSize(statusBarResourceId) : 0;
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException. The same holds for
     * getScreenWidth.
     */
    public static int getScreenHeight(Context ctx) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getScreenWidth(Context ctx) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int dpToPx(Context ctx, int dp) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        // Scales by the horizontal physical dpi over the 160 dpi baseline. For example, 10 dp at
        // an xdpi of 320 gives round(10 × 2.0) = 20 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }


    /**
     * All helpers below share this one private preferences file. Each put uses commit(), which
     * writes to disk before it returns.
     */
    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("EdBookShelf", Context.MODE_PRIVATE);
    }

    public static void putPrefInt(Context ctx, String key, int value) {
        getPrefs(ctx).edit().putInt(key, value).commit();
    }

    /**
     * The third parameter is the default returned when the key is missing. It is not written to
     * the file. The same holds for the other getters.
     */
    public static int getPrefInt(Context ctx, String key, int value) {
        return getPrefs(ctx).getInt(key, value);
    }

    public static void putPrefLong(Context ctx, String key, long value) {
        getPrefs(ctx).edit().putLong(key, value).commit();
    }

    public static long getPrefLong(Context ctx, String key, long value) {
        return getPrefs(ctx).getLong(key, value);
    }

    public static String getPrefString(Context ctx, String key, String value) {
        return getPrefs(ctx).getString(key, value);
    }

    public static void putPrefString(Context ctx, String key, String value) {
        getPrefs(ctx).edit().putString(key, value).commit();
    }

    public static void putPrefBoolean(Context ctx, String key, boolean value) {
        getPrefs(ctx).edit().putBoolean(key, value).commit();
    }

    public static boolean getPrefBoolean(Context ctx, String key, boolean value) {
        return getPrefs(ctx).getBoolean(key, value);
    }

    public static String getFilesDirPath(Context ctx) {
        // The trailing separator lets callers append a file name directly.
        return ctx.getFilesDir().getAbsolutePath() + File.separator;
    }

    /**
     * Zero or negative sizes return "0 KB", which also keeps log10 away from non-positive input.
     */
    public static String formatFileSize(long fileSizeInBytes) {
        if (fileSizeInBytes <= 0)
            return "0 KB";

        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};

        // Counts how many times 1024 fits as a power under the size. For example, 1536 gives
        // log10(1536)/log10(1024) ≈ 1.06, so 1, which is KB. Sizes from 1 to 1023 give 0, which is
        // B.
        int digitGroups = (int) (Math.log10(fileSizeInBytes) / Math.log10(1024));

        // Keeps at most one decimal place, so 1536 bytes prints as "1.5 KB". Sizes of 1024^5 bytes
        // or more give index 5, which is past the units array.
        return new DecimalFormat("#,##0.#").format(fileSizeInBytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Paths that are neither a file nor a directory, such as ones that do not exist, are left
     * alone.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
            return;
        }
        if (!fileOrDirectory.isDirectory()) {
            return;
        }
        // Deleting an empty directory succeeds at once. For a non-empty one this first delete
        // fails, so the children are removed and then the delete is tried again.
        if (fileOrDirectory.delete()) {
            return;
        }
        // Delete children and try again
        File[] children = fileOrDirectory.listFiles();
        // listFiles returns null when the directory cannot be read. In that case the directory is
        // kept.
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteRecursively(child);
        }
        fileOrDirectory.delete();
    }

    /**
     * Dialog that shows a given view and closes when that view is tapped. It can also be closed
     * with back or by touching outside.
     */
    public static class ViewDialog extends AlertDialog {
        public ViewDialog(Context context, View content) {
            super(context);
            setView(content);
            setCancelable(true);
            setCanceledOnTouchOutside(true);

            // The dialog registers itself as the view's click listener, which replaces any
            // listener the caller set on that view.
            content.setOnClickListener(this::onViewClick);
        }


        private void onViewClick(View view) {
            dismiss();
        }
    }

}
