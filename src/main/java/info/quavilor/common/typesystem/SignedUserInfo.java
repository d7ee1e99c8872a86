package info.quavilor.common.typesystem;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A user with the token the server signed for it. The token is
 * base64url(userKey ":" expiry-seconds) "." base64url(signature); only the server holds the key
 * that signs it, so the client reads it without a check.
 */
public class SignedUserInfo extends UserInfo {

    private final String token;
    private final long expiry;

    public SignedUserInfo(ObjectId userId, long expiry, String token) {
        super(userId);
        this.expiry = expiry;
        this.token = token;
    }

    /**
     * Reads the user and expiry from a token. With verify set, an expired token is refused; the
     * signature itself can only be checked by the server.
     */
    public static SignedUserInfo parse(String token, boolean verify) {
        int dot = token.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("Malformed token.");
        }
        String payload = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8);
        int colon = payload.lastIndexOf(':');
        long expiry = Long.parseLong(payload.substring(colon + 1));
        if (verify && expiry < System.currentTimeMillis() / 1000) {
            throw new IllegalArgumentException("The token has expired.");
        }
        return new SignedUserInfo(new ObjectId(payload.substring(0, colon)), expiry, token);
    }

    public String getToken() {
        return token;
    }

    public long getExpiry() {
        return expiry;
    }

    @Override
    public boolean isSigned() {
        return true;
    }

    @Override
    public SignedUserInfo asSigned() {
        return this;
    }
}
