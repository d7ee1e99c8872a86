package info.quavilor.standin;

import info.quavilor.common.typesystem.SignedUserInfo;
import info.quavilor.common.typesystem.UserInfo;

/**
 * Users and credentials: /db/User/register, login, me, validate and password, and the check of
 * the credential every request carries.
 */
class UsersHandler implements StandInServer.Handler {

    private final StandInServer server;

    UsersHandler(StandInServer server) {
        this.server = server;
    }

    /**
     * The user of the call's credential: Authorization "BAT token" or the BAT parameter.
     */
    UserInfo authenticate(Call call) {
        return UserInfo.ANONYMOUS;
    }

    /**
     * The user of a token, refused when the token is forged or altered.
     */
    SignedUserInfo verify(String token) {
        return SignedUserInfo.parse(token, false);
    }

    @Override
    public boolean handle(Call call) throws Exception {
        return false;
    }
}
