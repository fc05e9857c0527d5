package air.net.hkedcity.apps.edbookshelf.model;

public class LocationInfo {

    private String name = "";
    /**
     * -1 and "" are the defaults when nothing has been set.
     */
    private int index = -1;

    public LocationInfo() {
    }

    public String getName() {
        return name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }
}
