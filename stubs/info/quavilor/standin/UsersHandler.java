// STAND-IN: part of the in-memory stand-in for the backend server (see StandInServer), not the real server.
package info.quavilor.standin;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.SignedUserInfo;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.UserLogin;
import info.quavilor.common.typesystem.UserNewPassword;
import info.quavilor.common.typesystem.UserRegister;
import info.quavilor.predefined.QuavilorHttpHeader;
import info.quavilor.util.TokenGenerator;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Users: /db/User/register, login, me, validate and password, and the check of the credential
 * every request carries. Tokens are signed with a secret of this stand-in; a resource token is
 * signed, under a token's signature, for one request path.
 */
class UsersHandler implements StandInServer.Handler {

    private final StandInServer server;
    private final byte[] secret = new byte[32];
    // username -> {user key, password}
    private final Map<String, String[]> accounts = new HashMap<>();

    UsersHandler(StandInServer server) {
        this.server = server;
        new SecureRandom().nextBytes(secret);
    }

    /**
     * The user of the call's credential: Authorization "BAT token" or the BAT parameter.
     */
    UserInfo authenticate(Call call) {
        String header = call.header("Authorization");
        String token = call.param("BAT");
        if (header != null && header.startsWith("BAT ")) {
            return verify(header.substring(4));
        } else if (token == null) {
            return UserInfo.ANONYMOUS;
        }
        String payload = token.split("\\.")[0];
        String signature = TokenGenerator.sign(secret, payload);
        if (!token.equals(payload + "." + TokenGenerator.sign(Base64.getUrlDecoder().decode(signature), call.request.getRequestURI()))) {
            throw forbidden("The resource token is not valid for this path.");
        }
        return verify(payload + "." + signature);
    }

    /**
     * The user of a token, refused when the token is forged, altered or expired.
     */
    SignedUserInfo verify(String token) {
        String payload = token.split("\\.")[0];
        if (!token.equals(payload + "." + TokenGenerator.sign(secret, payload))) {
            throw forbidden("The token is not signed by this server.");
        }
        try {
            return SignedUserInfo.parse(token, true);
        } catch (IllegalArgumentException e) {
            throw forbidden(e.getMessage());
        }
    }

    @Override
    public boolean handle(Call call) throws Exception {
        if (!call.is(call.method, "db", "User", null)) {
            return false;
        }
        switch (call.method + " " + call.segment(2)) {
            case "POST register":
                UserRegister register = call.entity(UserRegister.class);
                String username = register.getUser().getUsername();
                String key;
                synchronized (this) {
                    if (accounts.containsKey(username)) {
                        throw new Failure(409, "UserExists", "The username is taken.");
                    }
                    key = server.store.insert(register.getUser()).getId().getKey();
                    accounts.put(username, new String[] {key, register.getPassword()});
                }
                return answer(call, key, register.withLogin());
            case "POST login":
                UserLogin login = call.entity(UserLogin.class);
                return answer(call, account(login.getUsername(), login.getPassword(), null), true);
            case "POST password":
                UserNewPassword change = call.entity(UserNewPassword.class);
                return answer(call, account(change.getUsername(), change.getPassword(), change.getNewPassword()), true);
            case "GET me":
            case "GET validate":
                if (call.user.isAnonymous()) {
                    throw forbidden("No user is logged in.");
                }
                return answer(call, call.user.getUserId().getKey(), true);
            default:
                return false;
        }
    }

    /**
     * The user key of the username, refused unless the password matches; a new password replaces it.
     */
    private synchronized String account(String username, String password, String newPassword) {
        String[] account = accounts.get(username);
        if (account == null || !account[1].equals(password)) {
            throw forbidden("Wrong username or password.");
        }
        account[1] = newPassword != null ? newPassword : password;
        return account[0];
    }

    /**
     * Sends the stored user, with a new token for it in the AUTHORIZATION_TOKEN header if asked.
     */
    private boolean answer(Call call, String key, boolean withToken) throws Exception {
        if (withToken) {
            String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    (key + ":" + (System.currentTimeMillis() / 1000 + 3600)).getBytes(StandardCharsets.UTF_8));
            call.response.setHeader(QuavilorHttpHeader.AUTHORIZATION_TOKEN.toString(), payload + "." + TokenGenerator.sign(secret, payload));
        }
        call.send(200, server.store.require(Bucket.USER, key));
        return true;
    }

    private static Failure forbidden(String message) {
        return new Failure(403, "Forbidden", message);
    }
}
