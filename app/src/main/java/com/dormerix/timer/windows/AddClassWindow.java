/*
 * Shows a modal form with short name, name and 2WD name fields. Add (Ctrl+Enter) checks the first
 * two fields, builds a UICompClass with a local ID, announces it through AppEvent.newClass, closes
 * the stage and then passes the class to onDone. Cancel (Escape) and the window's own close button
 * go through the close listener. The Add action and the close listener share the reported flag, so
 * onDone is called at most once per window.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.CreateCompClassSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Form that creates a competition class and records it. onDone gets the new class, or null when
 * the window is cancelled or closed.
 */
public class AddClassWindow {
    private final Stage stage;
    /**
     * Set by whichever path reports first; after that, no other path calls onDone.
     */
    private boolean reported = false;

    public AddClassWindow(EventState eventState, Callback<UICompClass> onDone) {
        stage = StageProvider.createStage();
        StageProvider.configureAsModal(stage);
        stage.setTitle("Add Class");

        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));
        Scene scene = new Scene(root, 420, 260);
        ShortcutManager shortcutManager = new ShortcutManager(scene);
        // Every shortcut has a modifier or is Escape, so they may fire while a field has focus.
        shortcutManager.setAllowHandleInTextInputs(true);

        // The ids let tests find these fields by exact id through a NodeSelector.
        TextField nameShortField = new TextField();
        nameShortField.setId("add-class-name-short");
        nameShortField.setPromptText("e.g. STR");
        TextField nameField = new TextField();
        nameField.setId("add-class-name");
        nameField.setPromptText("e.g. Street Touring R");
        // This field has no id, so tests can reach it only by type, text or index.
        TextField alt2wdField = new TextField();
        SimpleForm form = new SimpleForm(List.of(
                new FormField("Short Name", nameShortField, null),
                new FormField("Name", nameField, null),
                new FormField("2WD Name", alt2wdField, "The class's name when 2WD cars are collapsed into one class in the results (optional)")));

        Button addButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN), "Add", () -> {
            // Trimming makes a name of only spaces count as empty, and stops stray spaces from
            // reaching the server.
            String nameShort = nameShortField.getText().trim();
            String name = nameField.getText().trim();
            // For example, "STR" with a name of "   " stops here: the error dialog shows and the
            // window stays open for correction.
            if (nameShort.isEmpty() || name.isEmpty()) {
                ErrorDialog.showAndWait("Add Class", "Missing Name", "Both the short name and the name are needed.");
                return;
            }
            // An empty 2WD name is sent as null, not as "".
            String alt2wd = alt2wdField.getText().trim();
            // The class gets a local ID rather than a server id.
            UICompClass compClass = new UICompClass(new CreateCompClassSchema()
                    .eventId(eventState.eventId)
                    .nameShort(nameShort)
                    .name(name)
                    .alt2wdName(alt2wd.isEmpty() ? null : alt2wd), ID.createLocal());
            AppEvent.newClass(eventState, compClass);
            // Set before closing, so the close listener sees it and does not also report null.
            reported = true;
            StageCloseManager.close(stage);
            // onDone runs after the stage is closed, so the callback never sees this window still
            // open.
            onDone.call(compClass);
        });
        addButton.setId("add-class-button");
        Button cancelButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.ESCAPE), "Cancel", () -> StageCloseManager.close(stage), false);
        // Cancel and the window's close button both report null.
        StageCloseManager.addCloseListener(stage, s -> {
            if (!reported) {
                reported = true;
                onDone.call(null);
            }
        });

        HBox buttons = new HBox(10, addButton, cancelButton);
        buttons.setAlignment(Pos.CENTER);
        root.setCenter(form);
        root.setBottom(new VBox(10, buttons, shortcutManager.createStatusBar()));
        stage.setScene(scene);
    }

    public void showWindow() {
        stage.show();
        // Centering is queued with runLater, so it runs after show() has returned and the window
        // has taken its scene size.
        Platform.runLater(stage::centerOnScreen);
    }
}
