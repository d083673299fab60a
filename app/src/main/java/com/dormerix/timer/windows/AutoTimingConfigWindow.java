/*
 * Builds a JavaFX window that edits the shared auto-timing configuration held in GlobalState:
 * device type, serial port, minimum time and debounce on one tab, and a table of detected displays
 * and their roles on another. Every control change goes to fromView, which copies control values
 * into the config, publishes a config event when the device type changes, then hands the config's
 * timing interface to startDebuggingPort. That method moves the debug and display-status
 * subscriptions from the previous interface to the new one and starts listening. Through
 * listenAndConfirm it may open a dialog that waits for a FINISH event to verify the connection. A
 * daemon timer re-reads the serial port list every 1.5 seconds, and closing the window cancels it
 * and removes the callbacks still registered; the Done button saves the interface and global
 * state, closes the window and publishes the config.
 */
package com.dormerix.timer.windows;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.auto_timing.AutoTimingConfig;
import com.dormerix.timer.auto_timing.DeviceHolder;
import com.dormerix.timer.auto_timing.DisplayConfig;
import com.dormerix.timer.auto_timing.DisplayStatus;
import com.dormerix.timer.auto_timing.TimingDeviceType;
import com.dormerix.timer.auto_timing.TimingEvent;
import com.dormerix.timer.auto_timing.TimingInterface;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.AlertHelper;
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
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.converter.DefaultStringConverter;

/**
 * Window for configuring automatic timing device settings.
 * Allows users to select timing device type, serial port, timing thresholds,
 * and provides real-time debugging of incoming timing events.
 */
public class AutoTimingConfigWindow {
    /**
     * show() displays this stage, and the Done button closes it through StageCloseManager, which
     * also runs the close listener registered in the constructor.
     */
    private final Stage stage;

    // UI components
    private final ComboBox<TimingDeviceType> timingDeviceComboBox;
    /**
     * Items are SerialPortOption wrappers compared by port path, so a value built from the saved
     * path matches the same port in a freshly polled list.
     */
    private final ComboBox<SerialPortOption> portComboBox;
    /**
     * fromView parses this as an int count of milliseconds; text that doesn't parse leaves the
     * previous config value in place.
     */
    private final NumberTextField minTimeField;
    /**
     * Enabled only for device types whose supportsDebounce() is true; otherwise fromView disables
     * it and sets the config's debounce to null.
     */
    private final NumberTextField debounceTimeField;

    // State tracking
    private TimingInterface lastTimingInterface;
    /**
     * Holds the device-specific form from TimingInterface.getConfigUI; each startDebuggingPort
     * call empties it, so only the current interface's form shows.
     */
    private final VBox additionalConfigBox;
    private final TableView<String> debugTable = new TableView<>();
    /**
     * Backing list for the debug table; startDebuggingPort clears it, and addDebugTime and
     * addDebugEvent append readable lines to it.
     */
    private final ObservableList<String> debugEvents = FXCollections.observableArrayList();

    // Callbacks for event subscription
    private final Callback<TimingEvent> debugTimeCallback = this::addDebugTime;
    /**
     * Both callbacks are kept in final fields so the same instances passed to subscribe can later
     * be passed to unsubscribe, when switching interfaces or closing the window.
     */
    private final Callback<String> debugEventCallback = this::addDebugEvent;
    /**
     * Written on the JavaFX thread by the polling task's runLater and read on the timer thread;
     * volatile lets the timer thread see each replacement list, and the task swaps the whole list
     * rather than editing it.
     */
    volatile ObservableList<SerialPortOption> ports = FXCollections.observableArrayList();

    // Displays tab components
    private final Tab displaysTab;
    /**
     * Rows of the Displays table; the entries are the same objects as in the config's display
     * list, and syncDisplayConfigToGlobal copies this list's membership back to the config.
     */
    private final ObservableList<DisplayConfig.DisplayEntry> displayEntries = FXCollections.observableArrayList();
    /**
     * IDs of displays currently reported online by the display-status callback; each ID is added
     * at most once, and only the count is shown.
     */
    private final ObservableList<String> onlineDisplayIds = FXCollections.observableArrayList();
    /**
     * Split-timer IDs reported online, kept without duplicates; they feed the Split Timer and
     * Based On dropdowns and give the default split timer when a row's role becomes SPLIT.
     */
    private final ObservableList<String> onlineSplitTimerIds = FXCollections.observableArrayList();
    private final Label displayStatusLabel = new Label("Displays: 0 online | Split timers: 0 online");
    /**
     * Non-null only while subscribed; unsubscribeDisplayStatus removes it from lastTimingInterface
     * and resets it to null.
     */
    private Callback<DisplayStatus> displayStatusCallback;
    private TableView<DisplayConfig.DisplayEntry> displayTable;

    // Connection state tracking
    private TimingDeviceType lastType;
    /**
     * Only used to log a port change once per new path; it does not decide whether an interface is
     * created.
     */
    private String lastPortPath;

