/*
 * Holds the username and password sent for a login, fixed once built, with no check of either
 * value.
 */
package info.quavilor.common.typesystem;

/**
 * The credentials of a login.
 */
public class UserLogin {

    private final String username;
    private final String password;

    public UserLogin(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
