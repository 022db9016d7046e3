/*
 * Starts a local backend from the stubs folder and points the SDK's API and CV URLs at it through
 * system properties, then builds HostActivity. It then drives the main looper until a started
 * service appears or the round limit runs out, reading the saved user each round. It prints that
 * user and, when a service Intent was caught, creates FloatingViewService from it and prints where
 * and how its icon window was added.
 */
package org.pelvatra.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvatra.sdk.FloatingViewService;
import org.pelvatra.sdk.restapi.model.User;
import org.pelvatra.sdk.util.AppSessionManager;
import org.pelvatra.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Runs the example host under Robolectric, Android's stand-in here, against the backend stand-in,
 * and prints the log-in result and the icon window that the SDK adds. Run by the README's command
 * (its name keeps it out of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // Serves the backend data and files from the stubs folder; stopped with stop() at the end
        // of run.
        BackendStandIn standIn = new BackendStandIn(new File("stubs/data/backend.json"), new File("stubs/files"), 3600, 0);
        // Both URLs are set before HostActivity is built, because its onCreate is where the SDK is
        // built.
        System.setProperty("pelvatra.api.url", standIn.baseUrl());
        System.setProperty("pelvatra.cv.url", standIn.cvUrl());
        // The user has allowed the app to draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(HostActivity.class).setup();

        User user = null;
        Intent service = null;
        // At most 2000 rounds with a 10 ms sleep each, so at least about 20 seconds of sleep when
        // no service starts; the loop ends early once one has started.
        for (int i = 0; i < 2000 && service == null; i++) {
            // Runs the tasks queued on the main looper, so work posted back to the main thread
            // gets done between checks.
            shadowOf(Looper.getMainLooper()).idle();
            // Read again each round, so the printed user is the one saved at the last round.
            user = new AppSessionManager(app).getUser();
            // Returns null until the app has started a service; the first non-null Intent ends the
            // loop.
            service = shadowOf(app).getNextStartedService();
            Thread.sleep(10);
        }
        // Null means no user was saved in the session by the time the loop ended.
        if (user == null) {
            System.out.println("Log-in failed");
        } else {
            System.out.println("Logged in: " + user.firstName + " " + user.lastName + " <" + user.userEmail
                    + ">, organization " + user.organizationId + ", access token " + user.accesstoken);
        }
        if (service != null) {
            // create() runs onCreate, which adds the icon window and sets the static instance that
            // the next line reads.
            Robolectric.buildService(FloatingViewService.class, service).create().startCommand(0, 1);
            View icon = FloatingViewService.getServiceObject().mFloatingView;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
            WindowManager windowManager = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
            // The icon counts as added only when the window manager's shadow holds that very view.
            System.out.println("Icon window added: " + ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(icon)
                    + ", " + params.width + "x" + params.height + " px at " + params.x + "," + params.y
                    + ", overlay " + (params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                    + ", visible " + (icon.getVisibility() == View.VISIBLE));
        }
        standIn.stop();
    }
}
