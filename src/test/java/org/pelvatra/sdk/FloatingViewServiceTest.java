/*
 * Checks under Robolectric that setting up HostActivity leads to a FloatingViewService start and
 * that the service adds its icon to the window manager as an application overlay. The icon hides
 * while the host is stopped and shows again when the host resumes. A tap on the icon starts
 * MGHomeDialogActivity in a new task. A second test checks PelvaTraSDK.launchPelvaTraIcon's two
 * conditions: with no saved user nothing starts, with a user but no overlay permission the system
 * permission screen opens instead, and only with both does the service start.
 */
package org.pelvatra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvatra.example.HostActivity;
import org.pelvatra.sdk.feature.home.view.MGHomeDialogActivity;
import org.pelvatra.sdk.util.AppSessionManager;
import org.pelvatra.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The floating icon after log-in, its visibility over the host's screens, and its tap.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingViewServiceTest {
    private BackendStandIn standIn;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server from SAMPLE_DATA, and tearDown stops it, so no state
        // carries over between tests.
        standIn = SdkTestSupport.startStandIn(SdkTestSupport.SAMPLE_DATA, 3600);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void theIconFloatsOverTheHostAndOpensTheGuideList() throws Exception {
        // Granted before the host is built; the second test shows that without it no icon service
        // is started.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        // The service start happens some time after setup, so the test polls until Robolectric has
        // recorded it instead of reading it at once.
        SdkTestSupport.waitFor("the icon's start", () -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingViewService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a service start. Building the service from the recorded intent
        // and running onCreate and onStartCommand is what brings the icon up here.
        Robolectric.buildService(FloatingViewService.class, started).create().startCommand(0, 1);

        View icon = FloatingViewService.getServiceObject().mFloatingView;
        WindowManager windowManager = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(icon));
        // TYPE_APPLICATION_OVERLAY is the window type that may be drawn over other apps only with
        // the permission granted above.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) icon.getLayoutParams()).type);
        assertEquals(View.VISIBLE, icon.getVisibility());

        // Stopping the host hides the icon without removing it from the window manager, and
        // restarting shows it again, so visibility follows the host's foreground state.
        host.pause().stop();
        assertEquals(View.GONE, icon.getVisibility());
        host.restart().start().resume();
        assertEquals(View.VISIBLE, icon.getVisibility());

        // The tap comes from the service's context, where starting an activity requires
        // FLAG_ACTIVITY_NEW_TASK; the icon is hidden at the same moment.
        icon.performClick();
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(MGHomeDialogActivity.class.getName(), list.getComponent().getClassName());
        assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(View.GONE, icon.getVisibility());
        // Setting up the list screen itself does not bring the icon back.
        Robolectric.buildActivity(MGHomeDialogActivity.class, list).setup();
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void theIconNeedsAUserAndTheOverlayPermission() throws Exception {
        // A bare Activity with no saved user yet, so the first call must start nothing.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PelvaTraSDK.launchPelvaTraIcon(activity);
        assertNull(shadowOf(app).getNextStartedService());

        // An empty User object is enough for the saved-user check.
        new AppSessionManager(app).saveUser(new org.pelvatra.sdk.restapi.model.User());
        ShadowSettings.setCanDrawOverlays(false);
        PelvaTraSDK.launchPelvaTraIcon(activity);
        assertNull(shadowOf(app).getNextStartedService());
        // Without the permission, the permission settings screen is started in place of the
        // service.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        PelvaTraSDK.launchPelvaTraIcon(activity);
        assertEquals(FloatingViewService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
