/*
 * Resolves the package document path via container.xml and the TOC path relative to the package's
 * folder.
 */
package air.net.hkedcity.apps.edbookshelf.epub;

import java.io.File;

public class PackagePaths {
    private String opfPath;
    private String tocPath;

    public PackagePaths(String bookFolder, String containerPath) {

        try {
            // If the container yields "", the path ends in a slash.
            this.opfPath = bookFolder + "/" + new ContainerParser().getRootFilePath(containerPath);

            NavDocumentParser navDP = new NavDocumentParser();

            String navHtmlPath = navDP.getNavPath(this.opfPath);

            // An empty nav href gives the OPF folder path with a trailing slash.
            this.tocPath = new File(this.opfPath).getParent() + "/" + navHtmlPath;

        } catch (Exception e) {
        }
    }

    public String getOpfPath() {
        return this.opfPath;
    }

    public String getTocPath() {
        return this.tocPath;
    }

}
