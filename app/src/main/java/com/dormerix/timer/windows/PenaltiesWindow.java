package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.ui.ParsedTime;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Editor for the penalties staged in a PenaltyManager: cones, DNF and time penalties can be added,
 * edited and removed. It never applies them; onClose gets true on Save, and the caller then calls
 * apply(). Cancel or closing the window drops this window's changes and reports false. Shown from
 * the constructor.
 */
public class PenaltiesWindow {
    private final Stage stage;
    private final PenaltyManager penaltyManager;
    private final ObservableList<UIPenalty> items = FXCollections.observableArrayList();
    private final ListView<UIPenalty> listView = new ListView<>(items);
    private final TextField durationField = new TextField();
    private final TextField noteField = new TextField();
    private boolean reported = false;

    public PenaltiesWindow(PenaltyManager penaltyManager, Callback<Boolean> onClose) {
        this.penaltyManager = penaltyManager;
        // What was staged when the window opened, so Cancel can go back to it.
        final List<UIPenalty> atOpen = penaltyManager.getFinalPenalties();

        stage = StageProvider.createStage();
        StageProvider.configureAsModal(stage);
        stage.setTitle("Penalties");

        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));
        Scene scene = new Scene(root, 560, 420);
        ShortcutManager shortcutManager = new ShortcutManager(scene);
        // Shortcuts with Ctrl may fire while the Time or Note field has focus; plain keys (C, X, D,
        // Delete) stay with the field. The stage's filter runs before the manager's on the scene.
        stage.addEventFilter(KeyEvent.KEY_RELEASED, e -> shortcutManager.setAllowHandleInTextInputs(e.isControlDown()));

        listView.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(UIPenalty penalty, boolean empty) {
                super.updateItem(penalty, empty);
                setText(empty || penalty == null ? null : describe(penalty));
            }
        });
        listView.setPlaceholder(new Label("No penalties"));
        // Selecting a penalty puts its values into the fields for editing.
        listView.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
            if (nv != null) {
                durationField.setText(nv.getDurationMS() != null ? String.valueOf(nv.getDurationMS() / 1000.0) : "");
                noteField.setText(nv.getNote() != null ? nv.getNote() : "");
            }
        });

        durationField.setPromptText("Seconds, e.g. 2 or 1m30s");
        noteField.setPromptText("Note");
        SimpleForm form = new SimpleForm(List.of(
                new FormField("Time", durationField, "Time penalty or new time of the selected penalty"),
                new FormField("Note", noteField, null)));

        FlowPane actions = new FlowPane(10, 10);
        if (penaltyManager.isConesEnabled()) {
            actions.getChildren().add(shortcutManager.createButton(new KeyCodeCombination(KeyCode.C), "+ Cone", () -> {
                penaltyManager.addCone();
                refresh();
            }));
            actions.getChildren().add(shortcutManager.createButton(new KeyCodeCombination(KeyCode.X), "- Cone", () -> {
                penaltyManager.removeCone();
                refresh();
            }));
        }
        actions.getChildren().add(shortcutManager.createButton(new KeyCodeCombination(KeyCode.D), "DNF", () -> {
            penaltyManager.addDNF(blankToNull(noteField.getText()));
            refresh();
        }));
        actions.getChildren().add(shortcutManager.createButton(new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN), "Add Time Penalty", () -> {
            Integer ms = parseDuration();
            if (ms != null) {
                penaltyManager.addPenalty("time", ms, blankToNull(noteField.getText()));
                refresh();
            }
        }));
        actions.getChildren().add(shortcutManager.createButton(new KeyCodeCombination(KeyCode.U, KeyCombination.CONTROL_DOWN), "Update Selected", () -> {
            UIPenalty selected = listView.getSelectionModel().getSelectedItem();
            if (selected == null) {
                return;
            }
            // An empty time field leaves the penalty without a time, as a DNF has.
            Integer ms = null;
            if (!durationField.getText().isBlank()) {
                ms = parseDuration();
                if (ms == null) {
                    return;
                }
            }
            penaltyManager.editPenalty(selected, ms, blankToNull(noteField.getText()));
            refresh();
        }));
        actions.getChildren().add(shortcutManager.createButton(new KeyCodeCombination(KeyCode.DELETE), "Remove Selected", () -> {
            UIPenalty selected = listView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                penaltyManager.removePenalty(selected);
                refresh();
            }
        }));

        Button saveButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN), "Save", () -> {
            reported = true;
            StageCloseManager.close(stage);
            onClose.call(true);
        });
        Button cancelButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.ESCAPE), "Cancel", () -> StageCloseManager.close(stage), false);
        // Cancel, Escape and the window's close button all land here.
        StageCloseManager.addCloseListener(stage, s -> {
            if (!reported) {
                reported = true;
                penaltyManager.revertTo(atOpen);
                onClose.call(false);
            }
        });

        FlowPane bottomButtons = new FlowPane(10, 10, saveButton, cancelButton);
        bottomButtons.setAlignment(Pos.CENTER);
        VBox center = new VBox(10, listView, form, actions);
        root.setCenter(center);
        root.setBottom(new VBox(10, bottomButtons, shortcutManager.createStatusBar()));

        refresh();
        stage.setScene(scene);
        stage.show();
        Platform.runLater(stage::centerOnScreen);
    }

    private void refresh() {
        items.setAll(penaltyManager.getFinalPenalties());
    }

    /**
     * Null, after an error message, when the time field holds no valid time.
     */
    private Integer parseDuration() {
        ParsedTime parsed = new ParsedTime(durationField.getText()).parse();
        if (!parsed.isValid()) {
            ErrorDialog.showAndWait("Invalid Time", "Invalid Time Entered", "That time is invalid.\nExample valid values: 2, 2s, 1m30s");
            return null;
        }
        return parsed.getTimeMS();
    }

    /**
     * For example "Cone +2s" or "DNF (Manual DNF entry)".
     */
    static private String describe(UIPenalty penalty) {
        String type = penalty.getType();
        String text = "cone".equals(type) ? "Cone" : "dnf".equals(type) ? "DNF" : "Time";
        if (penalty.getDurationMS() != null) {
            text += " +" + penalty.readableDuration();
        }
        if (penalty.getNote() != null && !penalty.getNote().isEmpty()) {
            text += " (" + penalty.getNote() + ")";
        }
        return text;
    }

    static private String blankToNull(String text) {
        return text == null || text.isBlank() ? null : text.trim();
    }
}
