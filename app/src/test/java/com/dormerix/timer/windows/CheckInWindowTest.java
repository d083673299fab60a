/*
 * UI tests that drive CheckInWindow on the FX thread as a user would. They find stages by title
 * prefix through StageProvider and controls by CSS id, style class or button text, then fire
 * buttons and key events. Each test builds its own state under a different event id. Tests that
 * leave a Check In stage open close it through StageCloseManager, because stageTitled takes the
 * first open stage with that title and a leftover one would be matched instead.
 */
package com.dormerix.timer.windows;

import static com.dormerix.timer.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.timer.FxTestSupport;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

class CheckInWindowTest {
    @TempDir
    static Path dataDir;

    @BeforeAll
    static void startFx() throws Exception {
        FxTestSupport.start(dataDir);
    }

    static Stage stageTitled(String prefix) {
        // Returns the first open stage whose title starts with the prefix, or throws
        // NoSuchElementException when there is none.
        return StageProvider.getOpenStages().stream().filter(s -> s.getTitle().startsWith(prefix)).findFirst().orElseThrow();
    }

    static Button buttonNamed(Node root, String text) {
        // Casts every node with the button style class to Button and matches on the end of its
        // text, so labels with extra leading text still match.
        return (Button) root.lookupAll(".button").stream().filter(n -> ((Button) n).getText().endsWith(text)).findFirst().orElseThrow();
    }

    static void releaseEscape(Stage stage) {
        // Only a KEY_RELEASED event is sent, fired straight at the scene root with no matching
        // press.
        Event.fireEvent(stage.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ESCAPE, false, false, false, false));
    }

    @Test
    void escapeInTheDetailsGoesBackToTheSearchAndASecondOneCloses() throws Exception {
        EventState state = FxTestSupport.newState(402);
        UIEventEntry entry = new UIEventEntry(new GetEventEntrySchema().id(31L).eventId(402L).driverName("Robin Park").vehicleNumber(77).vehicleNumberDisplay("77"));
        state.entries.add(entry);
        AtomicReference<Stage> checkIn = new AtomicReference<>();
        onFx(() -> {
            // Opened with the entry given, the select button moves the window into the details for
            // that entry.
            new CheckInWindow(state, entry, e -> {});
            checkIn.set(stageTitled("Check In"));
            ((Button) checkIn.get().getScene().lookup("#checkin-select-button")).fire();
        });

        // A phase's shortcuts listen after a short delay.
        Thread.sleep(300);
        onFx(() -> releaseEscape(checkIn.get()));
        // After the first Escape the window is still open, and the select button is back, meaning
        // the search phase is showing again.
        assertTrue(checkIn.get().isShowing());
        assertNotNull(checkIn.get().getScene().lookup("#checkin-select-button"));

        // The wait is repeated because the search phase's shortcuts also start listening only
        // after the delay.
        Thread.sleep(300);
        onFx(() -> releaseEscape(checkIn.get()));
        assertFalse(checkIn.get().isShowing());
    }

    @Test
    void anEntryMadeFromCheckInIsRecordedOnce() throws Exception {
        EventState state = FxTestSupport.newState(401);
        AtomicReference<UIEventEntry> completed = new AtomicReference<>();

        onFx(() -> {
            // Opened without an entry, the window starts on the search. All form steps run in one
            // FX block, so the Add Entry stage exists when it is looked up.
            new CheckInWindow(state, completed::set);
            buttonNamed(stageTitled("Check In").getScene().getRoot(), "New Entry").fire();
            Node form = stageTitled("Add Entry").getScene().getRoot();
            ((TextField) form.lookup("#add-entry-number")).setText("77");
            ((TextField) form.lookup("#add-entry-driver")).setText("Robin Park");
            ((Button) form.lookup("#add-entry-button")).fire();
        });

        // Exactly one entry, not two, must result from the form and the completion callback
        // together.
        assertEquals(1, state.entries.size());
        UIEventEntry entry = state.entries.get(0);
        assertEquals("Robin Park", entry.getDriverName(state));
        assertEquals(77, entry.getVehicleNumber());
        assertSame(entry, completed.get());
        // Only one AddEntry event is queued for the new entry.
        assertEquals(List.of(AppEvent.AppEventType.AddEntry), state.getPendingEvents().stream().map(e -> e.type).toList());

        onFx(() -> StageCloseManager.close(stageTitled("Check In")));
    }

    @Test
    void backspaceInTheSearchFiltersAgain() throws Exception {
        EventState state = FxTestSupport.newState(403);
        state.entries.add(new UIEventEntry(new GetEventEntrySchema().id(32L).eventId(403L).driverName("Robin Park").vehicleNumber(77).vehicleNumberDisplay("77")));
        onFx(() -> {
            new CheckInWindow(state, e -> {});
            Node root = stageTitled("Check In").getScene().getRoot();
            TextField search = (TextField) root.lookup(".text-field");
            ListView<?> list = (ListView<?>) root.lookup(".list-view");
            // setText fires no key events. The text is set and the caret moved to the end, then a
            // KEY_TYPED event triggers the filtering the test checks.
            search.setText("Robi");
            search.end();
            Event.fireEvent(search, new KeyEvent(KeyEvent.KEY_TYPED, "n", "", KeyCode.UNDEFINED, false, false, false, false));
            assertEquals(1, list.getItems().size());
            search.setText("");
            // After the text is cleared, a typed backspace filters again. With empty text the list
            // ends up empty.
            Event.fireEvent(search, new KeyEvent(KeyEvent.KEY_TYPED, "\b", "", KeyCode.UNDEFINED, false, false, false, false));
            assertTrue(list.getItems().isEmpty());
            StageCloseManager.close(stageTitled("Check In"));
        });
    }

    @Test
    void tickingAnAddOnKeepsTheTickedPaidBox() throws Exception {
        EventState state = FxTestSupport.newState(404);
        // An add-on option, id 5, so the details show a check box for it next to Paid.
        state.event.getPaymentOptions().add(new EventPaymentOptionSchema().id(5L).cost(1200).type("CA").description("Lunch").isAddOn(true));
        UIEventEntry entry = new UIEventEntry(new GetEventEntrySchema().id(33L).eventId(404L).driverName("Robin Park").vehicleNumber(77).vehicleNumberDisplay("77").paidFlag(false));
        state.entries.add(entry);
        AtomicReference<List<CheckBox>> boxes = new AtomicReference<>();
        onFx(() -> {
            new CheckInWindow(state, entry, e -> {});
            Stage checkIn = stageTitled("Check In");
            ((Button) checkIn.getScene().lookup("#checkin-select-button")).fire();
            // CSS is applied before the lookup so that controls created by skins are in the scene
            // graph when lookupAll runs.
            checkIn.getScene().getRoot().applyCss();
            boxes.set(checkIn.getScene().getRoot().lookupAll(".check-box").stream().map(n -> (CheckBox) n).toList());
        });
        // The Paid box comes first, the add-on after it.
        onFx(() -> {
            // The ticks run in a separate FX block from the lookup. Paid is ticked first, then the
            // add-on.
            boxes.get().get(0).setSelected(true);
            boxes.get().get(1).setSelected(true);
        });
        // An empty FX block lets any follow-up work posted by the ticks run before the check.
        onFx(() -> {});
        assertTrue(boxes.get().get(0).isSelected());
        onFx(() -> StageCloseManager.close(stageTitled("Check In")));
    }
}
