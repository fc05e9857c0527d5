/*
 * Mutable wrapper around one boolean, false until setFlag runs.
 */
package air.net.hkedcity.apps.edbookshelf.model;

public class FlagHolder {

    private boolean flag;

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean isFlag() {
        return flag;
    }
}
