package info.quavilor.common.typesystem;

import info.quavilor.pluggable.types.data.OUser;

/**
 * A user object with the signed user info to act as it (null when no token was given).
 */
public class UserResult {

    private final OUser userObject;
    private final SignedUserInfo userInfo;

    public UserResult(OUser userObject, SignedUserInfo userInfo) {
        this.userObject = userObject;
        this.userInfo = userInfo;
    }

    public OUser getUserObject() {
        return userObject;
    }

    public SignedUserInfo getUserInfo() {
        return userInfo;
    }
}
