/*
 * Builds and shows a status window for an OnSiteServer inside the constructor. The address, port
 * and start time are read once, at construction. The status and pages served are read by refresh,
 * which runs once before the window is shown and then every second from a JavaFX Timeline. Because
 * the Timeline fires on the FX thread, refresh can set the labels directly. The close listener
 * stops the Timeline, so it does not keep polling the server after the window is gone.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.server.OnSiteServer;
import com.dormerix.timer.ui.ShortcutManager;

import java.time.format.DateTimeFormatter;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Shows the running on-site server's address and state (Server ▸ Server Status). Shown from the
 * constructor; the state and page count refresh every second while the window is open.
 */
public class ServerStatusWindow {
    /**
     * Formats the start time as year-month-day with 24-hour time, to the second.
     */
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Polled by refresh on every tick.
     */
    private final OnSiteServer server;
    private final Label statusValue = new Label();
    private final Label pagesValue = new Label();

    public ServerStatusWindow(OnSiteServer server) {
        this.server = server;
        Stage stage = StageProvider.createStage();
        VBox content = new VBox(10.0);
        content.setPadding(new Insets(20.0));
        Scene scene = new Scene(content, 460, 240);

        Text title = new Text("On-Site Server");
        title.setFont(Font.font("Arial", FontWeight.BOLD, 16));

        // A read-only text field, so the address can be selected and copied.
        TextField urlField = new TextField(server.getURL());
        urlField.setEditable(false);
        urlField.setPrefColumnCount(24);

        GridPane grid = new GridPane();
        grid.setHgap(10.0);
        grid.setVgap(6.0);
        grid.addRow(0, new Label("Address:"), urlField);
        grid.addRow(1, new Label("Status:"), statusValue);
        // Port and start time are set once and are not part of refresh.
        grid.addRow(2, new Label("Port:"), new Label(String.valueOf(server.getPort())));
        grid.addRow(3, new Label("Started:"), new Label(server.getStartedAt().format(timeFormatter)));
        grid.addRow(4, new Label("Pages served:"), pagesValue);
        // Filled once now so the two labels are not blank for the first second.
        refresh();

        Timeline refreshTimer = new Timeline(new KeyFrame(Duration.seconds(1), e -> refresh()));
        // INDEFINITE keeps it ticking until the close listener stops it.
        refreshTimer.setCycleCount(Timeline.INDEFINITE);
        refreshTimer.play();
        // Both the Close button and the window's X end up here.
        StageCloseManager.addCloseListener(stage, s -> refreshTimer.stop());

        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> StageCloseManager.close(stage));

        ShortcutManager shortcutManager = new ShortcutManager(scene);
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ESCAPE), "Close", () -> StageCloseManager.close(stage)));

        content.getChildren().addAll(title, grid, closeButton);

        stage.setTitle("Server Status");
        stage.setScene(scene);
        stage.show();
        Platform.runLater(stage::centerOnScreen);
    }

    private void refresh() {
        // Shows Stopped if the server is stopped while this window stays open; the address and
        // port rows are left as they were.
        statusValue.setText(server.isRunning() ? "Running" : "Stopped");
        pagesValue.setText(String.valueOf(server.getPagesServed()));
    }
}
