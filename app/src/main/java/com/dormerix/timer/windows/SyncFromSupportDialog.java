/*
 * show opens the modal dialog and requests the prepared updates, and showUpdates lists each one by
 * type and object id. Apply passes the stored list to the static apply, which walks it in order
 * and routes each kind of change to the matching AppEvent local method. The Apply handler then
 * saves the state once, closes the dialog and reports the applied count against the total. The
 * updates field is set only when showUpdates gets a non-empty list, and Apply stays disabled until
 * then, so the handler never reads a null list.
 */
package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetEventUpdateSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Logger;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.AlertHelper;

import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Fetches the changes support has prepared for this event on the server and applies them (Help >
 * Sync From Support). Support prepares them in the form of the event's update log; entries, times
 * and penalties are applied by the same rules as the live tail. They are already on the server, so
 * they are saved locally and not uploaded. Built in the constructor, shown (and fetched) by show.
 */
public class SyncFromSupportDialog {
    /**
     * Receives every applied change and supplies the event id for the fetch.
     */
    private final EventState eventState;
    private final Stage stage;
    private final Label statusLabel = new Label("Fetching changes prepared by support...");
    private final ListView<String> changesView = new ListView<>();
    private final Button applyButton = new Button("Apply Changes");
    /**
     * Set only by showUpdates, and only with a non-empty list; read by the Apply handler.
     */
    private List<GetEventUpdateSchema> updates;

    public SyncFromSupportDialog(EventState eventState) {
        this.eventState = eventState;
        this.stage = StageProvider.createStage();
        StageProvider.configureAsModal(stage);

        statusLabel.setWrapText(true);
        // Off until showUpdates has a non-empty list, which also keeps the handler from seeing a
        // null updates.
        applyButton.setDisable(true);
        applyButton.setOnAction(e -> {
            int applied = apply(eventState, updates);
            // apply does not save, so this single save persists all the applied changes together.
            eventState.save();
            StageCloseManager.close(stage);
            // For example, 5 updates where one ENTRY_UPDATED names an entry not held here gives "4
            // of 5 changes applied."
            AlertHelper.showInfo("Sync From Support", String.format("%d of %d changes applied.", applied, updates.size()));
        });
        Button cancelButton = new Button("Cancel");
        cancelButton.setOnAction(e -> StageCloseManager.close(stage));

        VBox root = new VBox(10, statusLabel, changesView, new HBox(10, applyButton, cancelButton));
        root.setPadding(new Insets(20));
        // The list takes the spare height when the dialog is resized.
        VBox.setVgrow(changesView, Priority.ALWAYS);

        stage.setTitle("Sync From Support - " + eventState.event.toString());
        stage.setScene(new Scene(root, 500, 400));
    }

