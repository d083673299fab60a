package com.dormerix.timer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import com.dormerix.api.DefaultApi;
import com.dormerix.invoker.ApiClient;
import com.dormerix.model.EventSchema;
import com.dormerix.model.EventTypeSchema;
import com.dormerix.model.SignInSchema;
import com.dormerix.stubs.cloud.CloudStandIn;
import com.dormerix.timer.fs.FileSystem;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import javafx.application.Platform;

/**
 * The tests' shared setup: headless JavaFX started once with the data folder in a test's temp dir,
 * work run on the FX thread, the cloud stand-in on a free port with the client pointed at it, and
 * a small event.
 */
public class FxTestSupport {
    /** Work for the FX thread that may throw. */
    public interface FxWork {
        void run() throws Exception;
    }

    static public void start(Path dataDir) throws Exception {
        System.setProperty(FileSystem.DATA_DIR_PROPERTY, dataDir.toString());
        CountDownLatch started = new CountDownLatch(1);
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyStarted) {
            started.countDown();
        }
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // Closing a test's window must not end the toolkit.
        Platform.setImplicitExit(false);
    }

    /** Runs the work on the FX thread after what is queued there, and rethrows what it threw. */
    static public void onFx(FxWork work) throws Exception {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
    }

    /** An event with cones scored and no payment options or segments. */
    static public EventState newState(long eventId) {
        return new EventState(new UIEvent(new EventSchema().id(eventId).name("Test Event")
                .startDate("2026-04-18T08:00:00-04:00").endDate("2026-04-19T17:00:00-04:00")
                .type(new EventTypeSchema().name("Autocross").scoringEnableCones(true).allowsCoDriver(false))
                .paymentOptions(new ArrayList<>())));
    }

    /** Starts the cloud stand-in on a free port and points API.instance at it. */
    static public CloudStandIn startCloud() throws Exception {
        CloudStandIn cloud = CloudStandIn.start(0);
        API.instance = apiAt(cloud.getPort());
        return cloud;
    }

    /** A client of the given port on this machine; the base URL property is left as it was. */
    static public DefaultApi apiAt(int port) {
        String baseUrl = System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://localhost:" + port);
        DefaultApi api = new DefaultApi(new ApiClient());
        if (baseUrl == null) {
            System.clearProperty(ApiClient.BASE_URL_PROPERTY);
        } else {
            System.setProperty(ApiClient.BASE_URL_PROPERTY, baseUrl);
        }
        return api;
    }

    /** Signs this station in to the stand-in as its seeded organiser. */
    static public void signIn(String deviceCode) throws Exception {
        GlobalState.getInstance().deviceCode = deviceCode;
        GlobalState.getInstance().token = API.instance.dormerixApiAuthApiSignIn(deviceCode,
                new SignInSchema().email("organiser@example.org").password("autocross")).getToken();
    }
}
