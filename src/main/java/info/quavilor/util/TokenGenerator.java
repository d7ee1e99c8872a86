package info.quavilor.util;

import info.quavilor.common.typesystem.SignedUserInfo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Resource tokens: a token's payload with a signature of one request path, keyed by the token's
 * own signature. The server, which can recompute that signature, accepts it for that path alone.
 */
public class TokenGenerator {

    public static String generateResourceToken(String path, SignedUserInfo userInfo) {
        String token = userInfo.getToken();
        int dot = token.indexOf('.');
        byte[] key = Base64.getUrlDecoder().decode(token.substring(dot + 1));
        return token.substring(0, dot) + "." + sign(key, path);
    }

    /**
     * base64url of the HMAC-SHA256 of the data under the key.
     */
    public static String sign(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
