/*
 * Builds a window for choosing the timing hardware model, its serial port, a minimum time and a
 * debounce time, and for testing the connection live. Every edit goes through fromView, which
 * copies the controls into workingConfig and, once a port is chosen, asks the config for a
 * TimingInterface and passes it to startDebuggingPort. That method moves the debug table's
 * subscriptions from the previous interface to the new one and calls listenAndConfirm, which
 * starts listening and then shows either a trigger-to-test prompt or a retry dialog. A daemon
 * timer refreshes the port list while the window is open, and the close listener stops it and
 * drops the subscriptions. Done stores, saves and publishes the config.
 */
package com.dormerix.timer.windows;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.dormerix.timer.Logger;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.auto_timing.AutoTimingConfig;
import com.dormerix.timer.auto_timing.DeviceHolder;
import com.dormerix.timer.auto_timing.TimingDeviceType;
import com.dormerix.timer.auto_timing.TimingInterface;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.Durations;
import com.dormerix.timer.ui.NumberTextField;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.converter.DefaultStringConverter;

public class AutoTimingConfigWindow {

    private final Stage stage;
    /**
     * When GlobalState already holds a config, this is that same object, so edits made by fromView
     * reach it before Done is pressed; otherwise it is a fresh config that only becomes global on
     * Done.
     */
    private final AutoTimingConfig workingConfig;
    private final ComboBox<TimingDeviceType> timingDeviceComboBox;
    private final ComboBox<DeviceOption> portComboBox;
    private final NumberTextField minTimeField;
    private final NumberTextField debounceTimeField;

    /**
     * The interface the debug table is currently subscribed to. startDebuggingPort closes and
     * unsubscribes it before switching, and the close listener unsubscribes it.
     */
    private TimingInterface lastTimingInterface;

    private final TableView<String> debugTable = new TableView<>();
    /**
     * Rows of the debug table: formatted times and raw messages from the current interface. The
     * list is cleared whenever debugging moves to a new interface.
     */
    private final ObservableList<String> debugEvents = FXCollections.observableArrayList();
    /**
     * Both callbacks are held in fields so that the very instance passed to subscribe can later be
     * passed to unsubscribe.
     */
    private final com.dormerix.timer.Callback<Integer> debugTimeCallback = this::addDebugTime;
    private final com.dormerix.timer.Callback<String> debugEventCallback = this::addDebugEvent;

    /**
     * Written on the FX thread by the polling task's runLater and read on the timer thread, hence
     * volatile. It is replaced as a whole rather than edited in place.
     */
    volatile ObservableList<DeviceOption> ports = FXCollections.observableArrayList();
    /**
     * lastType and lastPortPath remember what the previous fromView with a chosen port saw, so a
     * type or path change can be detected and logged.
     */
    private TimingDeviceType lastType;
    private String lastPortPath;
    /**
     * The latest trigger-to-test callback from listenAndConfirm, kept so that the close listener
     * can unsubscribe it if no time ever arrived.
     */
    private com.dormerix.timer.Callback<Integer> testCB;

