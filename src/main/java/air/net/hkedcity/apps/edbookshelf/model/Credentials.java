package air.net.hkedcity.apps.edbookshelf.model;

import java.io.Serializable;

/**
 * Serializable login pair; the password is kept here as plain text.
 */
public class Credentials implements Serializable {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