    public void show() {
        stage.show();
        Platform.runLater(stage::centerOnScreen);

        try {
            // The fetch starts only when the dialog is shown, not in the constructor.
            API.instance.dormerixApiSupportApiListSupportUpdatesAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, eventState.eventId, new ApiCallback<>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    Logger.log("SyncFromSupportDialog", "Failed to fetch support changes: " + e.getMessage());
                    // A failure leaves Apply disabled and the list empty; there is no retry inside
                    // the dialog.
                    Platform.runLater(() -> statusLabel.setText("The changes could not be fetched. Please check your connection and try again."));
                }

                @Override
                public void onSuccess(List<GetEventUpdateSchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
                    Platform.runLater(() -> showUpdates(result));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                }
            });
        } catch (ApiException e) {
            Logger.log("SyncFromSupportDialog", "Failed to fetch support changes: " + e.getMessage());
            // This synchronous failure sets the label directly, without runLater, on the thread
            // that called show.
            statusLabel.setText("The changes could not be fetched.");
        }
    }

    private void showUpdates(List<GetEventUpdateSchema> result) {
        // Both null and empty mean there is nothing to apply, so updates stays null and Apply
        // stays disabled.
        if (result == null || result.isEmpty()) {
            statusLabel.setText("Support has prepared no changes for this event.");
            return;
        }
        updates = result;
        statusLabel.setText(String.format("Support has prepared %d changes for this event:", result.size()));
        for (GetEventUpdateSchema update : result) {
            // Each row is the type followed by the object id, for example ENTRY_UPDATED 17.
            changesView.getItems().add(update.getType() + " " + update.getObjectId());
        }
        applyButton.setDisable(false);
    }

    /**
     * Applies the entry, run and penalty changes and returns how many were applied; other kinds,
     * and updates or deletes of records not held here, are skipped. Published on the event bus,
     * not uploaded and not saved.
     */
    static int apply(EventState eventState, List<GetEventUpdateSchema> updates) {
        // Counts only the changes actually handed to AppEvent.
        int applied = 0;
        for (GetEventUpdateSchema update : updates) {
            long objectId = update.getObjectId();
            // All three lookups run for every update, whatever its type, against the state's lists
            // as they stand at that point in the loop.
            UIEventEntry entry = findEntry(eventState, objectId);
            UIRunResult run = findRun(eventState, objectId);
            UIPenalty penalty = findPenalty(eventState, objectId);
            switch (update.getType()) {
                // A created record is built from the create payload with objectId as its id, and
                // is added without any lookup.
                case ENTRY_CREATED -> AppEvent.newEventEntryLocalNoSave(eventState, new UIEventEntry(UIEventEntry.convertCreateToGet(objectId, update.getData().getEntryCreate())));
                case ENTRY_UPDATED -> {
                    if (entry == null) {
                        // continue moves on to the next update and skips the applied++ below, so a
                        // missing record is not counted.
                        continue;
                    }
                    entry.updateFrom(update.getData().getEntryUpdate());
                    AppEvent.editEventEntryLocalNoSave(eventState, entry);
                }
                case ENTRY_DELETED -> {
                    if (entry == null) {
                        continue;
                    }
                    AppEvent.deleteEventEntryLocalNoSave(eventState, entry);
                }
                case RUN_RESULT_CREATED -> AppEvent.newRunResultLocalNoSave(eventState, new UIRunResult(UIRunResult.convertCreateToGet(objectId, update.getData().getRunResultCreate())));
                case RUN_RESULT_UPDATED -> {
                    if (run == null) {
                        continue;
                    }
                    run.updateFrom(update.getData().getRunResultUpdate());
                    AppEvent.editRunResultLocalNoSave(eventState, run);
                }
                case RUN_RESULT_DELETED -> {
                    if (run == null) {
                        continue;
                    }
                    AppEvent.deleteRunResultLocalNoSave(eventState, run);
                }
                case PENALTY_CREATED -> AppEvent.newPenaltyLocalNoSave(eventState, new UIPenalty(UIPenalty.convertCreateToGet(objectId, update.getData().getPenaltyCreate())));
                case PENALTY_UPDATED -> {
                    if (penalty == null) {
                        continue;
                    }
                    penalty.updateFrom(update.getData().getPenaltyUpdate());
                    AppEvent.editPenaltyLocalNoSave(eventState, penalty);
                }
                case PENALTY_DELETED -> {
                    if (penalty == null) {
                        continue;
                    }
                    AppEvent.deletePenaltyLocalNoSave(eventState, penalty);
                }
                // Any type without a case here is logged and not counted.
                default -> {
                    Logger.log("SyncFromSupportDialog", "Support change not applied: " + update.getType() + " " + objectId);
                    continue;
                }
            }
            // Reached only by the cases that did not continue.
            applied++;
        }
        return applied;
    }

    /**
     * A linear scan of the state's entries: the first matching id wins, and null means no entry
     * has that id.
     */
    static private UIEventEntry findEntry(EventState eventState, long id) {
        for (UIEventEntry entry : eventState.entries) {
            if (Long.valueOf(id).equals(entry.getId().id)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The same scan over the state's run results.
     */
    static private UIRunResult findRun(EventState eventState, long id) {
        for (UIRunResult run : eventState.runResults) {
            if (Long.valueOf(id).equals(run.getId().id)) {
                return run;
            }
        }
        return null;
    }

    /**
     * The same scan over the state's penalties.
     */
    static private UIPenalty findPenalty(EventState eventState, long id) {
        for (UIPenalty penalty : eventState.penalties) {
            if (Long.valueOf(id).equals(penalty.getId().id)) {
                return penalty;
            }
        }
        return null;
    }
}
