package com.dormerix.timer.windows;

import com.dormerix.timer.EmptyCallback;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.EventState;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Uploads the event's pending local changes and shows the progress and the messages of the
 * upload. One is kept per main window and reused; an upload runs whether or not the window is
 * showing. A new upload clears the messages of the last one; asking again while one runs joins it.
 * After a successful upload the button offers the caller's text and action. FX thread only.
 */
public class UploadWindow {
    private final EventState eventState;
    private final Stage stage;
    private final ProgressBar progressBar = new ProgressBar(0);
    private final ListView<String> messages = new ListView<>();
    private final Button button = new Button();

    private String successButtonText;
    private EmptyCallback onSuccess;
    private boolean uploading;

    private final AppRequestCallback listener = new AppRequestCallback() {
        @Override
        public void setProgress(float progress) {
            progressBar.setProgress(progress / 100.0);
        }

        @Override
        public void sendMessage(String message) {
            messages.getItems().add(message);
            messages.scrollTo(messages.getItems().size() - 1);
        }

        @Override
        public void failed() {
            uploading = false;
        }

        @Override
        public void success() {
            uploading = false;
            button.setText(successButtonText);
            button.setOnAction(e -> onSuccess.call());
        }
    };

    public UploadWindow(EventState eventState) {
        this.eventState = eventState;

        stage = StageProvider.createStage();
        stage.setTitle("Upload");

        progressBar.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(messages, Priority.ALWAYS);
        showCloseButton();

        VBox root = new VBox(10, progressBar, messages, button);
        root.setPadding(new Insets(10));
        stage.setScene(new Scene(root, 500, 400));
    }

    public void showWindow() {
        stage.show();
        stage.toFront();
    }

    /**
     * Starts uploading (or joins the upload running for this event). successButtonText and
     * onSuccess are what the button becomes once the upload succeeds.
     */
    public void upload(String successButtonText, EmptyCallback onSuccess) {
        this.successButtonText = successButtonText;
        this.onSuccess = onSuccess;
        if (!uploading) {
            uploading = true;
            messages.getItems().clear();
            progressBar.setProgress(0);
            showCloseButton();
        }
        AppStateUploadRequest.upload(eventState, listener);
    }

    public void close() {
        stage.close();
    }

    private void showCloseButton() {
        button.setText("Close");
        button.setOnAction(e -> close());
    }
}
