package com.dormerix.timer.windows;

import com.dormerix.model.CreateEventEntrySchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.mainwindow_components.cells.TextIntegerFieldCellFactory;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.PaymentOptionsProvider;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Form for a new entry: number, driver, co-driver (when the event type allows one), class,
 * vehicle (an existing one or a new one), payment option and, optionally, the email or phone a
 * payment link goes to. Shown from the constructor. It records nothing: onDone gets the result,
 * or null on cancel, and the caller records the vehicle and the entry.
 */
public class AddEntryWindow {
    /**
     * What the form produced. newVehicle is the vehicle created in the form when isNewVehicle.
     */
    public static class Result {
        public UIEventEntry newEntry;
        public boolean isNewVehicle;
        public UIVehicle newVehicle;
        public String paymentLinkEmail;
        public String paymentLinkPhone;

        public boolean hasPaymentLink() {
            return paymentLinkEmail != null || paymentLinkPhone != null;
        }
    }

    private final Stage stage;
    private boolean reported = false;

    public AddEntryWindow(EventState eventState, Callback<Result> onDone) {
        stage = StageProvider.createStage();
        StageProvider.configureAsModal(stage);
        stage.setTitle("Add Entry - " + eventState.event.toString());

        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));
        Scene scene = new Scene(root, 520, 480);
        ShortcutManager shortcutManager = new ShortcutManager(scene);
        // Every shortcut has a modifier or is Escape, so they may fire while a field has focus.
        shortcutManager.setAllowHandleInTextInputs(true);

        TextField numberField = new TextField();
        numberField.setId("add-entry-number");
        TextField driverField = new TextField();
        driverField.setId("add-entry-driver");
        TextField coDriverField = new TextField();

        ComboBox<UICompClass> classComboBox = new ComboBox<>();
        classComboBox.setId("add-entry-class");
        classComboBox.getItems().addAll(eventState.compClasses);
        classComboBox.setPrefWidth(250);

        ComboBox<UIVehicle> vehicleComboBox = new ComboBox<>();
        vehicleComboBox.getItems().addAll(eventState.getVehicles());
        vehicleComboBox.setPrefWidth(250);
        // The vehicle made with the New Vehicle button, if any.
        final UIVehicle[] createdVehicle = {null};
        Button newVehicleButton = new Button("New Vehicle");
        newVehicleButton.setOnAction(e -> new CreateVehicleWindow(vehicle -> {
            // A second new vehicle replaces the first one in the list.
            if (createdVehicle[0] != null) {
                vehicleComboBox.getItems().remove(createdVehicle[0]);
            }
            createdVehicle[0] = vehicle;
            vehicleComboBox.getItems().add(vehicle);
            vehicleComboBox.setValue(vehicle);
        }).showWindow());

        PaymentOptionsProvider paymentOptionsProvider = new PaymentOptionsProvider(eventState.event);
        ComboBox<String> paymentOptionComboBox = new ComboBox<>(paymentOptionsProvider.paymentOptions);
        paymentOptionComboBox.setPrefWidth(250);

        TextField linkEmailField = new TextField();
        linkEmailField.setId("add-entry-link-email");
        TextField linkPhoneField = new TextField();

        List<FormField> fields = new ArrayList<>();
        fields.add(new FormField("Number", numberField, "Car number, e.g. 12 or 12A"));
        fields.add(new FormField("Driver", driverField, null));
        if (Boolean.TRUE.equals(eventState.event.getType().getAllowsCoDriver())) {
            fields.add(new FormField("Co-Driver", coDriverField, null));
        }
        fields.add(new FormField("Class", classComboBox, null));
        fields.add(new FormField("Vehicle", new HBox(5, vehicleComboBox, newVehicleButton), null));
        fields.add(new FormField("Payment Option", paymentOptionComboBox, null));
        fields.add(new FormField("Payment Link Email", linkEmailField, "Fill in an email or a phone number to send the driver a payment link"));
        fields.add(new FormField("Payment Link Phone", linkPhoneField, "Fill in an email or a phone number to send the driver a payment link"));
        SimpleForm form = new SimpleForm(fields);

        Button addButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN), "Add Entry", () -> {
            String numberText = numberField.getText().trim();
            // The number is the first run of digits in the text, and null when there is none.
            Integer number = numberText.matches(".*\\d.*") ? TextIntegerFieldCellFactory.parse(numberText) : null;
            UICompClass compClass = classComboBox.getValue();
            UIVehicle vehicle = vehicleComboBox.getValue();

            CreateEventEntrySchema create = new CreateEventEntrySchema()
                    .eventId(eventState.eventId)
                    .driverName(blankToNull(driverField.getText()))
                    .coDriverName(blankToNull(coDriverField.getText()))
                    .vehicleNumberDisplay(numberText.isEmpty() ? null : numberText)
                    .vehicleNumber(number)
                    .paymentOptionId(paymentOptionsProvider.getIdFromText(paymentOptionComboBox.getValue()))
                    .paidFlag(false)
                    .registeredAt(Dates.formatForServer(LocalDateTime.now()))
                    .inviteEmail(blankToNull(linkEmailField.getText()));
            UIEventEntry entry = new UIEventEntry(ID.createLocal(), create, vehicle != null ? vehicle.getId() : null);
            // The class's own holder is shared, so a class not uploaded yet gets its id later.
            if (compClass != null) {
                entry.setCompClassId(compClass.getId());
            }

            Result result = new Result();
            result.newEntry = entry;
            result.isNewVehicle = vehicle != null && vehicle == createdVehicle[0];
            result.newVehicle = result.isNewVehicle ? vehicle : null;
            result.paymentLinkEmail = blankToNull(linkEmailField.getText());
            result.paymentLinkPhone = blankToNull(linkPhoneField.getText());

            reported = true;
            StageCloseManager.close(stage);
            onDone.call(result);
        });
        addButton.setId("add-entry-button");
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
        stage.show();
        Platform.runLater(() -> {
            stage.centerOnScreen();
            numberField.requestFocus();
        });
    }

    static private String blankToNull(String text) {
        return text == null || text.isBlank() ? null : text.trim();
    }
}
