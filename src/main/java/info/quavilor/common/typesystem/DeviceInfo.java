package info.quavilor.common.typesystem;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A device's operating system and push token. The cookie value names the device to the server.
 */
public class DeviceInfo {

    public static final String COOKIE_NAME = "quavilor-device";

    private final String deviceOs;
    private final String deviceToken;

    public DeviceInfo(String deviceOs, String deviceToken) {
        this.deviceOs = deviceOs;
        this.deviceToken = deviceToken;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * base64url("os:token"), which a cookie can carry unquoted.
     */
    public String getAsCookieValue() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString((deviceOs + ":" + deviceToken).getBytes(StandardCharsets.UTF_8));
    }
}
