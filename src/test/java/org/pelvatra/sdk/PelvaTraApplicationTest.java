package org.pelvatra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
 * J1: the builder's checks, log-in with the organization key, and Cloud.loginUser.
 */
@RunWith(RobolectricTestRunner.class)
public class PelvaTraApplicationTest {
    private BackendStandIn standIn;
    private Application app;

    @Before
    public void setUp() throws Exception {
        standIn = SdkTestSupport.startStandIn(SdkTestSupport.SAMPLE_DATA, 3600);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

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
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.requestedPermissions = new String[]{"android.permission.ACCESS_NETWORK_STATE"};
        shadowOf(app.getPackageManager()).installPackage(info);
        assertRefused("INTERNET permission is required.", () -> new PelvaTraApplication.Builder(app, "key", "secret"));
    }

    @Test
    public void buildLogsInWithTheOrganizationKey() throws Exception {
        new PelvaTraApplication.Builder(app, SdkTestSupport.ORG_KEY, SdkTestSupport.SECRET).build();
        AppSessionManager session = new AppSessionManager(app);
        SdkTestSupport.waitFor("the saved user", () -> session.getUser() != null);
        assertEquals("7", session.getUser().organizationId);
        assertEquals(session.getUser().cdnSignature, PelvaTraApplication.mCDNSignature);
        assertEquals(session.getUser().accesstoken,
                GuidemeRestfulService.sHeaderBuilder.get(GuidemeRestfulService.HEADER_ACCESS_TOKEN_KEY));
        assertNull(GuidemeRestfulService.sHeaderBuilder.get(GuidemeRestfulService.HEADER_JWT_TOKEN_KEY));
    }

    @Test
    public void aWrongSecretSavesNothing() throws Exception {
        new PelvaTraApplication.Builder(app, SdkTestSupport.ORG_KEY, "not-the-secret").build();
        SdkTestSupport.waitFor("the refusal", () -> ShadowLog.getLogsForTag("PelvaTra").stream()
                .anyMatch(log -> log.msg.startsWith("OrganizationKey Or SecretKey")));
        assertNull(new AppSessionManager(app).getUser());
        assertNull(PelvaTraApplication.mCDNSignature);
        assertNotNull(GuidemeRestfulService.sHeaderBuilder.get(GuidemeRestfulService.HEADER_JWT_TOKEN_KEY));
    }

    private List<LogInResponse> loginUser(String email, String password) throws Exception {
        LogInBody body = new LogInBody();
        body.email_id = email;
        body.password = password;
        List<LogInResponse> emitted = new ArrayList<>();
        GuidemeCloudImpl.getInstance(app).loginUser(body).subscribe(emitted::add, error -> fail(String.valueOf(error)));
        // The answer arrives on the main looper; a refused log-in emits nothing at all.
        for (long end = System.currentTimeMillis() + 1500; emitted.isEmpty() && System.currentTimeMillis() < end; ) {
            SdkTestSupport.run(50);
        }
        return emitted;
    }

    @Test
    public void loginUserWithEmailAndPassword() throws Exception {
        List<LogInResponse> emitted = loginUser("dana@demo.example", "dana-password");
        assertEquals(1, emitted.size());
        assertEquals("70", emitted.get(0).data.user.userId);
        assertNotNull(emitted.get(0).data.user.accesstoken);
        assertTrue(loginUser("dana@demo.example", "wrong").isEmpty());
    }

    /** Only a 2xx answer with data and the code 1000 or 1015 signs the user in. */
    @Test
    public void loginAcceptsOnlyCodes1000And1015() throws Exception {
        String[] answer = new String[2];
        HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        backend.createContext("/", exchange -> {
            byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        backend.start();
        try {
            standIn.stop();
            standIn = SdkTestSupport.startStandIn(SdkTestSupport.SAMPLE_DATA, 3600);
            System.setProperty("pelvatra.api.url", "http://127.0.0.1:" + backend.getAddress().getPort() + "/");
            String user = "{\"user\":{\"user_id\":\"70\"}}";
            answer[0] = "200";
            answer[1] = "{\"code\":1015,\"data\":" + user + "}";
            assertEquals(1, loginUser("a", "b").size());
            answer[1] = "{\"code\":1003,\"data\":" + user + "}";
            assertTrue(loginUser("a", "b").isEmpty());
            answer[1] = "{\"code\":1000}";
            assertTrue(loginUser("a", "b").isEmpty());
            answer[0] = "500";
            answer[1] = "{\"code\":1000,\"data\":" + user + "}";
            assertTrue(loginUser("a", "b").isEmpty());
        } finally {
            backend.stop(0);
        }
    }
}