    // Testing dialog
    private Alert testDialog;
    /**
     * testCB and testInterface are set together while a verification dialog waits for a FINISH
     * event, so the close listener and a later test can remove the callback from the right bus.
     */
    private Callback<TimingEvent> testCB;
    private TimingInterface testInterface;

    /**
     * Each read goes through GlobalState, so the window always edits whatever config instance the
     * global state currently holds.
     */
    private AutoTimingConfig getConfig() {
        return GlobalState.getInstance().autoTimingConfig;
    }

    /**
     * Creates the timing configuration window.
     */
    public AutoTimingConfigWindow() {
        stage = new Stage();

        // Ensure we have a config to work with
        if (GlobalState.getInstance().autoTimingConfig == null) {
            // Created before any control reads getConfig(), because the setup below dereferences
            // the config without null checks.
            GlobalState.getInstance().autoTimingConfig = new AutoTimingConfig();
        }

        // Create bottom bar with Done button
        HBox bottom = new HBox(10);
        bottom.setPadding(new Insets(10, 0, 0, 0));
        Button btnDone = new Button("Done");
        bottom.getChildren().add(btnDone);

        // Create device tab content
        VBox deviceTabContent = new VBox(10);
        List<FormField> formFields = new ArrayList<>();

        // Initialize device type combo box
        timingDeviceComboBox = new ComboBox<>();
        portComboBox = new ComboBox<>();
        minTimeField = new NumberTextField();
        minTimeField.setPromptText("Example Input: 10 seconds = 10000ms.");
        debounceTimeField = new NumberTextField();

        formFields.add(
                new FormField("Device Model:",  timingDeviceComboBox, "The timing hardware you want to use."));
        formFields.add(new FormField("PC Port/Device:", portComboBox, "Where the timing device is plugged in."));
        formFields.add(new FormField("Min Time (milliseconds):", minTimeField,
                "Times below this will be ignored by the timing system."));
        formFields.add(new FormField("Trigger Debounce (milliseconds):", debounceTimeField,
                "Ignore if stop timer triggered more than once in this time. Not supported by all timers."));

        // Create form
        SimpleForm form = new SimpleForm(formFields);

        // Configure device type combo box
        timingDeviceComboBox.setValue(getConfig().type);
        // Offers every TimingDeviceType constant; the saved type was already set as the value just
        // above.
        ObservableList<TimingDeviceType> timingOptions = FXCollections.observableArrayList();
        timingOptions.addAll(TimingDeviceType.values());
        timingDeviceComboBox.setItems(timingOptions);
        // Changing device type applies the config with doTest true, so a successful connection
        // opens the trigger-to-test dialog.
        timingDeviceComboBox.setOnAction((e)  -> {
            fromView(true);
        });

        // Configure port combo box with current selection
        if (getConfig().portPath != null) {
            try {
                // getCommPort throws SerialPortInvalidPortException when the saved path can't be
                // turned into a port; the error is printed and the combo box keeps no value, so
                // fromView stops before creating an interface for port-based devices.
                portComboBox.setValue(new SerialPortOption(SerialPort.getCommPort(getConfig().portPath)));
            } catch (SerialPortInvalidPortException e) {
                e.printStackTrace();
            }
        }

        // Populate available serial ports
        ports.addAll(SerialPortOption.createList());
        // The combo box and the ports field share this list until the polling task swaps in a new
        // one.
        portComboBox.setItems(ports);
        // Picking a port also runs fromView with doTest true, so it leads to a connection attempt
        // and, on success, the test dialog.
        portComboBox.setOnAction((e) -> {
            fromView(true);
        });

        // Pause timer to delay applying typed values until typing stops
        PauseTransition pause = new PauseTransition(Duration.seconds(1));

        // Configure min time text field
        if (getConfig().minTimeMS != null) {
            // Fields are filled from the saved config before any handler can run; a null value
            // leaves the field empty so the prompt text shows.
            minTimeField.setText(String.valueOf(getConfig().minTimeMS));
        }

        // Each keystroke restarts the one-second pause, so fromView runs once, a second after the
        // last key typed; doTest is false so no test dialog appears while typing.
        minTimeField.setOnKeyTyped((e) -> {
            pause.setOnFinished(finishedEvent -> {
                fromView(false);
            });
            pause.playFromStart();
        });

        // Configure debounce time text field
        if (getConfig().debounceTimeMS != null) {
            debounceTimeField.setText(String.valueOf(getConfig().debounceTimeMS));
        }

        // Uses the same PauseTransition as the min-time field, so typing in either field restarts
        // one common countdown that then applies both fields at once.
        debounceTimeField.setOnKeyTyped((e) -> {
            pause.setOnFinished(finishedEvent -> {
                fromView(false);
            });
            pause.playFromStart();
        });

        // Create debug table
        Label lblVerify = new Label("To test you can trigger times and they will appear in the table below.");
        lblVerify.setStyle("-fx-font-size: 10px;");

        // The table is read-only; its rows are plain strings from debugEvents.
        debugTable.setItems(debugEvents);
        debugTable.setEditable(false);
        debugTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        TableColumn<String, String> c = new TableColumn<>("Time");
        c.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
        // Each row is itself the cell text, so the value factory returns an observable whose value
        // is the row string and which never fires change events.
        c.setCellValueFactory(data -> {
            return new ObservableValueBase<>() {
                @Override
                public String getValue() {
                    return data.getValue();
                }
            };
        });
        debugTable.getColumns().add(c);

        // Create additional config box for device-specific UI
        additionalConfigBox = new VBox();

        // Assemble device tab content
        deviceTabContent.getChildren().addAll(form, additionalConfigBox, lblVerify, debugTable);
        deviceTabContent.setPadding(new Insets(10));

        // Device tab
        Tab deviceTab = new Tab("Device", deviceTabContent);
        deviceTab.setClosable(false);

        // Displays tab
        displaysTab = new Tab("Displays", buildDisplaysTab());
        // Starts enabled; the fromView call at the end of the constructor enables or disables it
        // depending on whether the config supports displays.
        displaysTab.setClosable(false);

        // Tab pane
        TabPane tabPane = new TabPane(deviceTab, displaysTab);

        // Create main layout
        BorderPane root = new BorderPane();
        root.setCenter(tabPane);
        root.setBottom(bottom);
        root.setPadding(new Insets(10));

        // Create scene
        Scene scene = new Scene(root, 650, 550);

        // Start timer to monitor port changes
        Timer portTimer = new Timer(true);
        // Daemon timer (the true flag), so it won't keep the JVM alive; it runs first immediately
        // and then every 1500 ms on its own thread until the close listener cancels it.
        portTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        ObservableList<SerialPortOption> newPorts = FXCollections.observableArrayList();
                        newPorts.addAll(SerialPortOption.createList());

                        // List equality uses SerialPortOption.equals, so the lists match when they
                        // hold the same port paths in the same order; plugging in another adapter
                        // adds an element and triggers the swap.
                        if (!ports.equals(newPorts)) {
                            Logger.log("AutoTimingConfigWindow", "Ports changed...");
                            // Control and list changes must happen on the JavaFX thread, so the
                            // swap of items and field is queued with runLater.
                            Platform.runLater(
                                    () -> {
                                        portComboBox.setItems(newPorts);
                                        ports = newPorts;
                                    });
                        }
                    }
                },
                0,
                1500);

        // When the window closes, port polling stops, and the debug and display-status callbacks
        // and an unfinished test are removed from the last interface.
        StageCloseManager.addCloseListener(stage, (s) -> {
            // Cancelling stops the polling task from being scheduled again.
            portTimer.cancel();
            // Only the last interface needs cleanup here because startDebuggingPort already
            // unsubscribed from each earlier one.
            if (lastTimingInterface != null) {
                lastTimingInterface.timesEventBus.unsubscribe(debugTimeCallback);
                lastTimingInterface.messagesEventBus.unsubscribe(debugEventCallback);
            }
            unsubscribeDisplayStatus();
            // testInterface is assigned along with testCB and cleared along with it, so it is
            // non-null whenever testCB is.
            if (testCB != null) {
                testInterface.timesEventBus.unsubscribe(testCB);
            }
        });

        // Configure done button
        btnDone.setOnAction(
                (e) -> {
                    // saveState failures are caught so the config is still saved and the window
                    // still closes, with a warning dialog instead; after that the state is saved,
                    // the stage closed (running the close listener) and only then the config
                    // published.
                    try {
                        if (getConfig().getTimingInterface() != null) {
                            getConfig().getTimingInterface().saveState();
                        }
                    } catch (Exception ex) {
                        // Log the error but don't prevent saving the configuration
                        Logger.log("AutoTimingConfigWindow", "Error creating or saving timing interface: " + ex.getMessage());
                        ex.printStackTrace();

                        // Show a warning to the user that the timing device might not work correctly
                        ErrorDialog.showAndWait(
                                "Timing Configuration Warning",
                                "Configuration Saved with Warning",
                                "The timing configuration was saved, but there was an issue initializing the device:\n" +
                                ex.getMessage() + "\n\n" +
                                "The timer may work with limited functionality."
                        );
                    }

                    // Save the global state
                    GlobalState.getInstance().save();

                    // Close the stage
                    StageCloseManager.close(stage);

                    // Notify subscribers
                    GlobalState.getInstance().timingConfigEventBus.publish(getConfig());
                });

        // Configure stage
        stage.setTitle("Timing Device Setup");
        stage.setScene(scene);
        // Applies the loaded values once without a test dialog; it must run after displaysTab
        // exists, because fromView enables or disables that tab, and it may connect to the saved
        // device right away.
        fromView(false);
    }

    // ---- Displays Tab ----

    private VBox buildDisplaysTab() {
        // Builds the Displays tab: an info label, the live online counts, an editable table of
        // display entries and a remove button; it also sets displayTable, which the status
        // callback refreshes.
        VBox content = new VBox(10);
        content.setPadding(new Insets(10));

        Label lbl = new Label("Displays appear automatically when detected by the base station. Use the table below to configure each display's role.");
        lbl.setWrapText(true);
        lbl.setStyle("-fx-font-size: 11px;");

        content.getChildren().addAll(lbl, displayStatusLabel);

        // Build table
        displayTable = new TableView<>();
        displayTable.setItems(displayEntries);
        displayTable.setEditable(true);
        displayTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        displayTable.setPrefHeight(250);

        TableColumn<DisplayConfig.DisplayEntry, String> idCol = new TableColumn<>("Display ID");
        // The ID column is read-only; status updates find rows by matching this displayId.
        idCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().displayId));
        idCol.setPrefWidth(100);
        idCol.setEditable(false);

        TableColumn<DisplayConfig.DisplayEntry, String> roleCol = new TableColumn<>("Role");
        // A null role shows as FINISH, the same role given to auto-added displays.
        roleCol.setCellValueFactory(data -> new SimpleStringProperty(
                data.getValue().role != null ? data.getValue().role.name() : DisplayConfig.DisplayRole.FINISH.name()));
        // Only these two names are offered, so valueOf in the commit handler always receives one
        // of them.
        roleCol.setCellFactory(tc -> new ComboBoxTableCell<>(new DefaultStringConverter(), "FINISH", "SPLIT"));
        // Switching to SPLIT fills blanks: with split timers A and B online and no split timer
        // set, the entry gets A and basedOn START; switching back to FINISH clears both. The
        // refresh redraws the other columns, which read these fields.
        roleCol.setOnEditCommit(ev -> {
            DisplayConfig.DisplayEntry entry = ev.getRowValue();
            DisplayConfig.DisplayRole newRole = DisplayConfig.DisplayRole.valueOf(ev.getNewValue());
            entry.role = newRole;
            if (newRole == DisplayConfig.DisplayRole.SPLIT) {
                // If no split timer is online, the split timer stays null until the user picks one
                // later.
                if (entry.splitTimerId == null && !onlineSplitTimerIds.isEmpty()) {
                    entry.splitTimerId = onlineSplitTimerIds.get(0);
                }
                if (entry.basedOn == null) {
                    entry.basedOn = "START";
                }
            } else {
                entry.splitTimerId = null;
                entry.basedOn = null;
            }
            // The entry object is shared with the config list, so the field changes already reach
            // it; the sync still rebuilds the list so membership stays in step.
            syncDisplayConfigToGlobal();
            displayTable.refresh();
        });
        roleCol.setPrefWidth(80);

        TableColumn<DisplayConfig.DisplayEntry, String> splitTimerCol = new TableColumn<>("Split Timer");
        splitTimerCol.setCellValueFactory(data -> new SimpleStringProperty(
                data.getValue().splitTimerId != null ? data.getValue().splitTimerId : ""));
        splitTimerCol.setCellFactory(tc -> {
            // This array is only the first item set; startEdit below reloads the items from the
            // live online list each time editing begins.
            String[] splitIds = onlineSplitTimerIds.toArray(new String[0]);
            return new ComboBoxTableCell<DisplayConfig.DisplayEntry, String>(new DefaultStringConverter(), splitIds) {
                @Override
                public void startEdit() {
                    DisplayConfig.DisplayEntry entry = getTableRow() != null ? getTableRow().getItem() : null;
                    // Editing is refused for non-SPLIT rows, so a FINISH display can't be given a
                    // split timer.
                    if (entry != null && entry.role == DisplayConfig.DisplayRole.SPLIT) {
                        getItems().setAll(onlineSplitTimerIds);
                        super.startEdit();
                    }
                }
            };
        });
        splitTimerCol.setOnEditCommit(ev -> {
            ev.getRowValue().splitTimerId = ev.getNewValue();
            syncDisplayConfigToGlobal();
        });
        splitTimerCol.setPrefWidth(100);

        TableColumn<DisplayConfig.DisplayEntry, String> basedOnCol = new TableColumn<>("Based On");
        basedOnCol.setCellValueFactory(data -> new SimpleStringProperty(
                data.getValue().basedOn != null ? data.getValue().basedOn : ""));
        basedOnCol.setCellFactory(tc -> {
            // Based On offers START plus every online split timer, rebuilt at each edit start;
            // with timers A and B online the choices are START, A, B.
            return new ComboBoxTableCell<DisplayConfig.DisplayEntry, String>(new DefaultStringConverter(), "START") {
                @Override
                public void startEdit() {
                    DisplayConfig.DisplayEntry entry = getTableRow() != null ? getTableRow().getItem() : null;
                    if (entry != null && entry.role == DisplayConfig.DisplayRole.SPLIT) {
                        ObservableList<String> opts = FXCollections.observableArrayList();
                        opts.add("START");
                        opts.addAll(onlineSplitTimerIds);
                        getItems().setAll(opts);
                        super.startEdit();
                    }
                }
            };
        });
        basedOnCol.setOnEditCommit(ev -> {
            ev.getRowValue().basedOn = ev.getNewValue();
            syncDisplayConfigToGlobal();
        });
        basedOnCol.setPrefWidth(100);

        TableColumn<DisplayConfig.DisplayEntry, String> statusCol = new TableColumn<>("Status");
        // Online comes from the entry's flag, which only the display-status callback changes; the
        // column isn't editable.
        statusCol.setCellValueFactory(data -> new SimpleStringProperty(
                data.getValue().online ? "Online" : "Offline"));
        statusCol.setPrefWidth(80);
        statusCol.setEditable(false);

        displayTable.getColumns().addAll(List.of(idCol, roleCol, splitTimerCol, basedOnCol, statusCol));

        // Load existing display config from GlobalState into table entries
        if (getConfig().displayConfig != null && getConfig().displayConfig.displays != null) {
            // The saved DisplayEntry objects themselves are added, so later status updates and
            // edits change those same objects.
            displayEntries.addAll(getConfig().displayConfig.displays);
        }

        Button btnRemoveDisplay = new Button("Remove Selected");
        // Removing the selected row only drops it from the table and config list; if that display
        // reports online again, the status callback adds it back as a new FINISH entry.
        btnRemoveDisplay.setOnAction(ev -> {
            DisplayConfig.DisplayEntry selected = displayTable.getSelectionModel().getSelectedItem();
            if (selected != null) {
                displayEntries.remove(selected);
                syncDisplayConfigToGlobal();
            }
        });
        HBox bottomBox = new HBox(8, btnRemoveDisplay);

        content.getChildren().addAll(displayTable, bottomBox);
        return content;
    }

    /**
     * Creates the DisplayConfig on first use, then stores a new ArrayList of the current rows so
     * the config never holds the observable list itself; the entry objects inside stay shared.
     */
    private void syncDisplayConfigToGlobal() {
        if (getConfig().displayConfig == null) {
            getConfig().displayConfig = new DisplayConfig();
        }
        // Replace the config's list with a copy of the entries
        getConfig().displayConfig.displays = new ArrayList<>(displayEntries);
    }

    /**
     * Drops any earlier status callback first, so at most one is registered; this relies on
     * lastTimingInterface still naming the previous interface, which is why startDebuggingPort
     * assigns it only after calling this.
     */
    private void subscribeDisplayStatus(TimingInterface ti) {
        unsubscribeDisplayStatus();

        Logger.log("AutoTimingConfigWindow", "Subscribing to displayStatusEventBus on " + ti.getClass().getSimpleName() + " (identity: " + System.identityHashCode(ti.displayStatusEventBus) + ")");

        // The callback does no UI work itself; every list, row and label change is queued to the
        // JavaFX thread with runLater.
        displayStatusCallback = status -> {
            Logger.log("AutoTimingConfigWindow", "displayStatusCallback received: id=" + status.id() + " online=" + status.online() + " type=" + status.type());

            Platform.runLater(() -> {
                // DISPLAY updates change both the online-ID list and the table rows; SPLIT_TIMER
                // updates only change the split-timer list used by the dropdowns.
                if (status.type() == DisplayStatus.StatusType.DISPLAY) {
                    if (status.online()) {
                        if (!onlineDisplayIds.contains(status.id())) {
                            onlineDisplayIds.add(status.id());
                        }
                        // Auto-add if not known
                        boolean isKnown = displayEntries.stream().anyMatch(e -> status.id().equals(e.displayId));
                        // A display not yet in the table that comes online is added as a FINISH
                        // row with no split timer or base, marked online, then synced to the
                        // config.
                        if (!isKnown) {
                            DisplayConfig.DisplayEntry newEntry = new DisplayConfig.DisplayEntry(
                                    status.id(), DisplayConfig.DisplayRole.FINISH, null, null);
                            newEntry.online = true;
                            displayEntries.add(newEntry);
                            syncDisplayConfigToGlobal();
                        } else {
                            // Mark existing entry as online
                            for (DisplayConfig.DisplayEntry e : displayEntries) {
                                if (status.id().equals(e.displayId)) {
                                    e.online = true;
                                }
                            }
                        }
                    } else {
                        onlineDisplayIds.remove(status.id());
                        // Going offline keeps the row and its role; only the online flag flips, so
                        // the Status column shows Offline.
                        for (DisplayConfig.DisplayEntry e : displayEntries) {
                            if (status.id().equals(e.displayId)) {
                                e.online = false;
                            }
                        }
                    }
                    // Rows read plain fields, not observable properties, so the table must be
                    // refreshed to show online changes.
                    if (displayTable != null) {
                        displayTable.refresh();
                    }
                } else if (status.type() == DisplayStatus.StatusType.SPLIT_TIMER) {
                    if (status.online()) {
                        if (!onlineSplitTimerIds.contains(status.id())) {
                            onlineSplitTimerIds.add(status.id());
                        }
                    } else {
                        onlineSplitTimerIds.remove(status.id());
                    }
                }
                // Counts are recomputed from both lists after every status message; two displays
                // and one split timer online show "Displays: 2 online | Split timers: 1 online".
                displayStatusLabel.setText(
                        "Displays: " + onlineDisplayIds.size() + " online | Split timers: "
                        + onlineSplitTimerIds.size() + " online"
                );
            });
        };

        ti.displayStatusEventBus.subscribe(displayStatusCallback);
    }

    private void unsubscribeDisplayStatus() {
        // Removal uses lastTimingInterface, the interface the current callback was registered on;
        // when either is null there is nothing to remove.
        if (displayStatusCallback != null && lastTimingInterface != null) {
            lastTimingInterface.displayStatusEventBus.unsubscribe(displayStatusCallback);
            displayStatusCallback = null;
        }
    }

    /**
     * Updates configuration from UI state and manages port connection.
     * Handles device-specific logic and starts debugging the configured timing interface.
     *
     * @param doTest Whether to show the connection test dialog
     */
    private void fromView(boolean doTest) {
        // Update device type
        getConfig().type = timingDeviceComboBox.getValue();
        // Reads the controls into the config in a fixed order: type first, since the Displays tab,
        // debounce handling and port handling depend on it; then the two numbers; then port and
        // interface setup.
        Logger.log("AutoTimingConfigWindow", "Set type to " + getConfig().type);

        // Enable/disable Displays tab based on device support
        boolean hasDisplays = getConfig().supportsDisplays();
        // A device without display support only disables the tab; its rows and config entries are
        // kept.
        displaysTab.setDisable(!hasDisplays);

        // Handle debounce time field based on device support
        if (getConfig().type != null && getConfig().type.supportsDebounce()) {
            debounceTimeField.setDisable(false);
            debounceTimeField.setPromptText("Example Input: 1 second = 1000ms.");

            // Only try to parse if the field isn't disabled
            try {
                // Text " 250 " trims and parses to 250; empty text, letters or a number beyond int
                // range throw NumberFormatException and keep the previous value.
                getConfig().debounceTimeMS = Integer.parseInt(debounceTimeField.getText().trim());
                Logger.log("AutoTimingConfigWindow", "Set debounce to " + getConfig().debounceTimeMS);
            } catch (NumberFormatException e) {
                // Ignore parse errors
            }
        } else {
            // Disable the field and clear any value if this device doesn't support debounce
            debounceTimeField.setDisable(true);
            debounceTimeField.setPromptText("Not supported by this timing hardware.");
            // Clearing it keeps a debounce value from carrying over to a device that can't use it;
            // the field's text is left as it is.
            getConfig().debounceTimeMS = null;
        }

        // Update min time threshold
        try {
            // Same parse rule as debounce: invalid or empty text keeps the last minimum time.
            getConfig().minTimeMS = Integer.parseInt(minTimeField.getText().trim());
            Logger.log("AutoTimingConfigWindow", "Set min time to " + getConfig().minTimeMS);
        } catch (NumberFormatException e) {
            // Ignore parse errors
        }

        // Manage port selection based on device type
        boolean shouldCreateInterface = false;

        // Port-based devices need a selected port; other devices hide the port chooser and go
        // straight to interface setup.
        if (getConfig().usesLocalPorts()) {
            portComboBox.setVisible(true);

            if (portComboBox.getValue() != null && portComboBox.getValue().port != null) {
                // Only the selected port's system path is stored in the config.
                getConfig().portPath = portComboBox.getValue().port.getSystemPortPath();
                if (!Objects.equals(getConfig().portPath, lastPortPath)) {
                    lastPortPath = getConfig().portPath;
                    Logger.log("AutoTimingConfigWindow", "Port path changed: " + getConfig().portPath);
                }
                shouldCreateInterface = true;
            } else {
                // Without a port nothing is connected: type and numbers are already updated, but
                // no interface is fetched or debugged.
                return;
            }
        } else {
            portComboBox.setVisible(false);
            shouldCreateInterface = true;
        }

        if (shouldCreateInterface) {
            // Only a type change closes open devices and notifies subscribers; port or number
            // edits skip this. On the first call lastType is null, so with a type set nothing is
            // closed but the event is still published.
            if (!Objects.equals(getConfig().type, lastType)) {
                // Close devices
                if (lastType != null) {
                    DeviceHolder.getInstance().clearAndCloseAll();
                }
                lastType = getConfig().type;
                Logger.log("AutoTimingConfigWindow", "Port type changed: " + getConfig().type);
                
                // Notify subscribers when device type changes
                Logger.log("AutoTimingConfigWindow", "Publishing config change to notify TimingManager");
                GlobalState.getInstance().timingConfigEventBus.publish(getConfig());
            }

            // Use the existing interface from the config
            TimingInterface ti = getConfig().getTimingInterface();
            Logger.log("AutoTimingConfigWindow", "Got timing interface from global config: " + (ti != null ? ti.getClass().getSimpleName() : "null")
                       + " (identity: " + System.identityHashCode(ti) + ")");
            
            // When the config yields no interface, debugging is skipped and the previous
            // subscriptions stay in place.
            if (ti != null) {
                startDebuggingPort(ti, doTest);
            }
        }
    }

    /**
     * Starts debugging a timing interface connection.
     * Sets up event callbacks and handles device-specific UI configuration.
     *
     * @param ti The timing interface to debug
     * @param doTest Whether to show the connection test dialog
     */
    private void startDebuggingPort(TimingInterface ti, boolean doTest) {

        // Order matters: the old interface is closed and its callbacks removed before the new one
        // is subscribed, and lastTimingInterface changes only at the end, after
        // subscribeDisplayStatus has used it to unsubscribe the old status callback.
        Logger.log("AutoTimingConfigWindow", "Starting debugging " + ti.config.portPath + "@" + ti.baudRate
                   + " (interface class: " + ti.getClass().getSimpleName() + ")");

        if (lastTimingInterface != null) {
            Logger.log("AutoTimingConfigWindow", "Closing lastTimingInterface: " + lastTimingInterface.getClass().getSimpleName());
            lastTimingInterface.close();
            
            // Unsubscribe debug callbacks from the old interface
            Logger.log("AutoTimingConfigWindow", "Unsubscribing debug callbacks from lastTimingInterface");
            lastTimingInterface.timesEventBus.unsubscribe(debugTimeCallback);
            lastTimingInterface.messagesEventBus.unsubscribe(debugEventCallback);
        }

        // Clear previous event log
        debugEvents.clear();

        // Subscribe to new interface events
        Logger.log("AutoTimingConfigWindow", "Subscribing debug callbacks to new interface");
        // Subscribing right after the clear means the table starts empty and shows only events
        // from ti.
        ti.timesEventBus.subscribe(debugTimeCallback);
        ti.messagesEventBus.subscribe(debugEventCallback);
        Logger.log("AutoTimingConfigWindow", "After debug subscription, timesEventBus has " + ti.timesEventBus.size() + " subscribers");

        subscribeDisplayStatus(ti);
        // Asks the device to report its status; replies come through the status callback
        // registered just before, so this order must be kept.
        ti.queryDeviceStatus();

        if (ti.config.hasCustomUI()) {
            // The form arrives through a callback, so it is added on the JavaFX thread; a null
            // form means the device list couldn't be fetched, and an error dialog is shown
            // instead.
            ti.getConfigUI((form) -> {
                // Run on UI thread
                Platform.runLater(() -> {
                    additionalConfigBox.getChildren().clear();

                    if (form != null) {
                        additionalConfigBox.getChildren().add(form);
                    } else {
                        ErrorDialog.showAndWait("Failed to Get Devices", "Error",
                                "Sorry, but we were unable to show the devices list. Please try again later.");
                    }
                });

            });
        } else {
            // Devices without a custom UI get an empty box, which removes any form left by the
            // previous device.
            additionalConfigBox.getChildren().clear();
        }

        listenAndConfirm(ti, doTest);

        lastTimingInterface = ti;
    }

    /**
     * Callback for timing events - adds them to the debug table.
     */
    private void addDebugTime(TimingEvent event) {
        // Appends the event's readable text, so the table lists times in arrival order.
        Logger.log("AutoTimingConfigWindow", "addDebugTime called: type=" + event.type + ", ms=" + event.ms);
        debugEvents.add(event.toReadable());
    }

    /**
     * Callback for debug messages - adds them to the debug table.
     */
    private void addDebugEvent(String event) {
        // Messages go into the same list as times, so both appear interleaved in one column.
        Logger.log("AutoTimingConfigWindow", "addDebugEvent called: " + event);
        debugEvents.add(event);
    }

    /**
     * Sets up listening for timing events and handles connection testing.
     * Shows appropriate dialogs for connection success/failure.
     *
     * @param ti The timing interface to listen to
     * @param doTest Whether to show the connection test dialog
     */
    private void listenAndConfirm(TimingInterface ti, boolean doTest) {
        // On failure the error dialog blocks until answered; Retry calls this method again with
        // the same arguments, so each retry adds one nested call until listening succeeds or the
        // user gives up.
        Logger.log("AutoTimingConfigWindow", "listenAndConfirm called, doTest=" + doTest);

        // When listening starts and doTest is false, nothing more happens. The test dialog appears
        // only for device or port selection changes.
        if (ti.startListening()) {
            Logger.log("AutoTimingConfigWindow", "startListening returned true");
            if (doTest) {
                // Only one test runs at a time: any open dialog and its callback are removed
                // before a new test starts.
                if (testDialog != null) {
                    Logger.log("AutoTimingConfigWindow", "Closing existing test dialog");
                    testDialog.close();
                    testDialog = null;
                }

                if (testCB != null && testInterface != null) {
                    Logger.log("AutoTimingConfigWindow", "Unsubscribing old testCB from " + testInterface.getClass().getSimpleName());
                    testInterface.timesEventBus.unsubscribe(testCB);
                    testCB = null;
                    testInterface = null;
                }

                // Create test dialog
                Logger.log("AutoTimingConfigWindow", "Creating new test dialog");
                testDialog = AlertHelper.createAlert(Alert.AlertType.INFORMATION);
                testDialog.setTitle("Timing Connected");
                testDialog.setHeaderText("Trigger to Test");
                testDialog.setContentText(
                        "We've connected to the timing device or its adapter.\n"
                                + "To continue, please trigger a time to verify.");
                ButtonType cancelButton = ButtonType.CANCEL;
                // Cancel is the only button; it closes the dialog without removing testCB, which
                // stays subscribed until a FINISH event arrives or the window closes.
                testDialog.getButtonTypes().setAll(cancelButton);
                // show() doesn't block, so the callback below is set up while the dialog is
                // already open.
                testDialog.show();

                // Set up test callback
                Logger.log("AutoTimingConfigWindow", "Creating new testCB");
                testCB = (event) -> {
                    Logger.log("AutoTimingConfigWindow", "testCB received event: type=" + event.type
                               + ", ms=" + event.ms + ", eventId=" + event.eventId + ", remoteId=" + event.remoteId);
                    // Only a FINISH event verifies the connection; other event types are logged
                    // and ignored, leaving the dialog open.
                    if (event.type == TimingEvent.TimingEventType.FINISH) {
                        Logger.log("AutoTimingConfigWindow", "Event is FINISH type, closing dialog");
                        if (testDialog != null) {
                            testDialog.close();
                            testDialog = null;
                        }

                        // The callback removes itself after the first FINISH, so the success
                        // message appears once per test.
                        ti.timesEventBus.unsubscribe(testCB);
                        testCB = null;
                        testInterface = null;

                        AlertHelper.showInfo(
                                "Timing Verified", "Timing Verified", "Success! The timing connection was verified.");
                    } else {
                        Logger.log("AutoTimingConfigWindow", "Event is not FINISH type, ignoring");
                    }
                };

                testInterface = ti;
                Logger.log("AutoTimingConfigWindow", "Subscribing testCB to " + ti.getClass().getSimpleName()
                           + " (identity: " + System.identityHashCode(ti) + ") timesEventBus (identity: " + System.identityHashCode(ti.timesEventBus) + ")"
                           + " (has " + ti.timesEventBus.size() + " existing subscribers)");
                // ti's times bus now carries both the debug callback and this test callback, so
                // one FINISH event shows in the table and also verifies the test.
                ti.timesEventBus.subscribe(testCB);
                Logger.log("AutoTimingConfigWindow", "After subscription, timesEventBus (identity: " + System.identityHashCode(ti.timesEventBus)
                           + ") has " + ti.timesEventBus.size() + " subscribers");
            }
        } else {
            // Handle connection failure
            Alert errAlert = AlertHelper.createAlert(Alert.AlertType.ERROR);
            errAlert.setTitle("Connection Error");
            errAlert.setHeaderText("Connection Error");
            errAlert.setContentText("We've failed to connect to the timing device.");
            ButtonType retry = new ButtonType("Retry");
            ButtonType cancelButton = ButtonType.CANCEL;
            errAlert.getButtonTypes().setAll(retry, cancelButton);

            Optional<ButtonType> result = errAlert.showAndWait();

            if (result.isPresent()) {
                if (result.get() == retry) {
                    listenAndConfirm(ti, doTest);
                } else {
                    // Cancel, or closing the dialog without a choice, only dismisses it; the debug
                    // subscriptions made before this call stay on the interface.
                    errAlert.close();
                }
            } else {
                errAlert.close();
            }
        }
    }

    /**
     * Shows the timing configuration window.
     * Brings the window to front and centers it on screen.
     */
    public void show() {
        // toFront raises the window if it was already open behind others; centering is queued with
        // runLater so it runs after this call returns.
        stage.show();
        stage.toFront();
        // Bring to front and center on screen
        Platform.runLater(stage::centerOnScreen);
    }

    /**
     * Helper class for serial port combo box display.
     * Shows port path and description in readable format.
     */
    private static class SerialPortOption {
        /**
         * The jSerialComm port; its system path is what equality and the saved config use.
         */
        SerialPort port;

        public SerialPortOption(SerialPort port) {
            this.port = port;
        }

        /**
         * Provides readable display text for the port.
         *
         * @return Formatted string with port path and description
         */
        @Override
        public String toString() {
            // Display text is the system path followed by the port description in parentheses.
            return String.format("%s (%s)", port.getSystemPortPath(), port.getPortDescription());
        }

        /**
         * Creates a list of available serial port options.
         *
         * @return List of serial port options for UI display
         */
        public static List<SerialPortOption> createList() {
            // Snapshot of the ports jSerialComm reports now, one option per port in the library's
            // order; with no ports the list is empty.
            SerialPort[] allPorts = SerialPort.getCommPorts();
            List<SerialPortOption> ret = new ArrayList<>(allPorts.length);
            for (SerialPort p : allPorts) {
                ret.add(new SerialPortOption(p));
            }
            return ret;
        }

        /**
         * Compares port options by system port path.
         *
         * @param o Object to compare with
         * @return true if both represent the same port
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SerialPortOption that = (SerialPortOption) o;
            // Two options built from separate SerialPort objects with the same path are equal,
            // which lets the saved selection and the polled lists compare by device rather than by
            // object.
            return port.getSystemPortPath().equals(that.port.getSystemPortPath());
        }

        /**
         * Generates hash code based on the port object.
         *
         * @return Hash code for the port option
         */
        @Override
        public int hashCode() {
            return Objects.hash(port);
        }
    }
}
