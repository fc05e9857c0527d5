/*
 * Reads the extracted book folder from preferences, finds the OPF package file through
 * META-INF/container.xml, and caches its content under SP_OPF_STR for ContentDecryptor. An invalid
 * OPF stores an empty string, while an exception leaves the stored value as it was.
 */
package air.net.hkedcity.apps.edbookshelf.book;

import air.net.hkedcity.apps.edbookshelf.epub.PackagePaths;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.content.Context;

import java.io.File;

public class OpfExtractor {
    public OpfExtractor(Context context){
        try
        {
            File ePubFolder = new File(AppUtils.getPrefString(context, "SP_BOOK_FILE_PATH", ""));
            String opfPath = new PackagePaths(ePubFolder.toString(), ePubFolder + "/META-INF/container.xml").getOpfPath().replace("\\", "/");
            OpfParser opfParser = new OpfParser(opfPath);
            String opfStr = "";
            if(opfParser.isValid()){
               opfStr = opfParser.getOpfContent();
            }
            AppUtils.putPrefString(context, "SP_OPF_STR", opfStr);
        }
        catch (Exception e) {}
    }
}
