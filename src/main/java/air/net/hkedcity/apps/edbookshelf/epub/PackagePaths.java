package air.net.hkedcity.apps.edbookshelf.epub;

import java.io.File;

public class PackagePaths {
    private String opfPath;
    private String opfDir;

    public PackagePaths(String browser, String fileUrl) {

        try {
            this.opfPath = browser + "/" + new ContainerParser().getRootFilePath(fileUrl);

            NavDocumentParser navDP = new NavDocumentParser();

            String navHtmlPath = navDP.getNavPath(this.opfPath);

            this.opfDir = new File(this.opfPath).getParent() + "/" + navHtmlPath;

        } catch (Exception e) {
        }
    }

    public String getOpfPath() {
        return this.opfPath;
    }

    public String getOpfDir() {
        return this.opfDir;
    }

}
