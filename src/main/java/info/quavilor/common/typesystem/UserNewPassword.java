/*
 * Holds a password change: the user, the current password to match against the stored one, and the
 * replacement. The object checks none of them and can't be changed after it is built.
 */
package info.quavilor.common.typesystem;

/**
 * A change of a user's password; the old one must match.
 */
public class UserNewPassword {

    private final String username;
    private final String password;
    private final String newPassword;

    public UserNewPassword(String username, String password, String newPassword) {
        this.username = username;
        this.password = password;
        this.newPassword = newPassword;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getNewPassword() {
        return newPassword;
    }
}
