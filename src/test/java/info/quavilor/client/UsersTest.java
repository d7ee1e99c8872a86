package info.quavilor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import info.quavilor.common.typesystem.SignedUserInfo;
import info.quavilor.common.typesystem.UserLogin;
import info.quavilor.common.typesystem.UserNewPassword;
import info.quavilor.common.typesystem.UserRegister;
import info.quavilor.common.typesystem.UserResult;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.rest.client.RestRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.util.TokenGenerator;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletionException;

import org.junit.Test;

/**
 * J12–J16: registering, logging in, me, validate, new passwords, and calls made with a token.
 */
public class UsersTest extends StandInTestBase {

    @Test
    public void registerStoresTheUserAndRegisterAndLoginSignsIn() {
        // register answers the stored user, which loads back under the same username.
        OUser ann = client.register(new OUser("ann"), "secret");
        assertEquals("ann", ((OUser) client.load(ann.getRef())).getUsername());

        UserResult bob = client.registerAndLogin(new OUser("bob"), "secret", false);
        // registerAndLogin signs the new user in, so the token names the user object's key.
        assertEquals(bob.getUserObject().getId(), bob.getUserInfo().getUserId());
        // Registering through a UserRegister answers the user without sign-in info.
        assertNull(client.register(new UserRegister(new OUser("cid"), "x")).getUserInfo());
        // The name ann is taken, so a second registration is refused with 409.
        refused(409, () -> client.register(new OUser("ann"), "other"));
    }

    @Test
    public void loginSignsInAndRefusesAWrongPassword() {
        OUser dan = client.register(new OUser("dan"), "secret");
        assertEquals(dan.getId(), client.login(new UserLogin("dan", "secret")).getUserInfo().getUserId());
        // A wrong password is refused with 403.
        refused(403, () -> client.login(new UserLogin("dan", "wrong")));
    }

    @Test
    public void meAndValidateAnswerTheUserWithARenewedToken() {
        SignedUserInfo eve = client.registerAndLogin(new OUser("eve"), "secret", false).getUserInfo();
        assertEquals("eve", client.me(eve).getUserObject().getUsername());
        // validate answers a new token instance for the same user.
        SignedUserInfo renewed = client.validate(eve).getUserInfo();
        assertNotSame(eve, renewed);
        assertEquals(eve.getUserId(), renewed.getUserId());
    }

    @Test
    public void newPasswordReplacesTheOldOne() {
        SignedUserInfo fay = client.registerAndLogin(new OUser("fay"), "old", false).getUserInfo();
        // The old password given is checked: a wrong one is refused with 403 and the password
        // stays as it was.
        refused(403, () -> client.newPassword(new UserNewPassword("fay", "wrong", "new"), fay));
        client.newPassword(new UserNewPassword("fay", "old", "new"), fay);
        client.login(new UserLogin("fay", "new"));
        refused(403, () -> client.login(new UserLogin("fay", "old")));
    }

    @Test
    public void callsCarryTheTokenAndAForgedOneIsRefused() {
        UserResult gus = client.registerAndLogin(new OUser("gus"), "secret", false);
        OObject user = gus.getUserObject();
        // Loading with the user's own token succeeds; the same call and me with a forged token are
        // refused with 403.
        assertEquals(user.getId(), client.loadExplicitVersion(user.getRef(), new Version(1), gus.getUserInfo()).getId());
        refused(403, () -> client.me(forged(gus.getUserInfo())));
        refused(403, () -> client.loadExplicitVersion(user.getRef(), new Version(1), forged(gus.getUserInfo())));
    }

    @Test
    public void aResourceTokenHoldsForItsOwnPathOnly() throws Exception {
        // A client built with the extra true flag, on which the same user calls must still work.
        QuavilorClient resourceClient = new QuavilorClient(url, true);
        SignedUserInfo hal = resourceClient.registerAndLogin(new OUser("hal"), "secret", false).getUserInfo();
        assertEquals("hal", resourceClient.me(hal).getUserObject().getUsername());
        resourceClient.newPassword(new UserNewPassword("hal", "secret", "new"), resourceClient.validate(hal).getUserInfo());
        resourceClient.login(new UserLogin("hal", "new"));

        RestRequest validate = client.getClient().newRequest("/db/User/validate");
        // A resource token issued for the me path is sent to validate, a different path, and must
        // be refused.
        validate.param("BAT", TokenGenerator.generateResourceToken("/v1/db/User/me", hal));
        refused(403, () -> validate.send(OObject.class).join());
        // Stopped here since the base class stops only the shared client.
        resourceClient.getClient().stop();
    }

    /**
     * The token with another user key under its signature.
     */
    private static SignedUserInfo forged(SignedUserInfo user) {
        // The payload other:expiry in URL-safe Base64, which replaces the user key while keeping
        // the expiry.
        String payload = Base64.getUrlEncoder().encodeToString(("other:" + user.getExpiry()).getBytes(StandardCharsets.UTF_8));
        // Keeps everything from the first dot onwards, the original signature, so only the payload
        // differs.
        return SignedUserInfo.parse(payload + user.getToken().substring(user.getToken().indexOf('.')), false);
    }

    /**
     * Expects the call to fail with a RestException cause carrying the given status; any other
     * cause type throws ClassCastException.
     */
    private static void refused(int status, Runnable call) {
        try {
            call.run();
            fail("not refused");
        } catch (CompletionException e) {
            assertEquals(status, ((RestException) e.getCause()).getStatus());
        }
    }
}
