/*
 * Builds and shows a small notice holding the server address, all inside the constructor, and
 * keeps no reference to the stage. The Close button and the Escape shortcut both close it through
 * StageCloseManager.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.ui.ShortcutManager;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * Tells the user where the on-site server can be reached once it has started. Shown from the
 * constructor; informational only.
 */
public class ServerStartedWindow {

    /**
     * The url is shown exactly as passed in, and the window is already visible when the
     * constructor returns.
     */
    public ServerStartedWindow(String url) {
        Stage stage = StageProvider.createStage();
        VBox content = new VBox(10.0);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(20.0));
        Scene scene = new Scene(content, 460, 240);

        Text title = new Text("On-Site Server Started");
        title.setFont(Font.font("Arial", FontWeight.BOLD, 16));

        Label description = new Label("Competitors on the same local network can open the live results at:");
        description.setWrapText(true);

        // A read-only text field, so the address can be selected and copied.
        TextField urlField = new TextField(url);
        urlField.setEditable(false);
        urlField.setFont(Font.font("Arial", FontWeight.BOLD, 16));

        Label note = new Label("The server runs until Server ▸ Stop Server or until the program closes.");
        note.setWrapText(true);

        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> StageCloseManager.close(stage));

        // Escape is registered on this scene through ShortcutManager and closes the window the
        // same way the button does.
        ShortcutManager shortcutManager = new ShortcutManager(scene);
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ESCAPE), "Close", () -> StageCloseManager.close(stage)));

        // Children are added in the order they appear, from top to bottom.
        content.getChildren().addAll(title, description, urlField, note, closeButton);

        stage.setTitle("Server Started");
        stage.setScene(scene);
        stage.show();
        // Centering is deferred until after show has laid out the stage.
        Platform.runLater(stage::centerOnScreen);
    }
}
