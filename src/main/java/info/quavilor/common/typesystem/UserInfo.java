package info.quavilor.common.typesystem;

/**
 * Who issues a request. ANONYMOUS sends no credentials; a SignedUserInfo carries a token.
 */
public class UserInfo {

    public static final UserInfo ANONYMOUS = new UserInfo(null);

    private final ObjectId userId;

    public UserInfo(ObjectId userId) {
        this.userId = userId;
    }

    public ObjectId getUserId() {
        return userId;
    }

    public boolean isAnonymous() {
        return userId == null;
    }

    public boolean isSigned() {
        return false;
    }

    public SignedUserInfo asSigned() {
        throw new IllegalStateException("The user info is not signed.");
    }
}
