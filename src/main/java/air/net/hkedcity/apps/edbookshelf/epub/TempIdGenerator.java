/*
 * Builds an identifier string from the files-folder path, BookshelfHelper.filesDirName and the
 * current time in milliseconds.
 */
package air.net.hkedcity.apps.edbookshelf.epub;

import android.content.Context;

import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;

import java.util.Date;

public class TempIdGenerator {

    private Context context;

    public TempIdGenerator(Context context) {
        this.context = context;
    }

    private String currentTimestamp() {
        return Long.toString(new Date().getTime());
    }

    /**
     * Two calls in the same millisecond return equal strings.
     */
    public String generateId() {

        return AppUtils.getFilesDirPath(context) + BookshelfHelper.filesDirName + currentTimestamp();
    }

}
