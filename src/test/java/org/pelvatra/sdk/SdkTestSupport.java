package org.pelvatra.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Headers;

import org.pelvatra.sdk.restapi.api.GuidemeCloudImpl;
import org.pelvatra.sdk.restapi.api.GuidemeRestfulService;
import org.pelvatra.sdk.restapi.api.GuidemeServices;
import org.pelvatra.standin.BackendStandIn;
import org.pelvatra.sdk.util.MGMediaPlayer;
import org.pelvatra.sdk.util.PelvaTraApplication;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend stand-in, points the SDK at it and clears the SDK's singletons, which outlive
 * a test in Robolectric's sandbox.
 */
public class SdkTestSupport {
    public static final String ORG_KEY = "demo-org-key";
    public static final String SECRET = "demo-org-secret";
    public static final File SAMPLE_DATA = new File("stubs/data/backend.json");
    public static final File FILES = new File("stubs/files");

    public static BackendStandIn startStandIn(File data, long tokenLifetimeSeconds) throws Exception {
        BackendStandIn standIn = new BackendStandIn(data, FILES, tokenLifetimeSeconds, 0);
        System.setProperty("pelvatra.api.url", standIn.baseUrl());
        System.setProperty("pelvatra.cv.url", standIn.cvUrl());
        GuidemeServices.sGuidemeServices = null;
        GuidemeRestfulService.sGuidemeRestfulService = null;
        GuidemeRestfulService.sHeaderBuilder = new Headers.Builder();
        GuidemeCloudImpl.sGuidemeCloudImpl = null;
        PelvaTraApplication.mCloud = null;
        PelvaTraApplication.mCDNSignature = null;
        FloatingViewService.sFloatingViewService = null;
        OverlayViewService.mFramViewService = null;
        OverlayViewService.mActivity = null;
        MGMediaPlayer.mediaPlayer = null;
        Thread.currentThread().setUncaughtExceptionHandler(null);
        return standIn;
    }

    /** Collects what would end the app: an exception that reaches the main thread's handler. */
    public static List<Throwable> crashes() {
        List<Throwable> crashes = new ArrayList<>();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        return crashes;
    }

    /** A backend that gives every request the status answer[0] and the body answer[1]: answers the stand-in never gives. */
    public static HttpServer answering(String[] answer) throws IOException {
        HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        backend.createContext("/", exchange -> {
            byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        backend.start();
        return backend;
    }

    /** Builds the SDK's client anew on that backend; the saved user and the headers stay. */
    public static void useBackend(HttpServer backend) {
        GuidemeServices.sGuidemeServices = null;
        GuidemeRestfulService.sGuidemeRestfulService = null;
        GuidemeCloudImpl.sGuidemeCloudImpl = null;
        System.setProperty("pelvatra.api.url", "http://127.0.0.1:" + backend.getAddress().getPort() + "/");
        PelvaTraApplication.mCloud = GuidemeCloudImpl.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the main looper and the clock until the condition holds; network answers arrive on
     * other threads, and background loopers' delayed messages wait for the clock.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Runs the main looper with its clock for a while, as answers, frames and timers come in. */
    public static void run(long millis) throws InterruptedException {
        for (long i = 0; i < millis; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }
}
