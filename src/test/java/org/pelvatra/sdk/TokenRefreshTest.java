package org.pelvatra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvatra.sdk.restapi.api.GuidemeRestfulService;
import org.pelvatra.sdk.restapi.model.TourListApiObject;
import org.pelvatra.sdk.restapi.model.User;
import org.pelvatra.sdk.util.AppSessionManager;
import org.pelvatra.sdk.util.PelvaTraApplication;
import org.pelvatra.sdk.util.commonUtil;
import org.pelvatra.standin.BackendStandIn;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An expired access token is renewed with the saved refresh token and the request retried.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {
    private BackendStandIn standIn;
    private Application app;
    private AppSessionManager session;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A one-second token lifetime makes the access token expire right after sign-in.
        standIn = SdkTestSupport.startStandIn(SdkTestSupport.SAMPLE_DATA, 1);
        app = RuntimeEnvironment.getApplication();
        session = new AppSessionManager(app);
        new PelvaTraApplication.Builder(app, SdkTestSupport.ORG_KEY, SdkTestSupport.SECRET).build();
        SdkTestSupport.waitFor("the saved user", () -> session.getUser() != null);
        Thread.sleep(1100);
    }

    @After
    public void tearDown() {
        // Restores the static logging flag that the first test turns off.
        commonUtil.isLogEnabled = true;
        standIn.stop();
    }

    private Object tourList() throws InterruptedException {
        // The answer and any error both land in results, so the first element shows which one
        // came.
        PelvaTraApplication.mCloud.getTourList(20, 0, "7", "", "mobile").subscribe(results::add, results::add);
        SdkTestSupport.waitFor("the tour list", () -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void anExpiredAccessTokenIsRenewed() throws Exception {
        // as in a release build
        commonUtil.isLogEnabled = false;
        User before = session.getUser();
        Object answer = tourList();
        assertTrue(String.valueOf(answer), answer instanceof TourListApiObject);
        // The sample data is expected to give this organization two tours.
        assertEquals(2, ((TourListApiObject) answer).data.tours.size());
        User after = session.getUser();
        assertNotEquals(before.accesstoken, after.accesstoken);
        assertNotEquals(before.refreshtoken, after.refreshtoken);
        assertEquals(after.accesstoken, GuidemeRestfulService.sHeaderBuilder.get(GuidemeRestfulService.HEADER_ACCESS_TOKEN_KEY));
        // The renewed tokens must reach both the saved session and the shared headers that later
        // requests send.
        assertEquals(after.refreshtoken, GuidemeRestfulService.sHeaderBuilder.get(GuidemeRestfulService.HEADER_REFRESH_TOKEN_KEY));
    }

    @Test
    public void aRefusedRefreshFailsTheRequest() throws Exception {
        User user = session.getUser();
        user.refreshtoken = "unknown";
        session.saveUser(user);
        assertEquals("401--Unauthorized", ((Exception) tourList()).getMessage());
        // a 401 whose body is not JSON reaches the caller as it is
        HttpServer backend = SdkTestSupport.answering(new String[]{"401", "<html>Sign in again</html>"});
        try {
            SdkTestSupport.useBackend(backend);
            // tourList returns the first element, so the earlier error has to be cleared first.
            results.clear();
            assertEquals("401--Unauthorized", ((Exception) tourList()).getMessage());
        } finally {
            // The server is stopped in finally so its port closes even when the assertion fails.
            backend.stop(0);
        }
    }
}
