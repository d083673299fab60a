/*
 * Builds and shows a window for entering one run time for an entry, with optional penalties, and
 * hands the outcome to a callback. The constructor prepares a new UIRunResult for the next run
 * number and a PenaltyManager bound to it. Save, Save + Add Another and Cancel are created through
 * ShortcutManager, so each also has a key binding. saveCurrent parses the time, stamps and records
 * the run, applies penalties and calls the callback with the run, while Cancel calls it with null.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.ParsedTime;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class AddTimeWindow {
    private final Stage stage;
    private final TextField timeField;
    private Button penaltiesButton;
    private final EventState eventState;
    private final PenaltyManager penaltyManager;
    private final Callback<UIRunResult> callback;
    /**
     * Created once per window, so penalties edited before saving belong to this run.
     */
    private final UIRunResult newRunResult;

    public AddTimeWindow(
            EventState eventState,
            UIEventEntry uiEventEntry,
            UICompClass classOverride,
            Callback<UIRunResult> callback
    ) {
        this.eventState = eventState;
        this.stage = new Stage();
        this.callback = callback;

        BorderPane mainLayout = new BorderPane();
        HBox buttonBar = new HBox(10);
        VBox bottomContent = new VBox(10);
        VBox centerContent = new VBox(20);

        buttonBar.setAlignment(Pos.CENTER);

        bottomContent.getChildren().add(buttonBar);
        mainLayout.setCenter(centerContent);
        mainLayout.setBottom(bottomContent);
        mainLayout.setPadding(new Insets(10.0));

        Scene scene = new Scene(mainLayout, 730.0, 300.0);
        // The run gets a locally created ID and the current event's ID. Its number follows the
        // entry's existing runs, so an entry with 2 runs gets run 3.
        newRunResult = new UIRunResult(uiEventEntry.getId(), new CreateRunResultSchema().eventId(eventState.eventId), ID.createLocal());
        newRunResult.setRunNumber(uiEventEntry.getRunCount(eventState) + 1);
        // A class picked for this run wins over the entry's class; null keeps the entry's class.
        if (classOverride != null) {
            newRunResult.setCompClassId(classOverride.getId());
        }

        ShortcutManager shortcutManager = new ShortcutManager(scene);
        // Lets Ctrl+Enter and Alt+Enter fire while the cursor is in the time field.
        shortcutManager.setAllowHandleInTextInputs(true);

        final String uiEventEntryString = uiEventEntry.toReadable(eventState);
        List<FormField> forms = new ArrayList<>();
        TextField eventTextField = new TextField();
        eventTextField.setEditable(false);
        eventTextField.setText(uiEventEntryString);
        timeField = new TextField();

        Button saveButton = shortcutManager.createButton(
                new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN),
                "Save",
                () -> {
                    // An invalid time keeps the window open with what was typed.
                    if (!saveCurrent()) {
                        return;
                    }
                    StageCloseManager.close(stage);
                }
        );
        // Alt+Enter saves, closes and opens a fresh window for the same entry, class override and
        // callback. That window computes its run number again from the entry's run count.
        shortcutManager.add(new ShortcutManager.Shortcut(
                new KeyCodeCombination(KeyCode.ENTER, KeyCombination.ALT_DOWN),
                "Save + Add Another for Same Entry",
                () -> {
                    if (!saveCurrent()) {
                        return;
                    }
                    StageCloseManager.close(stage);
                    new AddTimeWindow(eventState, uiEventEntry, classOverride, callback);
                }
        ));
        // Starts with no existing penalties and is bound to newRunResult, so the apply call in
        // saveCurrent acts on this run.
        penaltyManager = new PenaltyManager(eventState, false, uiEventEntry.getId(), newRunResult, new ArrayList<>(0));
        KeyCodeCombination penaltiesCombo = new KeyCodeCombination(KeyCode.P, KeyCombination.CONTROL_DOWN);
        penaltiesButton = shortcutManager.createButton(
                penaltiesCombo,
                "Penalties",
                () -> new PenaltiesWindow(penaltyManager, didChange -> {
                    if (didChange) {
                        penaltiesButton.setText(String.format("[%s] Penalties (%s)", penaltiesCombo.getName(), UIPenalty.humanReadableFormat(penaltyManager.getFinalPenalties())));
                    }
                })
        );

        forms.add(new FormField("Entry", eventTextField, null));
        forms.add(new FormField("Time", timeField, null));
        forms.add(new FormField("Penalties", penaltiesButton, null));

        SimpleForm formEl = new SimpleForm(forms);
        centerContent.getChildren().add(formEl);

        Button cancelButton = shortcutManager.createButton(
                new KeyCodeCombination(KeyCode.ESCAPE),
                "Cancel",
                () -> {
                    // Closes first, then reports null so the caller knows no run was added.
                    StageCloseManager.close(stage);
                    callback.call(null);
                },
                false
        );

        buttonBar.getChildren().addAll(saveButton, cancelButton);
        bottomContent.getChildren().add(shortcutManager.createStatusBar());

        stage.setTitle(String.format("Add Time For %s", uiEventEntryString));
        stage.setScene(scene);
        stage.show();

        // Focus goes to the time field after show, so the user can start typing at once.
        timeField.requestFocus();
    }

    /**
     * On an unparseable time, this shows an error and returns false without recording a run,
     * applying penalties or calling the callback.
     */
    private boolean saveCurrent() {
        ParsedTime parsed = new ParsedTime(timeField.getText());
        parsed.parse();
        if (!parsed.isValid()) {
            ErrorDialog.showAndWait("Invalid Time", "Invalid Time Entered", "That time is invalid.\nExample valid values: 100, 100s, 1m30s");
            return false;
        }

        // The duration and the current time, in server format, are set before the run is recorded
        // through AppEvent.newRunResult. Penalties are applied afterwards, and the callback
        // receives this same object.
        newRunResult.setDuration(parsed.getTimeMS());
        String when = Dates.formatForServer(LocalDateTime.now());
        newRunResult.setWhen(when);
        AppEvent.newRunResult(eventState, newRunResult);
        penaltyManager.apply();
        callback.call(newRunResult);
        return true;
    }
}
