package air.net.hkedcity.apps.edbookshelf.reader;

import air.net.hkedcity.apps.edbookshelf.PrefsUtil;

/**
 * The name most of the app uses for {@link PrefsUtil}; every member is PrefsUtil's.
 */
public class AppUtils extends PrefsUtil {
}
