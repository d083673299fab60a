package com.dormerix.timer.windows;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Edits the add-on items of an entry's registration: one check box per add-on payment option of
 * the event. A paid add-on stays ticked and locked. Save records a new unpaid add-on for each
 * newly ticked option and deletes the unpaid record of each unticked one, then reports true;
 * Cancel or closing the window records nothing and reports false. Shown from the constructor.
 */
public class EditAddOnsWindow {
    private final Stage stage;
    private boolean reported = false;

    /**
     * The registration must exist; entryId is the entry whose items are edited.
     */
    public EditAddOnsWindow(EventState eventState, UIRegistration registration, ID entryId, String entryText, Callback<Boolean> onClose) {
        stage = StageProvider.createStage();
        StageProvider.configureAsModal(stage);
        stage.setTitle("Additional Items - " + entryText);

        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));
        Scene scene = new Scene(root, 480, 360);
        ShortcutManager shortcutManager = new ShortcutManager(scene);

        Label header = new Label("Additional items for " + entryText + ":");
        header.setStyle("-fx-font-weight: bold;");
        VBox optionsBox = new VBox(5);

        Map<EventPaymentOptionSchema, CheckBox> checkBoxes = new LinkedHashMap<>();
        List<EventPaymentOptionSchema> options = eventState.event.getPaymentOptions() != null ? eventState.event.getPaymentOptions() : List.of();
        for (EventPaymentOptionSchema option : options) {
            if (!Boolean.TRUE.equals(option.getIsAddOn())) {
                continue;
            }
            int cost = option.getCost() != null ? option.getCost().intValue() : 0;
            CheckBox checkBox = new CheckBox(option.getDescription() + " \u2014 " + String.format("$%.2f", cost / 100.0));
            UIRegistrationAddOn existing = findAddOn(registration, option.getId(), false);
            if (existing != null) {
                checkBox.setSelected(true);
                // A paid add-on cannot be taken away here.
                checkBox.setDisable(Boolean.TRUE.equals(existing.getPaid()));
            }
            checkBoxes.put(option, checkBox);
            optionsBox.getChildren().add(checkBox);
        }
        if (checkBoxes.isEmpty()) {
            optionsBox.getChildren().add(new Label("This event has no additional items."));
        }

        Button saveButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN), "Save", () -> {
            for (Map.Entry<EventPaymentOptionSchema, CheckBox> kv : checkBoxes.entrySet()) {
                Long optionId = kv.getKey().getId();
                boolean has = findAddOn(registration, optionId, false) != null;
                if (kv.getValue().isSelected() && !has) {
                    AppEvent.newRegistrationAddOn(eventState, UIRegistrationAddOn.createNew(registration.getId(), optionId));
                } else if (!kv.getValue().isSelected() && has) {
                    UIRegistrationAddOn unpaid = findAddOn(registration, optionId, true);
                    if (unpaid != null) {
                        AppEvent.deleteRegistrationAddOn(eventState, unpaid);
                    }
                }
            }
            reported = true;
            StageCloseManager.close(stage);
            onClose.call(true);
        });
        Button cancelButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.ESCAPE), "Cancel", () -> StageCloseManager.close(stage), false);
        // Cancel and the window's close button both report false.
        StageCloseManager.addCloseListener(stage, s -> {
            if (!reported) {
                reported = true;
                onClose.call(false);
            }
        });

        HBox buttons = new HBox(10, saveButton, cancelButton);
        buttons.setAlignment(Pos.CENTER);
        root.setCenter(new VBox(10, header, optionsBox));
        root.setBottom(new VBox(10, buttons, shortcutManager.createStatusBar()));
        stage.setScene(scene);
        stage.show();
        Platform.runLater(stage::centerOnScreen);
    }

    /**
     * The registration's first add-on for the option (only an unpaid one when unpaidOnly), or null.
     */
    static private UIRegistrationAddOn findAddOn(UIRegistration registration, Long optionId, boolean unpaidOnly) {
        for (UIRegistrationAddOn addOn : registration.getAddOns()) {
            if (Objects.equals(addOn.getPaymentOptionId(), optionId) && !(unpaidOnly && Boolean.TRUE.equals(addOn.getPaid()))) {
                return addOn;
            }
        }
        return null;
    }
}
