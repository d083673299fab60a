package com.dormerix.timer.windows;

import static com.dormerix.timer.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dormerix.api.DefaultApi;
import com.dormerix.model.DeferredPaymentSchema;
import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.stubs.cloud.CloudStandIn;
import com.dormerix.timer.API;
import com.dormerix.timer.FxTestSupport;
import com.dormerix.timer.objects.UIDeferredPayment;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

class ChargeExecutorTest {
    @TempDir
    static Path dataDir;
    static CloudStandIn cloud;
    static DefaultApi apiBefore;

    @BeforeAll
    static void start() throws Exception {
        FxTestSupport.start(dataDir);
        apiBefore = API.instance;
        cloud = FxTestSupport.startCloud();
        FxTestSupport.signIn("checkin-test");
    }

    @AfterAll
    static void stop() {
        cloud.stop();
        API.instance = apiBefore;
    }

    /** Records what the executor asks of the check-in window. */
    static class Host implements ChargeExecutor.Host {
        /**
         * The list is thread-safe because the executor may add calls on the FX thread while the
         * test thread reads them.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        /**
         * Each callback appends only its own name. The declined-charge test compares the whole
         * list in order.
         */
        @Override public void showLoading() { calls.add("showLoading"); }
        @Override public void hideLoading() { calls.add("hideLoading"); }
        @Override public void showDetailPhase(UIEventEntry entry) { calls.add("showDetailPhase"); }
        @Override public void showSearchPhase() { calls.add("showSearchPhase"); }
    }

    /**
     * Answers each alert that shows with OK, from a later FX pulse, and keeps "title: text" of
     * each, until closed.
     */
    static class AlertAnswerer implements AutoCloseable {
        /**
         * Appended on the FX thread and read by the test thread while polling.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        /**
         * Dialogs already handled. A dialog still showing on a later scan is neither fired again
         * nor recorded twice.
         */
        private final List<Window> answered = new CopyOnWriteArrayList<>();
        private final Thread thread = new Thread(this::run);

        AlertAnswerer() {
            // Daemon, so a thread that is never closed cannot keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        private void run() {
            while (!Thread.currentThread().isInterrupted()) {
                // The scan is posted to the FX thread because windows and controls must be touched
                // there. A new scan is queued every 100 ms.
                Platform.runLater(() -> {
                    // The loop works on a copy because firing OK closes the dialog, which changes
                    // the window list while it is being iterated.
                    for (Window w : new ArrayList<>(Window.getWindows())) {
                        // A showing window counts as an alert only when its scene root is a
                        // DialogPane, and the pattern binds that pane for the lines below.
                        if (w.isShowing() && !answered.contains(w) && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane pane) {
                            answered.add(w);
                            // Stored as "title: content text", the form that awaitChargeFailed
                            // matches by prefix.
                            seen.add(((Stage) w).getTitle() + ": " + pane.getContentText());
                            ((Button) pane.lookupButton(ButtonType.OK)).fire();
                        }
                    }
                });
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Being interrupted during sleep clears the interrupt flag, so the loop test
                    // would not see it. Returning here is what ends the thread.
                    return;
                }
            }
        }

