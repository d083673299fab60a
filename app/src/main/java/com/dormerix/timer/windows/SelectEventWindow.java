/*
 * Opens a list window whose constructor starts an asynchronous request for the account's events,
 * so the list may fill before or after showWindow is called. Both the result and any failure are
 * moved onto the FX thread with Platform.runLater before they touch the list or the label. The
 * Open button, Enter and a double-click all lead to openSelected. openSelected either passes a
 * state saved on this machine to the callback, or runs a DownloadWindow first. The window closes
 * only once the callback has been given a state, and a 401 replaces it with sign-in followed by a
 * fresh copy of itself.
 */
package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.EventSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;
import com.dormerix.timer.DormeRixApplication;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Lists the signed-in account's events from the cloud and hands back the chosen one's state: the
 * state saved on this machine, or, for an event not opened here before, a new state filled by a
 * download. The constructor builds the window and starts fetching the list; showWindow shows it.
 */
public class SelectEventWindow {
    /**
     * Receives the chosen event's state; it is also passed on to the replacement window that opens
     * after a forced sign-in.
     */
    private final Callback<EventState> onSelected;
    private final Stage stage;
    private final ListView<UIEvent> eventList = new ListView<>();
    private final Label statusLabel = new Label("Loading events...");
    private final Button openButton = new Button("Open");

    public SelectEventWindow(Callback<EventState> onSelected) {
        this.onSelected = onSelected;
        this.stage = StageProvider.createStage();

        // Only a primary-button double-click opens; single clicks just select, and the null check
        // in openSelected covers a double-click on an empty row.
        eventList.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                openSelected();
            }
        });
        openButton.setDefaultButton(true);
        // Keeps Open disabled while nothing is selected; openSelected unbinds this for the length
        // of a download and binds it again on failure.
        openButton.disableProperty().bind(eventList.getSelectionModel().selectedItemProperty().isNull());
        openButton.setOnAction(e -> openSelected());
        Button cancelButton = new Button("Cancel");
        cancelButton.setCancelButton(true);
        // Cancel, which Escape also fires as the cancel button, closes without calling onSelected.
        cancelButton.setOnAction(e -> StageCloseManager.close(stage));

        HBox buttons = new HBox(10, openButton, cancelButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        statusLabel.setWrapText(true);
        VBox content = new VBox(10, new Label("Choose the event to open:"), eventList, statusLabel, buttons);
        content.setPadding(new Insets(15));

        stage.setTitle("Race Timing - Select Event");
        stage.setScene(new Scene(new BorderPane(content), 520, 420));

        // Started last so that every control the callbacks touch already exists.
        loadEvents();
    }

    public void showWindow() {
        stage.show();
        // Centering is deferred until after show has laid out the stage.
        Platform.runLater(stage::centerOnScreen);
    }

    /**
     * The events in the cloud's order. A refused token (the cloud no longer knows it) leads back to sign-in,
     * after which the list opens again.
     */
    private void loadEvents() {
        GlobalState globalState = GlobalState.getInstance();
        ApiCallback<List<EventSchema>> callback = new ApiCallback<>() {
            @Override
            public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                Platform.runLater(() -> {
                    // A 401 means the stored token is refused. It is cleared and saved so it is
                    // not sent again, sign-in opens with a follow-up that builds a new list window
                    // with the same callback, and this window closes.
                    if (e.getCode() == 401) {
                        globalState.token = null;
                        globalState.save();
                        DormeRixApplication.showSignIn(() -> new SelectEventWindow(onSelected).showWindow());
                        StageCloseManager.close(stage);
                        return;
                    }
                    // Any other error only shows its message; the list stays empty and there is no
                    // retry inside this window.
                    statusLabel.setText("Could not load the events: " + e.getMessage());
                });
            }

            @Override
            public void onSuccess(List<EventSchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
                Platform.runLater(() -> {
                    List<UIEvent> events = new ArrayList<>();
                    // Each schema is wrapped in a UIEvent, keeping the cloud's order.
                    for (EventSchema event : result) {
                        events.add(new UIEvent(event));
                    }
                    eventList.getItems().setAll(events);
                    // An empty string clears the loading text once there are events to show.
                    statusLabel.setText(events.isEmpty() ? "This account has no events." : "");
                });
            }

            @Override
            public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
            }

            @Override
            public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
            }
        };
        try {
            API.instance.dormerixApiEventApiListMyEventsAsync(globalState.deviceCode, globalState.token, callback);
        } catch (ApiException e) {
            callback.onFailure(e, e.getCode(), null);
        }
    }

    /**
     * A saved state is handed back at once. A new one is downloaded (and saved) first; it is
     * handed back only when the download succeeded, otherwise the list stays open.
     */
    private void openSelected() {
        UIEvent event = eventList.getSelectionModel().getSelectedItem();
        if (event == null) {
            return;
        }

        // A state saved on this machine is used as is, and nothing is downloaded.
        EventState saved = EventState.load(event.getId());
        if (saved != null) {
            onSelected.call(saved);
            StageCloseManager.close(stage);
            return;
        }

        EventState state = new EventState(event);
        // The disable property is bound, and JavaFX refuses setDisable on a bound property, so it
        // is unbound first; this keeps Open off for the whole download.
        openButton.disableProperty().unbind();
        openButton.setDisable(true);
        statusLabel.setText("Downloading " + event + "...");
        DownloadWindow downloadWindow = new DownloadWindow(state);
        downloadWindow.showWindow();
        // On success the caller gets the new state and the list closes. On failure Open's
        // selection binding is restored, so the user can retry or pick another event.
        downloadWindow.download(success -> {
            if (success) {
                onSelected.call(state);
                StageCloseManager.close(stage);
            } else {
                statusLabel.setText("The download of " + event + " failed.");
                openButton.disableProperty().bind(eventList.getSelectionModel().selectedItemProperty().isNull());
            }
        }, true);
    }
}
