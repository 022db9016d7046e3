package org.pelvatra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvatra.sdk.restapi.api.GuidemeRestfulService;
import org.pelvatra.sdk.util.AppSessionManager;
import org.pelvatra.sdk.util.PelvaTraApplication;
import org.pelvatra.standin.BackendStandIn;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertNotNull(PelvaTraApplication.mCDNSignature);
        assertEquals(session.getUser().accesstoken,
                GuidemeRestfulService.sHeaderBuilder.get(GuidemeRestfulService.HEADER_ACCESS_TOKEN_KEY));
        assertNull(GuidemeRestfulService.sHeaderBuilder.get(GuidemeRestfulService.HEADER_JWT_TOKEN_KEY));
    }
}
