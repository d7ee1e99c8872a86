/*
 * Registers devices, sends push messages and configures push credentials through a RestClient,
 * blocking on join() for each answer. Device calls go under the DEVICE bucket's db path, and
 * credentials go to /config paths. Only push and the two config calls attach a user token;
 * register and registered send none.
 */
package info.quavilor.client;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.DeviceInfo;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.types.data.ODevice;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.predefined.PushMessage;
import info.quavilor.rest.client.EntityContent;
import info.quavilor.rest.client.EntityResponse;
import info.quavilor.rest.client.RestClient;
import info.quavilor.rest.client.RestRequest;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpCookie;

import org.eclipse.jetty.client.util.InputStreamContentProvider;
import org.eclipse.jetty.http.HttpMethod;

public class PushNotificationClient {

    private RestClient client;

    public PushNotificationClient(RestClient client) {
        this.client = client;
    }

    /**
     * The answer is read as an OObject and cast to ODevice, so an answer of any other object type
     * fails with ClassCastException.
     */
    public ODevice register(DeviceInfo deviceInfo) {
        RestRequest request = client.newRequest(Bucket.DEVICE.getAsDbPath() + "/register");
        request.method(HttpMethod.POST);
        request.content(new EntityContent<>(DeviceInfo.class, deviceInfo));
        EntityResponse<OObject> response = request.send(OObject.class).join();
        return (ODevice) response.getEntity();
    }

    public void push(PushMessage pushMessage, UserInfo userInfo) {
        RestRequest request = client.newRequest(Bucket.DEVICE.getAsDbPath() + "/push");
        QuavilorClient.addToken(userInfo, request);
        request.method(HttpMethod.POST);
        request.content(new EntityContent<>(PushMessage.class, pushMessage));
        request.send(Void.class).join();
    }

    /**
     * The certificate bytes are streamed unchanged as the body, typed application/x-pkcs12.
     */
    public void uploadAPNSCertificate(InputStream inputStream, UserInfo userInfo) throws FileNotFoundException {
        RestRequest request = client.newRequest("/config/APNSCert");
        QuavilorClient.addToken(userInfo, request);
        request.method(HttpMethod.POST);
        request.content(new InputStreamContentProvider(inputStream), "application/x-pkcs12");
        request.send(Void.class).join();
    }

    public void setGCMKey(String apiKey, UserInfo userInfo){
        RestRequest request = client.newRequest("/config/GCMKey");
        QuavilorClient.addToken(userInfo, request);
        request.method(HttpMethod.POST);
        // The key is sent as a String entity, not as a parameter.
        request.content(new EntityContent<String>(String.class, apiKey));
        request.send(Void.class).join();
    }

    /**
     * Identifies the device to the server by a cookie built from deviceInfo. With null no cookie
     * is sent, and the server decides from the request alone. The answer is cast to ODevice, as in
     * register.
     */
    public ODevice registered(DeviceInfo deviceInfo) {
        RestRequest request = client.newRequest(Bucket.DEVICE.getAsDbPath() + "/registered");
        if (deviceInfo != null) {
            request.cookie(new HttpCookie(DeviceInfo.COOKIE_NAME, deviceInfo.getAsCookieValue()));
        }
        request.attribute("bucket", Bucket.DEVICE);
        return (ODevice) request.send(OObject.class).join().getEntity();
    }

    public ODevice registered() {
        return registered(null);
    }

}
