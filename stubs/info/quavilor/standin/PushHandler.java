// STAND-IN: part of the in-memory stand-in for the backend server (see StandInServer), not the real server.
package info.quavilor.standin;

import com.google.gson.JsonPrimitive;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.DeviceInfo;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.predefined.PushMessage;
import info.quavilor.predefined.QuavilorObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.Cookie;

/**
 * Devices and push: POST /db/Device/register, GET /db/Device/registered, POST /db/Device/push,
 * POST /config/APNSCert, POST /config/GCMKey. It also stands for the push gateways: it prints one
 * line for each device a message would be delivered to.
 */
class PushHandler implements StandInServer.Handler {

    private final StandInServer server;
    private volatile byte[] apnsCertificate;
    private volatile String gcmKey;

    PushHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(Call call) throws Exception {
        if (call.is("POST", "db", "Device", "register")) {
            DeviceInfo info = call.entity(DeviceInfo.class);
            synchronized (this) {
                QuavilorObject device = find(info.getDeviceOs(), info.getDeviceToken());
                if (device == null) {
                    device = new QuavilorObject(Bucket.DEVICE);
                    device.set("deviceOs", info.getDeviceOs());
                    device.set("deviceToken", info.getDeviceToken());
                    device = server.store.insert(device);
                }
                call.send(200, device);
            }
        } else if (call.is("GET", "db", "Device", "registered")) {
            QuavilorObject device = null;
            for (Cookie cookie : call.request.getCookies() == null ? new Cookie[0] : call.request.getCookies()) {
                if (cookie.getName().equals(DeviceInfo.COOKIE_NAME)) {
                    String[] osToken = new String(Base64.getUrlDecoder().decode(cookie.getValue()), StandardCharsets.UTF_8).split(":", 2);
                    device = osToken.length == 2 ? find(osToken[0], osToken[1]) : null;
                }
            }
            if (device == null) {
                throw Failure.notFound("NotFound", "No registered device is named by the request.");
            }
            call.send(200, device);
        } else if (call.is("POST", "db", "Device", "push")) {
            PushMessage message = call.entity(PushMessage.class);
            List<String> deliveries = new ArrayList<>();
            for (ObjectRef ref : message.getDevices()) {
                QuavilorObject device = server.store.require(Bucket.DEVICE, ref.getId().getKey());
                String os = device.has("deviceOs") ? device.get("deviceOs").getAsString() : "";
                if (!(os.equals("IOS") ? apnsCertificate != null : os.equals("Android") && gcmKey != null)) {
                    throw Failure.badRequest("No push credential is set for " + os + " devices.");
                }
                deliveries.add("Push to " + os + " device " + device.get("deviceToken").getAsString() + ": " + message.getMessage());
            }
            deliveries.forEach(System.out::println);
            call.send(200, null);
        } else if (call.is("POST", "config", "APNSCert")) {
            apnsCertificate = call.bytes();
            call.send(200, null);
        } else if (call.is("POST", "config", "GCMKey")) {
            gcmKey = call.text();
            call.send(200, null);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The stored device with this system and token, or null.
     */
    private QuavilorObject find(String os, String token) {
        return server.store.all(Bucket.DEVICE).stream()
                .filter(d -> new JsonPrimitive(os).equals(d.get("deviceOs")) && new JsonPrimitive(token).equals(d.get("deviceToken")))
                .findFirst().orElse(null);
    }
}
