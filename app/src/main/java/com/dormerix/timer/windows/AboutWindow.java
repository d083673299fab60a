/*
 * Builds and immediately shows a small window with the application's name, the version from
 * VersionProvider, a description, contact details and a Close button. The Close button goes
 * through StageCloseManager, while the Escape shortcut registered with ShortcutManager calls
 * stage.close directly.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.state.VersionProvider;
import com.dormerix.timer.ui.ShortcutManager;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class AboutWindow {

    /**
     * All the work happens in the constructor, which also shows the stage. No reference to the
     * stage is kept, so callers only construct the window.
     */
    public AboutWindow() {
        Stage stage = new Stage();
        BorderPane mainLayout = new BorderPane();
        VBox content = new VBox(10.0);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(20.0));

        // Scene setup
        Scene scene = new Scene(mainLayout, 400, 300);

        // Title
        Text title = new Text("Acme Racing Timer");
        title.setFont(Font.font("Arial", FontWeight.BOLD, 20));

        // Version
        Label version = new Label(String.format("Version: %s", VersionProvider.getVersion()));

        // Description
        Label description = new Label("The Acme Racing Timer is a hybrid offline/online system with combined registration and live timing capabilities.");
        // Wrapping lets the long text fit the 400-pixel-wide scene instead of being cut short with
        // an ellipsis.
        description.setWrapText(true);

        // Contact details
        Label contact = new Label("Contact us at:\nEmail: support@acmeracing.example\nPhone: +1 555 010 0100");
        // The multi-line contact text wraps for the same reason.
        contact.setWrapText(true);

        // Close button
        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> StageCloseManager.close(stage));

        // Keyboard Shortcuts
        ShortcutManager shortcutManager = new ShortcutManager(scene);
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ESCAPE), "Close", stage::close));

        // Adding elements to the content layout
        content.getChildren().addAll(title, version, description, contact, closeButton);

        // Set the content into the main layout
        mainLayout.setCenter(content);

        // Show the stage
        stage.setTitle("About AcmeRacing");
        stage.setScene(scene);
        stage.show();
    }
}
