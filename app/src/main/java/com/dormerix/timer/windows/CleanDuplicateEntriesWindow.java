/*
 * Builds a window that lists groups of entries sharing a driver name and class, gives each entry a
 * checkbox, and deletes the checked entries once the user confirms. findDuplicates supplies the
 * groups. The constructor leaves one entry per group unchecked and keeps two parallel lists,
 * pairing each checkbox with its entry at the same index, which the delete action reads. Deletion
 * goes through AppEvent one entry at a time, and then the window closes. Nothing appears until
 * showWindow is called.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * Finds entries of the same driver in the same class (Tools > Clean Duplicate Entries) and deletes
 * the ones the user leaves checked. In each group every entry but the one with the most runs starts
 * checked. Built in the constructor, shown by showWindow.
 */
public class CleanDuplicateEntriesWindow {
    private final Stage stage;
    private final BorderPane root = new BorderPane();

    public CleanDuplicateEntriesWindow(EventState eventState) {
        this.stage = StageProvider.createStage();
        Scene scene = new Scene(root, 700, 500);

        VBox content = new VBox(10.0);
        content.setPadding(new Insets(20.0));
        Label descriptionLabel = new Label("Entries of the same driver in the same class. Checked entries will be deleted.");
        descriptionLabel.setWrapText(true);
        content.getChildren().add(descriptionLabel);

        List<CheckBox> checkBoxes = new ArrayList<>();
        List<UIEventEntry> checkBoxEntries = new ArrayList<>();
        List<List<UIEventEntry>> groups = findDuplicates(eventState);
        for (List<UIEventEntry> group : groups) {
            // The kept entry is the first one with the most runs, because only a strictly higher
            // count replaces it. With run counts 2, 5, 5, the second entry stays unchecked and the
            // first and third start checked.
            UIEventEntry keep = group.get(0);
            for (UIEventEntry entry : group) {
                if (entry.getRunCount(eventState) > keep.getRunCount(eventState)) {
                    keep = entry;
                }
            }

            // The title shows the first entry's name as stored, not the lowercased form used for
            // grouping.
            Text groupTitle = new Text(group.get(0).getDriverName(eventState));
            groupTitle.setFont(Font.font("Arial", FontWeight.BOLD, 14));
            content.getChildren().add(groupTitle);
            for (UIEventEntry entry : group) {
                int runs = entry.getRunCount(eventState);
                CheckBox checkBox = new CheckBox(String.format("%s (%d %s)", entry.toReadable(eventState, true, true, null), runs, runs == 1 ? "run" : "runs"));
                checkBox.setSelected(entry != keep);
                // checkBoxes and checkBoxEntries grow together, so index i in one always matches
                // index i in the other, and the delete action depends on that pairing.
                checkBoxes.add(checkBox);
                checkBoxEntries.add(entry);
                content.getChildren().add(checkBox);
            }
        }
        if (groups.isEmpty()) {
            content.getChildren().add(new Label("No duplicate entries found."));
        }

        Button deleteButton = new Button("Delete Checked Entries");
        // With no groups there are no checkboxes, so the button is disabled instead of being left
        // to do nothing.
        deleteButton.setDisable(groups.isEmpty());
        deleteButton.setOnAction(e -> {
            List<UIEventEntry> toDelete = new ArrayList<>();
            for (int i = 0; i < checkBoxes.size(); i++) {
                if (checkBoxes.get(i).isSelected()) {
                    toDelete.add(checkBoxEntries.get(i));
                }
            }
            // If nothing is checked or the user declines the count, nothing is deleted and the
            // window stays open.
            if (toDelete.isEmpty() || !AlertHelper.confirm("Delete Entries", String.format("Delete %d entries?", toDelete.size()))) {
                return;
            }
            for (UIEventEntry entry : toDelete) {
                AppEvent.deleteEventEntry(eventState, entry);
            }
            StageCloseManager.close(stage);
        });
        Button cancelButton = new Button("Cancel");
        cancelButton.setOnAction(e -> StageCloseManager.close(stage));
        HBox buttonBox = new HBox(10, deleteButton, cancelButton);
        buttonBox.setPadding(new Insets(10.0, 20.0, 20.0, 20.0));

        root.setCenter(new ScrollPane(content));
        root.setBottom(buttonBox);

        ShortcutManager shortcutManager = new ShortcutManager(scene);
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ESCAPE), "Close", () -> StageCloseManager.close(stage)));

        stage.setTitle("Clean Duplicate Entries - " + eventState.event.toString());
        stage.setScene(scene);
    }

    public void showWindow() {
        stage.show();
        Platform.runLater(stage::centerOnScreen);
    }

    /**
     * Groups of two or more entries with the same class and the same driver name (ignoring case
     * and surrounding spaces), in entry order. Entries without a driver name are left out.
     */
    static List<List<UIEventEntry>> findDuplicates(EventState eventState) {
        // LinkedHashMap keeps the groups in the order their first entry appears in
        // eventState.entries.
        Map<List<Object>, List<UIEventEntry>> byDriverAndClass = new LinkedHashMap<>();
        for (UIEventEntry entry : eventState.entries) {
            String driverName = entry.getDriverName(eventState);
            if (driverName == null || driverName.isBlank()) {
                continue;
            }
            // A two-element list works as a compound key because List equality and hash codes go
            // by element. A null class id is a valid element, so entries without a class group
            // with each other. For example, " Ann Lee" and "ann lee " in the same class land in
            // one group.
            List<Object> key = Arrays.asList(driverName.trim().toLowerCase(Locale.ROOT), entry.getCompClassId());
            byDriverAndClass.computeIfAbsent(key, k -> new ArrayList<>()).add(entry);
        }

        List<List<UIEventEntry>> groups = new ArrayList<>();
        for (List<UIEventEntry> group : byDriverAndClass.values()) {
            // A single entry is not a duplicate, so one-entry groups are dropped.
            if (group.size() > 1) {
                groups.add(group);
            }
        }
        return groups;
    }
}
