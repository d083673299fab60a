package com.dormerix.timer.windows;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.ShortcutManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Queues several cars for auto-timing at once (Tools > Bulk Queue Tool). The car numbers are typed
 * in running order; each one is queued by the same rules as the times table's Queue button. Built
 * in the constructor, shown by showWindow.
 */
public class BulkQueueWindow {
    private final EventState eventState;
    private final Stage stage;

    public BulkQueueWindow(EventState eventState) {
        this.eventState = eventState;
        this.stage = StageProvider.createStage();
        VBox content = new VBox(10.0);
        content.setPadding(new Insets(20.0));

        Label numbersLabel = new Label("Car numbers in running order (separated by spaces, commas or new lines):");
        numbersLabel.setWrapText(true);
        TextArea numbersArea = new TextArea();
        numbersArea.setPrefRowCount(4);
        numbersArea.setWrapText(true);

        Label resultLabel = new Label();
        resultLabel.setWrapText(true);

        Button queueButton = new Button("Queue Cars");
        queueButton.setOnAction(e -> {
            List<String> lines = queueAll(numbersArea.getText());
            if (lines != null) {
                resultLabel.setText(String.join("\n", lines));
                numbersArea.clear();
            }
        });
        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> StageCloseManager.close(stage));

        content.getChildren().addAll(numbersLabel, numbersArea, new HBox(10, queueButton, closeButton), resultLabel);

        Scene scene = new Scene(content, 500, 400);
        ShortcutManager shortcutManager = new ShortcutManager(scene);
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ESCAPE), "Close", () -> StageCloseManager.close(stage)));

        stage.setTitle("Bulk Queue - " + eventState.event.toString());
        stage.setScene(scene);
    }

    public void showWindow() {
        stage.show();
        Platform.runLater(stage::centerOnScreen);
    }

    /**
     * Queues the typed cars and returns one line per number telling what happened, or null when
     * nothing was done because no timing device is set up.
     */
    private List<String> queueAll(String text) {
        // As with the Queue button, queueing needs a configured timing device.
        if (GlobalState.getInstance().autoTimingConfig == null) {
            if (AlertHelper.confirm("Timing Not Setup", "Timing device not setup. Setup now?")) {
                new AutoTimingConfigWindow().show();
            }
            return null;
        }

        List<String> lines = new ArrayList<>();
        for (UIEventEntry entry : resolve(eventState, text, lines)) {
            if (isQueued(entry) && !AlertHelper.confirm("Car Already Queued", String.format("Entry %s already queued. This is probably a mistake.\n\nAre you sure you want to queue this car up twice?", entry.toReadable(eventState)))) {
                lines.add(entry.toReadable(eventState) + ": skipped, already queued");
                continue;
            }
            UIRunResult runResult = queueEntry(eventState, entry);
            lines.add(String.format("%s: queued, run %d", entry.toReadable(eventState), runResult.getRunNumber()));
        }
        return lines;
    }

    /**
     * The entries for the typed numbers, in the typed order. A number with no entry, or with
     * several entries and none picked for it before, is reported in problems instead.
     */
    static List<UIEventEntry> resolve(EventState eventState, String text, List<String> problems) {
        List<UIEventEntry> entries = new ArrayList<>();
        for (String word : text.trim().split("[\\s,]+")) {
            if (word.isEmpty()) {
                continue;
            }
            int number;
            try {
                number = Integer.parseInt(word);
            } catch (NumberFormatException e) {
                problems.add(word + ": not a car number");
                continue;
            }
            List<UIEventEntry> found = UIEventEntry.getAllByVehicleNumber(eventState, number);
            if (found.size() == 1) {
                entries.add(found.get(0));
            } else if (found.isEmpty()) {
                problems.add("#" + number + ": no entry");
            } else if (found.contains(eventState.lastSelectedByNumber.get(number))) {
                // Several entries share the number: the one last picked for it in the entry
                // prompt is taken.
                entries.add(eventState.lastSelectedByNumber.get(number));
            } else {
                problems.add("#" + number + ": " + found.size() + " entries share this number, queue it with the Queue button");
            }
        }
        return entries;
    }

    /**
     * An auto-timed run of the entry still without a time means the car is already queued.
     */
    private boolean isQueued(UIEventEntry entry) {
        for (UIRunResult runResult : eventState.runResults) {
            if (runResult.isAutoTiming() && runResult.getDurationMs() == null && Objects.equals(runResult.getEntryId(), entry.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a queued run for the entry: pending commit, state "Q", queue position one past the
     * highest held by any run, run number one past the entry's run count for today.
     */
    static UIRunResult queueEntry(EventState eventState, UIEventEntry entry) {
        UIRunResult runResult = new UIRunResult(entry.getId(), new CreateRunResultSchema().eventId(eventState.eventId), ID.createLocal());
        runResult.isPendingCommit = true;
        runResult.isAutoTiming = true;
        runResult.setState("Q");

        int highestQueuePosition = 0;
        for (UIRunResult rr : eventState.runResults) {
            Integer pos = rr.getQueueOrder();
            if (pos != null && pos > highestQueuePosition) {
                highestQueuePosition = pos;
            }
        }

        runResult.setRunNumber(entry.getRunCount(eventState, LocalDate.now()) + 1);
        runResult.setQueueOrder(highestQueuePosition + 1);
        runResult.setWhen(Dates.formatForServer(LocalDateTime.now()));
        AppEvent.newRunResult(eventState, runResult, "from queued");
        return runResult;
    }
}
