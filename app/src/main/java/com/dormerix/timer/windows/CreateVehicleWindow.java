/*
 * Builds a modal form for a vehicle's year, make, model, color and number. On Create (the button
 * or Ctrl+Enter) it turns the text into a UIVehicle with a local ID and hands it to onCreated. The
 * stage is built in the constructor but shown only by showWindow. blankToNull and toInteger turn
 * unfilled fields into null rather than empty values before they reach the schema. Cancel and
 * Escape close the stage without calling onCreated.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.CreateVehicleSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.ui.NumberTextField;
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
 * Form for a new vehicle offered to every entry (it has no owner). onCreated is called only with
 * a vehicle, never on cancel; the caller records it.
 */
public class CreateVehicleWindow {
    private final Stage stage;

    public CreateVehicleWindow(Callback<UIVehicle> onCreated) {
        stage = StageProvider.createStage();
        StageProvider.configureAsModal(stage);
        stage.setTitle("New Vehicle");

        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));
        Scene scene = new Scene(root, 400, 320);
        ShortcutManager shortcutManager = new ShortcutManager(scene);
        // Every shortcut has a modifier or is Escape, so they may fire while a field has focus.
        shortcutManager.setAllowHandleInTextInputs(true);

        NumberTextField yearField = new NumberTextField();
        TextField makeField = new TextField();
        makeField.setId("vehicle-make");
        TextField modelField = new TextField();
        modelField.setId("vehicle-model");
        TextField colorField = new TextField();
        colorField.setPromptText("e.g. Red or #cc0000");
        NumberTextField numberField = new NumberTextField();
        SimpleForm form = new SimpleForm(List.of(
                new FormField("Year", yearField, null),
                new FormField("Make", makeField, null),
                new FormField("Model", modelField, null),
                new FormField("Color", colorField, null),
                new FormField("Number", numberField, null)));

        Button createButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN), "Create", () -> {
            // Make or model is the only requirement, so year, color and number may all be empty.
            // On failure the form stays open with its text intact.
            if (makeField.getText().isBlank() && modelField.getText().isBlank()) {
                ErrorDialog.showAndWait("New Vehicle", "Missing Vehicle", "Enter at least the make or the model.");
                return;
            }
            UIVehicle vehicle = new UIVehicle(new CreateVehicleSchema()
                    .year(toInteger(yearField.getText()))
                    .make(blankToNull(makeField.getText()))
                    .model(blankToNull(modelField.getText()))
                    .color(blankToNull(colorField.getText()))
                    .number(toInteger(numberField.getText())), ID.createLocal());
            // The stage is closed before onCreated runs, so the caller's handling happens with
            // this modal already gone.
            StageCloseManager.close(stage);
            onCreated.call(vehicle);
        });
        createButton.setId("vehicle-create-button");
        Button cancelButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.ESCAPE), "Cancel", () -> StageCloseManager.close(stage), false);

        HBox buttons = new HBox(10, createButton, cancelButton);
        buttons.setAlignment(Pos.CENTER);
        root.setCenter(form);
        root.setBottom(new VBox(10, buttons, shortcutManager.createStatusBar()));
        stage.setScene(scene);
    }

    public void showWindow() {
        stage.show();
        // Centering is deferred with runLater, so it runs after show has returned.
        Platform.runLater(stage::centerOnScreen);
    }

    /**
     * Only the empty string maps to null up front, but any other text Integer.valueOf rejects also
     * yields null. So "2019" gives 2019, while "" and "99999999999" give null.
     */
    static private Integer toInteger(String digits) {
        try {
            return digits.isEmpty() ? null : Integer.valueOf(digits);
        } catch (NumberFormatException e) {
            // More digits than an int holds.
            return null;
        }
    }

    /**
     * Kept text is trimmed, so " Miata " becomes "Miata", and text of only spaces becomes null.
     * Unlike toInteger, whitespace counts as blank here.
     */
    static private String blankToNull(String text) {
        return text.isBlank() ? null : text.trim();
    }
}
