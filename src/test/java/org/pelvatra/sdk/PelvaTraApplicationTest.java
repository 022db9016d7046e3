package org.pelvatra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvatra.sdk.restapi.api.GuidemeCloudImpl;
import org.pelvatra.sdk.restapi.api.GuidemeRestfulService;
import org.pelvatra.sdk.restapi.model.LogInBody;
import org.pelvatra.sdk.restapi.model.LogInResponse;
import org.pelvatra.sdk.util.AppSessionManager;
import org.pelvatra.sdk.util.PelvaTraApplication;
import org.pelvatra.standin.BackendStandIn;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The builder's checks, log-in with the organization key, and Cloud.loginUser.
 */
@RunWith(RobolectricTestRunner.class)
public class PelvaTraApplicationTest {
    private BackendStandIn standIn;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Access tokens live 3600 seconds, so none expires during a test. startStandIn also clears
        // the SDK's static clients, headers and services, so one test's state does not reach the
        // next.
        standIn = SdkTestSupport.startStandIn(SdkTestSupport.SAMPLE_DATA, 3600);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * fail throws an AssertionError, which the catch does not take, so a build that is accepted
     * fails the test. An exception of another type also propagates, and only an
     * IllegalArgumentException with exactly this message passes.
     */
    private void assertRefused(String message, Runnable build) {
        try {
            build.run();
            fail("accepted: " + message);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void builderRefusesBadArguments() throws Exception {
        assertRefused("Context must not be null.", () -> new PelvaTraApplication.Builder(null, "key", "secret"));
        assertRefused("organizationKey must not be null or empty.", () -> new PelvaTraApplication.Builder(app, "", "secret"));
        // The package is reinstalled asking only for ACCESS_NETWORK_STATE, which drops INTERNET.
        // The key and secret are non-empty, so only the permission check can refuse this build.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.requestedPermissions = new String[]{"android.permission.ACCESS_NETWORK_STATE"};
        shadowOf(app.getPackageManager()).installPackage(info);
        assertRefused("INTERNET permission is required.", () -> new PelvaTraApplication.Builder(app, "key", "secret"));
    }

    @Test
    public void buildLogsInWithTheOrganizationKey() throws Exception {
        new PelvaTraApplication.Builder(app, SdkTestSupport.ORG_KEY, SdkTestSupport.SECRET).build();
        AppSessionManager session = new AppSessionManager(app);
        // build() signs in without blocking, and the user is saved only once the answer is handled
        // on the main looper, so the test polls for it.
        SdkTestSupport.waitFor("the saved user", () -> session.getUser() != null);
        assertEquals("7", session.getUser().organizationId);
        assertEquals(session.getUser().cdnSignature, PelvaTraApplication.mCDNSignature);
        assertEquals(session.getUser().accesstoken,
                GuidemeRestfulService.sHeaderBuilder.get(GuidemeRestfulService.HEADER_ACCESS_TOKEN_KEY));
        // After a key sign-in succeeds, the JWT header is expected to be gone from the shared
        // header builder. When the secret is wrong, the header stays set.
        assertNull(GuidemeRestfulService.sHeaderBuilder.get(GuidemeRestfulService.HEADER_JWT_TOKEN_KEY));
    }

    @Test
    public void aWrongSecretSavesNothing() throws Exception {
        new PelvaTraApplication.Builder(app, SdkTestSupport.ORG_KEY, "not-the-secret").build();
        // Waits until exactly one log-in error has been logged.
        SdkTestSupport.waitFor("the refusal", () -> failures() == 1);
        assertTrue(ShadowLog.getLogsForTag("PelvaTra").get(0).msg.startsWith("OrganizationKey Or SecretKey"));
        assertNull(new AppSessionManager(app).getUser());
        assertNull(PelvaTraApplication.mCDNSignature);
        assertNotNull(GuidemeRestfulService.sHeaderBuilder.get(GuidemeRestfulService.HEADER_JWT_TOKEN_KEY));
        // a refusal is not asked again
        SdkTestSupport.run(6000);
        // Six more seconds of looper time still give one failure, so a 401 refusal is not retried,
        // unlike an unreachable backend.
        assertEquals(1, failures());
    }

    /** The log-in errors that PelvaTraApplication logs. */
    private static long failures() {
        // Counts only Error-tagged entries whose message begins with "Error : ".
        return ShadowLog.getLogsForTag("Error").stream().filter(log -> log.msg.startsWith("Error : ")).count();
    }

    @Test
    public void aLogInThatCannotReachTheBackendIsTriedAgainThreeTimes() throws Exception {
        standIn.stop();
        new PelvaTraApplication.Builder(app, SdkTestSupport.ORG_KEY, SdkTestSupport.SECRET).build();
        SdkTestSupport.waitFor("the failure", () -> failures() > 0);
        SdkTestSupport.run(1000);
        // After one second there is still a single failure, so the retries wait on the looper
        // clock.
        assertEquals(1, failures());
        SdkTestSupport.run(30000);
        // Four failures after 30 more seconds means the first attempt plus three retries.
        assertEquals(4, failures());
    }

    /** The answer, or the error, that arrives on the main looper. */
    private Object loginUser(String email, String password) throws Exception {
        LogInBody body = new LogInBody();
        body.email_id = email;
        body.password = password;
        // onNext and onError both append to the same list, so its first element is either the
        // LogInResponse or the Throwable.
        List<Object> emitted = new ArrayList<>();
        GuidemeCloudImpl.getInstance(app).loginUser(body).subscribe(emitted::add, emitted::add);
        SdkTestSupport.waitFor("the answer", () -> !emitted.isEmpty());
        return emitted.get(0);
    }

    @Test
    public void loginUserWithEmailAndPassword() throws Exception {
        LogInResponse answer = (LogInResponse) loginUser("dana@demo.example", "dana-password");
        assertEquals("70", answer.data.user.userId);
        assertNotNull(answer.data.user.accesstoken);
        assertEquals("401--Unauthorized", ((Exception) loginUser("dana@demo.example", "wrong")).getMessage());
    }

    /** Only a 2xx answer with data and the code 1000 or 1015 signs the user in; any other is an error. */
    @Test
    public void loginAcceptsOnlyCodes1000And1015() throws Exception {
        // The handler reads this array on every request, so changing an element between calls
        // changes the next answer.
        String[] answer = new String[2];
        HttpServer backend = SdkTestSupport.answering(answer);
        try {
            // Only the client is rebuilt on the new port; the saved user and the headers stay.
            SdkTestSupport.useBackend(backend);
            String user = "{\"user\":{\"user_id\":\"70\"}}";
            answer[0] = "200";
            // Code 1015 with data is accepted like 1000.
            answer[1] = "{\"code\":1015,\"data\":" + user + "}";
            assertTrue(loginUser("a", "b") instanceof LogInResponse);
            answer[1] = "{\"code\":1003,\"message\":\"Not verified\",\"data\":" + user + "}";
            // A code other than 1000 or 1015 becomes an error whose message is "code--message".
            assertEquals("1003--Not verified", ((Exception) loginUser("a", "b")).getMessage());
            answer[1] = "{\"code\":1000}";
            // Code 1000 without data is refused.
            assertTrue(loginUser("a", "b") instanceof Exception);
            answer[0] = "500";
            // A 500 status is refused even though its body would otherwise be accepted.
            answer[1] = "{\"code\":1000,\"data\":" + user + "}";
            assertTrue(loginUser("a", "b") instanceof Exception);
        } finally {
            // Stopping the server in finally closes the port even when an assertion fails.
            backend.stop(0);
        }
    }
}