        @Override
        public void close() {
            // Only interrupts the thread. A scan already posted to the FX thread may still run
            // once.
            thread.interrupt();
        }
    }

    /** The check-in window's stage: alerts are owned by it, so it has a scene. */
    static Stage ownerStage() {
        Stage stage = new Stage();
        stage.setScene(new Scene(new Pane()));
        return stage;
    }

    /**
     * The entry is on payment option 1, unpaid and with no segments. It is only added to the list,
     * and the helper queues no app event.
     */
    static UIEventEntry addEntry(EventState state, long id) {
        UIEventEntry entry = new UIEventEntry(new GetEventEntrySchema().id(id).eventId(state.eventId)
                .driverName("Sam Rivera").vehicleNumber(44).vehicleNumberDisplay("44").paymentOptionId(1L).paidFlag(false));
        state.entries.add(entry);
        return entry;
    }

    /** An event with a whole-weekend payment option and its two days, Saturday and Sunday. */
    static EventState weekendOfTwoDays() {
        EventState state = FxTestSupport.newState(1);
        // The option lists no segment ids, which the determinator tests treat as an aggregate
        // option covering every segment.
        state.event.getPaymentOptions().add(new EventPaymentOptionSchema().id(1L).cost(4500).type("CA").description("Weekend"));
        // Reuses the determinator test's segment factory: ids 1 and 2, ordered by id.
        state.segments.addAll(List.of(PaymentStatusDeterminatorTest.segment(1L, "Saturday"), PaymentStatusDeterminatorTest.segment(2L, "Sunday")));
        return state;
    }

    /** Waits up to 20 s for the alert of the stand-in's declined charge. */
    static void awaitChargeFailed(List<String> alerts) throws InterruptedException {
        // The loop ends at the first Charge Failed alert or at the deadline. It returns quietly on
        // timeout and leaves the following assertions to fail.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (alerts.stream().noneMatch(a -> a.startsWith("Charge Failed")) && System.nanoTime() < deadline) {
            Thread.sleep(100);
        }
    }

    @Test
    void checkInAppliesTheTickedSegmentsAndThePaidFlag() throws Exception {
        // The whole-weekend option covers every segment, so nothing is uncovered.
        EventState state = weekendOfTwoDays();
        UIEventSegment saturday = state.segments.get(0);
        UIEventSegment sunday = state.segments.get(1);
        UIEventEntry entry = addEntry(state, 2);
        // The entry starts on Sunday only. The ticks below reverse that to Saturday only.
        entry.addSegment(sunday.getId());
        Host host = new Host();

        onFx(() -> {
            ChargeExecutor executor = new ChargeExecutor(state, ownerStage(), host, e -> host.calls.add("paymentLink"));
            // There is no deferred payment here (the fifth argument is null), so this is not
            // charge mode.
            PaymentStatusDeterminator det = new PaymentStatusDeterminator(state.event.getPaymentOptions(), state.segments,
                    1L, false, null, List.of(), Set.of(1L), Set.of());
            // Insertion order keeps Saturday ticked first and Sunday unticked second.
            Map<UIEventSegment, Boolean> ticks = new LinkedHashMap<>();
            ticks.put(saturday, true);
            ticks.put(sunday, false);
            // It returns true, and the assertions below show Saturday added, Sunday removed and
            // the entry marked paid.
            assertTrue(executor.applyChanges(entry, det, ticks, true));
        });

        assertTrue(entry.hasSegment(saturday.getId()));
        assertFalse(entry.hasSegment(sunday.getId()));
        assertTrue(entry.isPaid());
        // All the changes are recorded as exactly one EditEntry event.
        assertEquals(List.of(AppEvent.AppEventType.EditEntry), state.getPendingEvents().stream().map(e -> e.type).toList());
        // Applying changes makes no loading, phase or payment-link calls on the host.
        assertTrue(host.calls.isEmpty());
    }

    @Test
    void aDeclinedChargeIsShownAndLeavesTheEntryUnpaid() throws Exception {
        EventState state = FxTestSupport.newState(1);
        // Entry 2 of the stand-in's seed has a pending deferred payment of $35.
        UIEventEntry entry = addEntry(state, 2);
        UIDeferredPayment dp = new UIDeferredPayment(new DeferredPaymentSchema().id(1L).entryId(2L).status("PE").amountCents(3500));
        state.deferredPayments.add(dp);
        Host host = new Host();
        List<String> alerts;

        // The answerer starts before the charge so that its alerts get confirmed.
        // Try-with-resources stops it afterwards.
        try (AlertAnswerer answerer = new AlertAnswerer()) {
            alerts = answerer.seen;
            onFx(() -> {
                ChargeExecutor executor = new ChargeExecutor(state, ownerStage(), host, e -> host.calls.add("paymentLink"));
                PaymentStatusDeterminator det = new PaymentStatusDeterminator(state.event.getPaymentOptions(), state.segments,
                        1L, false, dp, List.of(), Set.of(), Set.of());
                // The deferred payment alone puts the determinator in charge mode, without any
                // segments or checked options.
                assertTrue(det.isChargeMode());
                executor.chargeEntry(entry, det, Map.of(), false, true);
            });
            // Waits on the test thread, because the charge result and its alert arrive after onFx
            // has returned.
            awaitChargeFailed(alerts);
        }
        // Exactly two alerts are expected, and the declined one comes second.
        assertEquals(2, alerts.size(), alerts.toString());
        assertTrue(alerts.get(1).startsWith("Charge Failed: Card declined"), alerts.get(1));
        assertFalse(entry.isPaid());
        // The window stays in the detail phase, where Charge can be pressed again.
        assertEquals(List.of("showLoading", "hideLoading"), host.calls);
        // Nothing is left queued after the declined charge.
        assertEquals(0, state.getUnsavedDataEventCount());
    }

    @Test
    void aChargeUploadsTheTickedSegmentsFirst() throws Exception {
        EventState state = weekendOfTwoDays();
        UIEventSegment saturday = state.segments.get(0);
        UIEventSegment sunday = state.segments.get(1);
        UIEventEntry entry = addEntry(state, 2);
        entry.addSegment(saturday.getId());
        UIDeferredPayment dp = new UIDeferredPayment(new DeferredPaymentSchema().id(1L).entryId(2L).status("PE").amountCents(3500));
        state.deferredPayments.add(dp);
        Host host = new Host();

        try (AlertAnswerer answerer = new AlertAnswerer()) {
            // Both days are ticked while the entry holds only Saturday, and a deferred payment
            // puts the determinator in charge mode.
            onFx(() -> new ChargeExecutor(state, ownerStage(), host, e -> host.calls.add("paymentLink")).chargeEntry(entry,
                    new PaymentStatusDeterminator(state.event.getPaymentOptions(), state.segments, 1L, false, dp, List.of(), Set.of(1L, 2L), Set.of()),
                    Map.of(saturday, true, sunday, true), false, true));
            awaitChargeFailed(answerer.seen);
        }
        // The ticked Sunday is part of the entry and uploaded before the (declined) charge.
        assertTrue(entry.hasSegment(sunday.getId()));
        // The segment change queued before the charge was sent, even though the charge itself was
        // declined.
        assertEquals(0, state.getUnsavedDataEventCount());
    }
}
