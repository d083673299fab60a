package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.fs.LogReader;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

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
import javafx.stage.Stage;

/**
 * Brings back deleted entries, times and penalties (Tools > Recover Deleted Data). The deleted
 * records are read from the event's log; the checked ones are added again as new records through
 * AppEvent, so they are uploaded like any other change. Built in the constructor, shown by show.
 */
public class RecoveryWizardWindow {
    /** The reason logged with a restored record, followed by the id it was deleted under. */
    static private final String RESTORED = "restored ";

    private final Stage stage;

    public RecoveryWizardWindow(EventState eventState) {
        this.stage = StageProvider.createStage();
        BorderPane root = new BorderPane();
        Scene scene = new Scene(root, 700, 500);

        VBox content = new VBox(8.0);
        content.setPadding(new Insets(20.0));
        Label descriptionLabel = new Label("Deleted records found in this event's log, oldest first. Check the ones to restore.");
        descriptionLabel.setWrapText(true);
        content.getChildren().add(descriptionLabel);

        List<AppEvent> deletions = findDeleted(eventState);
        List<CheckBox> checkBoxes = new ArrayList<>();
        for (AppEvent deletion : deletions) {
            CheckBox checkBox = new CheckBox(getKind(deletion) + ": " + deletion.toReadable(eventState));
            checkBoxes.add(checkBox);
            content.getChildren().add(checkBox);
        }
        if (deletions.isEmpty()) {
            content.getChildren().add(new Label("No deleted records found."));
        }

        Button restoreButton = new Button("Restore Checked");
        restoreButton.setDisable(deletions.isEmpty());
        restoreButton.setOnAction(e -> {
            List<AppEvent> chosen = new ArrayList<>();
            for (int i = 0; i < checkBoxes.size(); i++) {
                if (checkBoxes.get(i).isSelected()) {
                    chosen.add(deletions.get(i));
                }
            }
            if (chosen.isEmpty()) {
                return;
            }
            restore(eventState, chosen);
            StageCloseManager.close(stage);
            AlertHelper.showInfo("Data Restored", String.format("%d records restored.", chosen.size()));
        });
        Button cancelButton = new Button("Cancel");
        cancelButton.setOnAction(e -> StageCloseManager.close(stage));
        HBox buttonBox = new HBox(10, restoreButton, cancelButton);
        buttonBox.setPadding(new Insets(10.0, 20.0, 20.0, 20.0));

        root.setCenter(new ScrollPane(content));
        root.setBottom(buttonBox);

        ShortcutManager shortcutManager = new ShortcutManager(scene);
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ESCAPE), "Close", () -> StageCloseManager.close(stage)));

        stage.setTitle("Recover Deleted Data - " + eventState.event.toString());
        stage.setScene(scene);
    }

    public void show() {
        stage.show();
        Platform.runLater(stage::centerOnScreen);
    }

    static private String getKind(AppEvent deletion) {
        return switch (deletion.type) {
            case DeleteEntry, AddEntry -> "Entry";
            case DeleteRunResult, AddRunResult -> "Time";
            default -> "Penalty";
        };
    }

    /**
     * The logged deletions of entries, runs and penalties that the event does not hold again and
     * that were not restored, one per record (its last deletion), in log order.
     */
    static List<AppEvent> findDeleted(EventState eventState) {
        List<ID> entryIds = getIds(eventState.entries, UIEventEntry::getId);
        List<ID> runIds = getIds(eventState.runResults, UIRunResult::getId);
        List<ID> penaltyIds = getIds(eventState.penalties, UIPenalty::getId);

        // Keyed by kind and id, since an entry and a run may share a server id.
        Map<List<Object>, AppEvent> byRecord = new LinkedHashMap<>();
        LogReader.forEvent(eventState).processEvents(event -> {
            ID id = switch (event.type) {
                case DeleteEntry -> entryIds.contains(event.uiEventEntry.getId()) ? null : event.uiEventEntry.getId();
                case DeleteRunResult -> runIds.contains(event.uiRunResult.getId()) ? null : event.uiRunResult.getId();
                case DeletePenalty -> penaltyIds.contains(event.uiPenalty.getId()) ? null : event.uiPenalty.getId();
                default -> null;
            };
            if (id != null) {
                List<Object> key = List.of(getKind(event), id.toString());
                byRecord.remove(key);
                byRecord.put(key, event);
            } else if (event.reason != null && event.reason.startsWith(RESTORED)) {
                byRecord.remove(List.of(getKind(event), event.reason.substring(RESTORED.length())));
            }
        });
        return new ArrayList<>(byRecord.values());
    }

    /**
     * Adds the deleted records again under new local ids: entries first, then runs, then
     * penalties, so a restored run or penalty refers to its restored entry and run. References to
     * records the event holds are pointed at those records' own id holders. Each addition's reason
     * names the id the record was deleted under, so findDeleted no longer offers it.
     */
    static void restore(EventState eventState, List<AppEvent> deletions) {
        Map<ID, ID> restoredIds = new HashMap<>();
        List<ID> classIds = getIds(eventState.compClasses, UICompClass::getId);
        List<ID> vehicleIds = getIds(eventState.getVehicles(), UIVehicle::getId);

        for (AppEvent deletion : deletions) {
            if (deletion.type == AppEvent.AppEventType.DeleteEntry) {
                UIEventEntry old = deletion.uiEventEntry;
                UIEventEntry entry = new UIEventEntry(ID.createLocal(), old.toCreate(), relink(old.getVehicleId(), restoredIds, vehicleIds));
                entry.setCompClassId(relink(old.getCompClassId(), restoredIds, classIds));
                restoredIds.put(old.getId(), entry.getId());
                AppEvent.newEventEntry(eventState, entry, RESTORED + old.getId());
            }
        }

        List<ID> entryIds = getIds(eventState.entries, UIEventEntry::getId);
        for (AppEvent deletion : deletions) {
            if (deletion.type == AppEvent.AppEventType.DeleteRunResult) {
                UIRunResult old = deletion.uiRunResult;
                UIRunResult run = new UIRunResult(relink(old.getEntryId(), restoredIds, entryIds), old.toCreate(), ID.createLocal());
                run.setCompClassId(relink(old.getCompClassId(), restoredIds, classIds));
                restoredIds.put(old.getId(), run.getId());
                AppEvent.newRunResult(eventState, run, RESTORED + old.getId());
            }
        }

        List<ID> runIds = getIds(eventState.runResults, UIRunResult::getId);
        for (AppEvent deletion : deletions) {
            if (deletion.type == AppEvent.AppEventType.DeletePenalty) {
                UIPenalty old = deletion.uiPenalty;
                UIPenalty penalty = new UIPenalty(ID.createLocal(), old.toCreate(), relink(old.getRunResultId(), restoredIds, runIds), relink(old.getEntryId(), restoredIds, entryIds));
                AppEvent.newPenalty(eventState, penalty, RESTORED + old.getId());
            }
        }
    }

    static private <T> List<ID> getIds(List<T> items, Function<T, ID> getId) {
        List<ID> ids = new ArrayList<>();
        for (T item : items) {
            ids.add(getId.apply(item));
        }
        return ids;
    }

    static private ID findId(List<ID> held, ID id) {
        int index = held.indexOf(id);
        return index >= 0 ? held.get(index) : null;
    }

    /**
     * The holder to refer to: the restored record's new id, else the held record's own id, else
     * the logged one.
     */
    static private ID relink(ID old, Map<ID, ID> restoredIds, List<ID> held) {
        if (old == null) {
            return null;
        }
        if (restoredIds.containsKey(old)) {
            return restoredIds.get(old);
        }
        ID found = findId(held, old);
        return found != null ? found : old;
    }
}