    public AutoTimingConfigWindow() {
        stage = new Stage();

        workingConfig = Objects.requireNonNullElseGet(GlobalState.getInstance().autoTimingConfig, AutoTimingConfig::new);

        HBox buttonBar = new HBox(10);
        buttonBar.setPadding(new Insets(10, 0, 0, 0));

        Button doneButton = new Button("Done");
        buttonBar.getChildren().add(doneButton);

        VBox content = new VBox(10);
        List<FormField> forms = new ArrayList<>();

        timingDeviceComboBox = new ComboBox<>();

        portComboBox = new ComboBox<>();

        minTimeField = new NumberTextField();
        minTimeField.setPromptText("Example Input: 10 seconds = 10000ms.");
        debounceTimeField = new NumberTextField();

        forms.add(new FormField("Device Model:", timingDeviceComboBox, "The timing hardware you want to use."));
        forms.add(new FormField("PC Port/Device:", portComboBox, "Where the timing device is plugged in."));
        forms.add(new FormField("Min Time (milliseconds):", minTimeField, "Times below this will be ignored by the timing system."));
        forms.add(new FormField("Trigger Debounce (milliseconds):", debounceTimeField, "Ignore if stop timer triggered more than once in this time. Not supported by all timers."));

        SimpleForm formView = new SimpleForm(forms);

        // The value is set before setOnAction is attached, so restoring the saved type does not
        // fire fromView.
        timingDeviceComboBox.setValue(workingConfig.type);
        ObservableList<TimingDeviceType> types = FXCollections.observableArrayList();
        types.addAll(TimingDeviceType.values());
        timingDeviceComboBox.setItems(types);
        // A user pick passes justChange=true, which lets listenAndConfirm show the trigger-to-test
        // prompt.
        timingDeviceComboBox.setOnAction(e -> {
            fromView(true);
        });

        // The saved path is wrapped in a DeviceOption. DeviceOption.equals compares system port
        // paths, so it matches the listed entry for the same port. An invalid path is caught and
        // printed, which leaves the box empty.
        if (workingConfig.portPath != null) {
            try {
                portComboBox.setValue(new DeviceOption(SerialPort.getCommPort(workingConfig.portPath)));
            } catch (SerialPortInvalidPortException e) {
                e.printStackTrace();
            }
        }
        ports.addAll(DeviceOption.createList());
        portComboBox.setItems(ports);
        portComboBox.setOnAction(e -> {
            fromView(true);
        });

        // Apply typed values once the user stops typing for a second
        PauseTransition transition = new PauseTransition(Duration.seconds(1));
        if (workingConfig.minTimeMS != null) {
            minTimeField.setText(String.valueOf(workingConfig.minTimeMS));
        }
        // Both fields share one transition, so typing in either restarts the same one-second wait.
        // fromView(false) then applies both fields without the test prompt.
        minTimeField.setOnKeyTyped(e -> {
            transition.setOnFinished(finishedEvent -> fromView(false));
            transition.playFromStart();
        });

        if (workingConfig.debounceTimeMS != null) {
            debounceTimeField.setText(String.valueOf(workingConfig.debounceTimeMS));
        }
        debounceTimeField.setOnKeyTyped(e -> {
            transition.setOnFinished(finishedEvent -> fromView(false));
            transition.playFromStart();
        });

        Label debugEventsLabel = new Label("To test you can trigger times and they will appear in the table below.");
        debugEventsLabel.setStyle("-fx-font-size: 10px;");

        debugTable.setItems(debugEvents);
        debugTable.setEditable(false);
        debugTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        TableColumn<String, String> timeColumn = new TableColumn<>("Time");
        timeColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
        // Each row is a plain String, so the cell value is the row item itself.
        timeColumn.setCellValueFactory((cellData) -> new ObservableValueBase<>() {
            public String getValue() {
                return cellData.getValue();
            }
        });
        debugTable.getColumns().add(timeColumn);

        // Layout
        content.getChildren().addAll(formView, debugEventsLabel, debugTable);
        BorderPane mainLayout = new BorderPane();
        mainLayout.setCenter(content);
        mainLayout.setBottom(buttonBar);
        mainLayout.setPadding(new Insets(10));

        // Poll for serial port changes while the window is open
        Timer portTimer = new Timer(true);
        // The task runs at once and then every 1500 ms on a daemon thread, which does not keep the
        // JVM alive. The lists are compared element by element through DeviceOption.equals, so
        // only a change in the set or order of port paths counts. The swap is done in runLater
        // because the ComboBox must be touched on the FX thread.
        portTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ObservableList<DeviceOption> newPorts = FXCollections.observableArrayList();
                newPorts.addAll(DeviceOption.createList());
                if (!ports.equals(newPorts)) {
                    Logger.log("AutoTimingConfigWindow", "Ports changed...");

                    Platform.runLater(() -> {
                        portComboBox.setItems(newPorts);
                        ports = newPorts;
                    });
                }
            }
        }, 0, 1500);

        // Stops polling, and removes the debug and test callbacks from the last interface, once
        // the window is closed through StageCloseManager.
        StageCloseManager.addCloseListener(stage, s -> {
            portTimer.cancel();
            if (lastTimingInterface != null) {
                lastTimingInterface.timesEventBus.unsubscribe(debugTimeCallback);
                lastTimingInterface.messagesEventBus.unsubscribe(debugEventCallback);
                lastTimingInterface.timesEventBus.unsubscribe(testCB);
            }
        });

        // The config becomes global and is saved, then the stage is closed, and only after that is
        // the config published on timingConfigEventBus.
        doneButton.setOnAction(e -> {
            GlobalState.getInstance().autoTimingConfig = workingConfig;
            GlobalState.getInstance().save();
            StageCloseManager.close(stage);
            GlobalState.getInstance().timingConfigEventBus.publish(workingConfig);
        });

        Scene scene = new Scene(mainLayout, 600, 500);

        stage.setTitle("Timing Device Setup");
        stage.setScene(scene);
        // Initial sync with justChange=false. With a saved port and an available interface, this
        // starts listening at once and shows the error dialog on failure, but never the test
        // prompt.
        fromView(false);
    }

    /**
     * Copies every control into workingConfig. justChange is passed through so that only combo-box
     * picks bring up the trigger-to-test prompt. A field whose text does not parse as an int,
     * including empty text, leaves the previous value in place.
     */
    private void fromView(boolean justChange) {
        workingConfig.type = timingDeviceComboBox.getValue();
        Logger.log("AutoTimingConfigWindow", "Set type to " + workingConfig.type);
        // When the type is null or lacks debounce support, the field is disabled and debounce is
        // set to null, so no unsupported value is kept.
        if (workingConfig.type != null && workingConfig.type.supportsDebounce()) {
            debounceTimeField.setDisable(false);
            debounceTimeField.setPromptText("Example Input: 1 second = 1000ms.");
            try {
                // For example, " 250 " is trimmed and stored as 250, while "abc" throws and the
                // earlier value stays.
                workingConfig.debounceTimeMS = Integer.parseInt(debounceTimeField.getText().trim());
                Logger.log("AutoTimingConfigWindow", "Set debounce to " + workingConfig.debounceTimeMS);
            } catch (NumberFormatException e) {
                // nothing
            }
        } else {
            debounceTimeField.setDisable(true);
            debounceTimeField.setPromptText("Not supported by this timing hardware.");
            workingConfig.debounceTimeMS = null;
        }


        try {
            workingConfig.minTimeMS = Integer.parseInt(minTimeField.getText().trim());
            Logger.log("AutoTimingConfigWindow", "Set min time to " + workingConfig.minTimeMS);
        } catch (NumberFormatException e) {
            // nothing
        }

        // Without a chosen port nothing is opened, though the type and numbers are still stored
        // above.
        if (portComboBox.getValue() != null && portComboBox.getValue().port != null) {
            // The system path is stored, which is the same form the constructor uses to restore
            // the selection next time.
            workingConfig.portPath = portComboBox.getValue().port.getSystemPortPath();
            if (!Objects.equals(workingConfig.portPath, lastPortPath)) {
                lastPortPath = workingConfig.portPath;
                Logger.log("AutoTimingConfigWindow", "Port path changed: " + workingConfig.portPath);
            }
            // A switch from one non-null type to another closes everything DeviceHolder holds. The
            // first assignment, from null, closes nothing.
            if (!Objects.equals(workingConfig.type, lastType)) {
                if (lastType != null) {
                    DeviceHolder.getInstance().clearAndCloseAll();
                }
                lastType = workingConfig.type;
                Logger.log("AutoTimingConfigWindow", "Port type changed: " + workingConfig.type);
            }

            // Any call with a port restarts debugging, even when neither type nor port changed,
            // such as after a typed number.
            if (workingConfig.getTimingInterface() != null) {
                startDebuggingPort(workingConfig.getTimingInterface(), justChange);
            }
        }
    }

    /**
     * First closes the previous interface and unsubscribes the table's callbacks from it, so its
     * events stop reaching the table. It then clears the table, subscribes to the new interface
     * and starts listening. lastTimingInterface is updated only after listenAndConfirm returns,
     * which on a failed connection waits until the error dialog is dismissed.
     */
    private void startDebuggingPort(TimingInterface timingInterface, boolean justChange) {
        Logger.log("AutoTimingConfigWindow", "Starting debugging " + timingInterface.config.portPath + "@" + timingInterface.baudRate);
        if (lastTimingInterface != null) {
            lastTimingInterface.close();
            lastTimingInterface.timesEventBus.unsubscribe(debugTimeCallback);
            lastTimingInterface.messagesEventBus.unsubscribe(debugEventCallback);
        }
        debugEvents.clear();

        timingInterface.timesEventBus.subscribe(debugTimeCallback);
        timingInterface.messagesEventBus.subscribe(debugEventCallback);
        listenAndConfirm(timingInterface, justChange);
        lastTimingInterface = timingInterface;
    }

    /**
     * Runs when the interface publishes a time. The milliseconds are formatted with Durations'
     * SingleNumber format before being added as a row.
     */
    private void addDebugTime(Integer ms) {
        debugEvents.add(Durations.humanReadableFormat(ms, Durations.Format.SingleNumber));
    }

    private void addDebugEvent(String s) {
        debugEvents.add(s);
    }


    /**
     * On success with justChange, shows a non-blocking alert with only Cancel and subscribes
     * testCB. The first time received closes that alert, unsubscribes testCB and shows a modal
     * success alert. Success with justChange false shows nothing. On failure, shows a modal error
     * with Retry and Cancel: Retry calls this method again with the same interface, trying
     * startListening anew, while Cancel or dismissing the dialog just returns.
     */
    private void listenAndConfirm(TimingInterface timingInterface, boolean justChange) {
        if (timingInterface.startListening()) {
            if (justChange) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Timing Connected");
                alert.setHeaderText("Trigger to Test");
                alert.setContentText("We've connected to the timing device or its adapter.\nTo continue, please trigger a time to verify.");

                ButtonType cancelButton = ButtonType.CANCEL;
                alert.getButtonTypes().setAll(cancelButton);
                // show() does not block, so the subscription below is made while the prompt is
                // open.
                alert.show();
                testCB = (time)->{
                    alert.close();
                    timingInterface.timesEventBus.unsubscribe(testCB);
                    Alert alert2 = new Alert(Alert.AlertType.INFORMATION);
                    alert2.setTitle("Timing Verified");
                    alert2.setHeaderText("Timing Verified");
                    alert2.setContentText("Success! The timing connection was verified.");
                    alert2.showAndWait();
                };
                timingInterface.timesEventBus.subscribe(testCB);
            }
        } else {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Connection Error");
            alert.setHeaderText("Connection Error");
            alert.setContentText("We've failed to connect to the timing device.");

            ButtonType tryAgainButton = new ButtonType("Retry");
            ButtonType cancelButton = ButtonType.CANCEL;

            alert.getButtonTypes().setAll(tryAgainButton, cancelButton);
            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent()) {
                if (result.get() == tryAgainButton) {
                    listenAndConfirm(timingInterface, justChange);
                    return;
                } else {
                    alert.close();
                    return;
                }
            } else {
                alert.close();
                return;
            }
        }
    }

    /**
     * toFront raises the window if it is already open behind others.
     */
    public void show() {
        stage.show();
        stage.toFront();
    }

    /**
     * Combo-box item wrapping a serial port. Equality is by system port path, which both the port
     * poll and the restored selection rely on.
     */
    private static class DeviceOption {
        SerialPort port;

        public DeviceOption(SerialPort port) {
            this.port = port;
        }

        @Override
        public String toString() {
            // Shown in the combo box as the path followed by the port description in parentheses.
            return String.format("%s (%s)", port.getSystemPortPath(), port.getPortDescription());
        }

        /**
         * One option for each port reported by jSerialComm, in the order returned. An empty array
         * gives an empty list.
         */
        public static List<DeviceOption> createList() {
            SerialPort[] allPorts = SerialPort.getCommPorts();
            List<DeviceOption> deviceOptions = new ArrayList<>(allPorts.length);
            for (SerialPort curr : allPorts) {
                deviceOptions.add(new DeviceOption(curr));
            }
            return deviceOptions;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DeviceOption that = (DeviceOption) o;
            return port.getSystemPortPath().equals(that.port.getSystemPortPath());
        }

        @Override
        public int hashCode() {
            return Objects.hash(port);
        }
    }
}
