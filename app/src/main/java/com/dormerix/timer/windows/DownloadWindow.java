package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateFetchRequest;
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
 * Loads everything the server holds for the event into its state, showing the progress and the
 * messages of the download. Local changes not uploaded yet are kept. FX thread only.
 */
public class DownloadWindow {
    private final EventState eventState;
    private final Stage stage;
    private final ProgressBar progressBar = new ProgressBar(0);
    private final ListView<String> messages = new ListView<>();

    public DownloadWindow(EventState eventState) {
        this.eventState = eventState;

        stage = StageProvider.createStage();
        stage.setTitle(eventState.event != null ? "Download - " + eventState.event.getName() : "Download");

        progressBar.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(messages, Priority.ALWAYS);
        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> stage.close());

        VBox root = new VBox(10, progressBar, messages, closeButton);
        root.setPadding(new Insets(10));
        stage.setScene(new Scene(root, 500, 400));
    }

    public void showWindow() {
        stage.show();
        stage.toFront();
    }

    /**
     * Downloads into the state. done gets true once the state holds the server's data, false
     * when the download failed (the state is then unchanged). With closeWhenDone the window
     * closes itself after a successful download; after a failure it stays open with its messages.
     */
    public void download(Callback<Boolean> done, boolean closeWhenDone) {
        new AppStateFetchRequest(eventState, new AppRequestCallback() {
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
                done.call(false);
            }

            @Override
            public void success() {
                if (closeWhenDone) {
                    stage.close();
                }
                done.call(true);
            }
        }).start();
    }
}
