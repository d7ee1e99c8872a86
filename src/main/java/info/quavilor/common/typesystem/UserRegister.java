package info.quavilor.common.typesystem;

import info.quavilor.pluggable.types.data.OUser;

/**
 * A new user with its password. With login set the server answers a token for it; global asks for
 * a login that outlives the session.
 */
public class UserRegister {

    private final OUser user;
    private final String password;
    private final boolean login;
    private final boolean global;

    public UserRegister(OUser user, String password) {
        this(user, password, false, false);
    }

    public UserRegister(OUser user, String password, boolean login, boolean global) {
        this.user = user;
        this.password = password;
        this.login = login;
        this.global = global;
    }

    public OUser getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean withLogin() {
        return login;
    }
}
