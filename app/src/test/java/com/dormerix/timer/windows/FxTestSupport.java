package com.dormerix.timer.windows;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import com.dormerix.model.EventSchema;
import com.dormerix.model.EventTypeSchema;
import com.dormerix.timer.fs.FileSystem;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.state.EventState;

import javafx.application.Platform;

/**
 * Headless JavaFX for the check-in and penalty tests: start the toolkit once, run work on the FX
 * thread and wait for it.
 */
public class FxTestSupport {
    static public void start(Path dataDir) throws Exception {
        System.setProperty(FileSystem.DATA_DIR_PROPERTY, dataDir.toString());
        CountDownLatch started = new CountDownLatch(1);
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyStarted) {
            started.countDown();
        }
        assertTrue(started.await(10, TimeUnit.SECONDS));
        Platform.setImplicitExit(false);
    }

    /** Runs the work on the FX thread and rethrows what it threw. */
    static public void onFx(Runnable work) throws Exception {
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
        assertTrue(done.await(20, TimeUnit.SECONDS));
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
}
