/*
 * The constructor builds a modal dialog, show displays it, and Send passes the typed description
 * to send. send gathers a DiagnosticsReport with the event id, the program version, the
 * description and the full text of both log files. It then posts the report asynchronously with
 * the stored device code and token. Send stays disabled while a request is in flight. Success
 * closes the dialog and shows a thank-you, while a failed request shows an error and then turns
 * Send back on.
 */
package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.Logger;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.diagnostics.DiagnosticsReport;
import com.dormerix.timer.fs.FileSystem;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.VersionProvider;
import com.dormerix.timer.ui.AlertHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Sends this event's change log and the program's log to support, with the user's description of
 * the problem (Help > Submit Diagnostics). Built in the constructor, shown by show.
 */
public class SubmitDiagnosticsDialog {
    /**
     * Supplies the event id for the report, the log file name and the API call, and the event name
     * for the title.
     */
    private final EventState eventState;
    private final Stage stage;

    public SubmitDiagnosticsDialog(EventState eventState) {
        this.eventState = eventState;
        this.stage = StageProvider.createStage();
        StageProvider.configureAsModal(stage);

        Label infoLabel = new Label("This event's change log and the program's log will be sent to support. Please describe what went wrong:");
        infoLabel.setWrapText(true);
        TextArea descriptionArea = new TextArea();
        descriptionArea.setWrapText(true);
        descriptionArea.setPrefRowCount(6);

        Button sendButton = new Button("Send");
        Button cancelButton = new Button("Cancel");
        cancelButton.setOnAction(e -> StageCloseManager.close(stage));
        sendButton.setOnAction(e -> {
            // Disabled before sending so a second click cannot post a second report; only the
            // failure paths turn it back on, since success closes the dialog.
            sendButton.setDisable(true);
            // The text is sent exactly as typed, so an empty description is sent as empty.
            send(descriptionArea.getText(), () -> sendButton.setDisable(false));
        });

        VBox root = new VBox(10, infoLabel, descriptionArea, new HBox(10, sendButton, cancelButton));
        root.setPadding(new Insets(20));

        stage.setTitle("Submit Diagnostics - " + eventState.event.toString());
        stage.setScene(new Scene(root, 500, 300));
    }

    public void show() {
        stage.show();
        Platform.runLater(stage::centerOnScreen);
    }

    /**
     * The answer comes back on an OkHttp thread and is shown on the FX thread. A failure leaves the
     * dialog open, and onFailed lets the user try again.
     */
    private void send(String description, Runnable onFailed) {
        DiagnosticsReport report = new DiagnosticsReport();
        report.eventId = eventState.eventId;
        report.version = VersionProvider.getVersion();
        report.description = description;
        // The event's change log is named after its id; for example, event id 42 gives
        // log-42.jsonl.
        report.eventLog = readOrEmpty(FileSystem.getFile("log-" + eventState.eventId + ".jsonl"));
        report.programLog = readOrEmpty(Logger.getLogFile());

        try {
            // Uses the same device code and token as the other cloud calls; the event id goes both
            // into the report and into the call's arguments.
            API.instance.dormerixApiSupportApiSubmitDiagnosticsAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, eventState.eventId, report, new ApiCallback<>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    Logger.log("SubmitDiagnosticsDialog", "Failed to submit diagnostics: " + e.getMessage());
                    Platform.runLater(() -> {
                        // showAndWait blocks until the error is dismissed, so Send comes back on
                        // only after that.
                        ErrorDialog.showAndWait("Submit Diagnostics", "Sending failed", "The diagnostics could not be sent. Please check your connection and try again.");
                        onFailed.run();
                    });
                }

                @Override
                public void onSuccess(Void result, int statusCode, Map<String, List<String>> responseHeaders) {
                    Platform.runLater(() -> {
                        // The dialog closes before the info message appears.
                        StageCloseManager.close(stage);
                        AlertHelper.showInfo("Submit Diagnostics", "Diagnostics sent. Thank you.");
                    });
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                }
            });
        } catch (ApiException e) {
            Logger.log("SubmitDiagnosticsDialog", "Failed to submit diagnostics: " + e.getMessage());
            // This catch runs on the thread that called send, which is the FX thread when Send is
            // clicked, so onFailed is called directly; this path only logs and shows no error
            // dialog.
            onFailed.run();
        }
    }

    /**
     * A file that does not exist yet (nothing logged) is sent as empty text.
     */
    static private String readOrEmpty(File file) {
        // Checked first so that a missing file is not logged as a read error.
        if (!file.exists()) {
            return "";
        }
        try {
            // Reads the whole file into memory as UTF-8.
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read failure is logged and sent as empty text, so the report still goes out.
            Logger.log("SubmitDiagnosticsDialog", "Could not read " + file + ": " + e.getMessage());
            return "";
        }
    }
}
