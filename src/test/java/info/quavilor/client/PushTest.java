package info.quavilor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import info.quavilor.common.typesystem.DeviceInfo;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.types.data.ODevice;
import info.quavilor.predefined.PushMessage;
import info.quavilor.rest.error.NotFound;
import info.quavilor.rest.error.RestException;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.Test;

/**
 * J22: registering devices, setting the push credentials and pushing messages.
 */
public class PushTest extends StandInTestBase {

    private static final UserInfo USER = UserInfo.ANONYMOUS;

    @Test
    public void pushIsRefusedUntilTheCredentialOfTheDevicesSystemIsSet() throws Exception {
        PushNotificationClient push = client.getPushNotificationClient();
        ODevice phone = push.register(new DeviceInfo("IOS", "phone-token"));
        ODevice tablet = push.register(new DeviceInfo("Android", "tablet-token"));
        assertEquals("IOS", phone.get("deviceOs").getAsString());
        PushMessage toPhone = new PushMessage(List.of(phone.getRef()), "hello");
        PushMessage toBoth = new PushMessage(List.of(phone.getRef(), tablet.getRef()), "hello both");

        // No credential is set yet, so a push to the iOS phone is refused.
        assertRefused(() -> push.push(toPhone, USER), RestException.class);
        push.uploadAPNSCertificate(new ByteArrayInputStream(new byte[] {1, 2, 3}), USER);
        push.push(toPhone, USER);
        // With only the APNS certificate set, a message that also targets the Android tablet is
        // refused.
        assertRefused(() -> push.push(toBoth, USER), RestException.class);
        push.setGCMKey("gcm-key", USER);
        // Once the GCM key is set as well, the same message to both devices goes through.
        push.push(toBoth, USER);
    }

    @Test
    public void registeredFindsTheDeviceTheCookieNames() {
        PushNotificationClient push = client.getPushNotificationClient();
        DeviceInfo first = new DeviceInfo("IOS", "first");
        DeviceInfo second = new DeviceInfo("Android", "second");
        ODevice one = push.register(first);
        ODevice two = push.register(second);
        assertEquals(one.getId(), push.registered(first).getId());
        assertEquals(two.getId(), push.registered(second).getId());
        // Info that was never registered answers NotFound.
        assertRefused(() -> push.registered(new DeviceInfo("IOS", "unknown")), NotFound.class);
        // Called with no device info, registered also answers NotFound.
        assertRefused(push::registered, NotFound.class);
    }

    /**
     * Compares exact classes, so a subclass of the expected error fails the check.
     */
    private static void assertRefused(Runnable call, Class<? extends RestException> error) {
        try {
            call.run();
            fail("the call was not refused");
        } catch (CompletionException e) {
            assertEquals(error, e.getCause().getClass());
        }
    }
}
