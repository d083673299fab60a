/*
 * Runs the main window for one event: a menu bar and toolbar, a center area that swaps among the
 * entries, times and results tables, and a bottom strip with the upload progress bar and a status
 * button. start() wires everything together and is meant to run once per instance. It creates the
 * stage, offers to restore saved side windows, builds the menus and toolbar, then shows the stage
 * and fills the first table. Three daemon timers keep the window in step with the server: an
 * availability check and upload every 30 s, a 3 s poll of the server's event-update log whose
 * changes are applied to the shared EventState on the FX thread, and a 5-minute check for the DNF
 * finalization reminder. Local changes arrive through the global event bus and the upload
 * observers, which refresh the status text and schedule debounced uploads. The periodic timers,
 * the audio recorder and both listeners are released through StageCloseManager when the stage
 * closes.
 */
package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreateCompClassSchema;
import com.dormerix.model.GetEventUpdateSchema;
import com.dormerix.model.UpdateVehicleSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Exporter;
import com.dormerix.timer.Logger;
import com.dormerix.timer.Logout;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.audio.AudioRecorder;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.mainwindow_components.EntriesTable;
import com.dormerix.timer.mainwindow_components.ResultsTable;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIAudioRecording;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.server.OnSiteServer;
import com.dormerix.timer.server.ServerManager;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.DNFFiller;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.ServerAvailableChecker;
import com.dormerix.timer.state.WindowState;
import com.dormerix.timer.state.WindowStateManager;
import com.dormerix.timer.ui.ButtonGroup;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * One instance per open event window. Several can exist at once, because the Open Event action can
 * start another window beside this one, and each instance keeps its own tables, timers and
 * listeners over the EventState it was given.
 */
public class MainWindow {

    /**
     * Assigned in start() after the menus and toolbar are built. The entries and times tables take
     * it in their constructors, so no table may be created before start() sets it.
     */
    private Scene scene;
    private final BorderPane root = new BorderPane();
    private final MenuBar menuBar = new MenuBar();
    /**
     * One indicator per MainWindow. set() adds it to a new StackPane each time, and JavaFX moves a
     * node when it is added to another parent.
     */
    private final ProgressIndicator loadingIndicator = new ProgressIndicator();
    private final ProgressBar progressBar = new ProgressBar(0);
    /**
     * The table now shown in the center area. set() uses it to turn off the previous table's
     * keyboard shortcuts, and the event bus listener checks it to decide whether the results table
     * needs a refresh.
     */
    private BaseTable currentTable;
    /**
     * Each table field stays null until that table is first shown, exported or asked for.
     * populateTables() skips null fields, so tables that were never opened cost nothing on
     * updates.
     */
    private EntriesTable entriesTable;
    private TimesTable timesTable;
    private ResultsTable resultsTable;

    /**
     * Label drawn on top of the progress bar. updateUploadStatus() writes the pending-change count
     * or an offline note into it.
     */
    private Label progressText;
    
    // Constants for upload status messages
    private static final String BUTTON_NOTHING_TO_UPLOAD = "No Changes";
    /**
     * Shown in progressText when nothing is pending and the server is not reported NOT_AVAILABLE.
     * BUTTON_NOTHING_TO_UPLOAD above is the matching subtitle for the upload button.
     */
    private static final String PROGRESS_BAR_NOTHING_TO_UPLOAD = "Nothing to upload...";

    /**
     * The event shown in this window. Every table, poll, timer and upload here reads and writes
     * this one object, and remote updates change its lists in place.
     */
    private final EventState eventState;
    /**
     * Reassigned whenever the poll task detects a sleep gap and restarts itself. The close
     * listener reads this field when the stage closes, so it cancels whichever timer is current at
     * that moment.
     */
    private Timer changeLogTimer;
    /**
     * Its subtitle toggles between "No Changes" and "Upload Scheduled" according to the pending
     * count.
     */
    private ImageTextButton uploadButton;
    /**
     * Built once in start(). set() moves it into the bottom bar each time the center table
     * changes, and it ends up in the same place every time.
     */
    private VBox bottomRightButtons;
    /**
     * set() rebuilds its children each time: the current table's toolbar on the left, then a
     * growing spacer, then bottomRightButtons.
     */
    private HBox bottom;

    /**
     * Created lazily by whichever needs it first, the status button or a debounced upload. After
     * that the single instance is shared, so both paths show the same upload window.
     */
    private UploadWindow uploadWindow;

    private ButtonGroup buttonGroup;
    private ImageTextButton entriesButton;
    private ImageTextButton timesButton;

    private Stage stage;

    /**
     * Built in start() before any times table or times window exists. The same instance is given
     * to the times table and to every times list window, whether opened new or restored.
     */
    private TimingManager timingManager;

    /**
     * Null while no on-site server runs. The Server menu toggle creates it, sets it back to null
     * on stop, and its label text follows this field.
     */
    private OnSiteServer onSiteServer;
    
    // Store the timer as a field so it can be cancelled when window closes
    private Timer uploadTimer;
    
    // Finalization reminder system
    private Timer finalizationReminderTimer;
    /**
     * Inactivity clock for the finalization reminder. Remote run results and local run result or
     * penalty changes move it forward, and start() sets it to the opening time, so an idle window
     * counts from when it opened.
     */
    private long lastRunResultTimestamp = 0;
    private long lastFinalizationReminderTimestamp = 0; // Track when we last showed the reminder
    /**
     * Set only by the reminder's "Don't Ask Again" button. It lives on this instance, so a new
     * window for the same event starts with it false again.
     */
    private boolean doNotShowFinalizationReminder = false;
    
    // Audio recording
    private AudioRecorder audioRecorder;
    /**
     * Its icon and text toggle between Record and Stop. stopRecordingAsync() resets them before
     * the recorder has actually finished stopping.
     */
    private ImageTextButton recordButton;
    
    // Timer for upload debouncing
    private Timer uploadDebounceTimer;
    
    // Timer for scheduled uploads after data changes
    private Timer scheduledUploadTimer;

    /**
     * Only stores the state. Nothing is built, scheduled or shown until start() runs.
     */
    public MainWindow(EventState eventState) {
        this.eventState = eventState;
    }

    /**
     * Builds and shows the window. It creates JavaFX nodes and modal alerts, so it runs on the FX
     * thread. The order of steps matters: the stage must exist before close listeners are added,
     * the scene before any table is made, and the bottom HBox before set() is first called.
     */
    public void start() {
        // Created first, because the timers, the recorder and the event bus code below register
        // close listeners on this stage.
        this.stage = StageProvider.createStage();

        // Marks this event as current in the window-state manager before the restore prompt.
        // restoreWindows() then reads the stored layout back through getCurrentWindowState().
        WindowStateManager.getInstance().setCurrentEvent(eventState.eventId);
        // Runs before the main stage is shown. Its alert blocks until answered, and the windows it
        // restores are only created later through Platform.runLater.
        checkAndRestoreWindows();

        if(GlobalState.getInstance().autoTimingConfig != null) {
            GlobalState.getInstance().autoTimingConfig.getTimingInterface();
        }

        Menu optionsMenu = new Menu("Options");
        Menu exportMenu = new Menu("Export");
        Menu extrasMenu = new Menu("Extras");
        Menu toolsMenu = new Menu("Tools");
        Menu serverMenu = new Menu("Server");
        Menu helpMenu = new Menu("Help");

        MenuItem timingDevice = new MenuItem("Timing Device Setup");
        MenuItem clearAndQuit = new MenuItem("Reset & Logout");
        // The menu handlers below are lambdas that run on click. They may therefore use fields
        // that start() only assigns further down, such as onSiteServer or the tables.
        clearAndQuit.setOnAction(e -> Logout.resetAndLogout(stage));
        optionsMenu.getItems().addAll(timingDevice, clearAndQuit);

        MenuItem exportEntries = new MenuItem("Export Entries");
        MenuItem exportTimes = new MenuItem("Export Times");
        MenuItem exportResults = new MenuItem("Export Results");

        // The export handlers use the "Populated" getters, so a table that was never opened is
        // built and filled before its rows are written. The suggested name is the event's text
        // with a prefix, e.g. "entries-" + event + ".csv".
        exportEntries.setOnAction(e -> Exporter.doExport(stage, "Save Entries", String.format("entries-%s.csv", eventState.event), eventState, List.of(getEntriesTablePopulated().tableView)));
        exportTimes.setOnAction(e -> Exporter.doExport(stage, "Save Times", String.format("times-%s.csv", eventState.event), eventState, List.of(getTimesTablePopulated().tableView)));
        // Results can span several table views, so all of them are copied into one list for the
        // exporter.
        exportResults.setOnAction(e -> {
            Exporter.doExport(stage, "Save Results", String.format("results-%s.csv", eventState.event), eventState, new ArrayList<>(getResultsTablePopulated().getTableViews()));
        });

        exportMenu.getItems().addAll(exportEntries, exportTimes, exportResults);

        // Create extras menu
        MenuItem funStats = new MenuItem("Fun Stats");
        funStats.setOnAction(e -> new FunStatsWindow(eventState));
        extrasMenu.getItems().add(funStats);

        // Create tools menu
        MenuItem entryCounter = new MenuItem("Entry Counts");
        entryCounter.setOnAction(e -> new EntryCountsWindow(eventState));
        
        MenuItem manageClasses = new MenuItem("Manage Classes");
        manageClasses.setOnAction(e -> new ManageClassesWindow(eventState).showWindow());
        
        MenuItem runGroupCreatorMenuItem = new MenuItem("Run Group Creator");
        runGroupCreatorMenuItem.setOnAction(e -> new RunGroupsWindow(eventState));
               
        MenuItem recoveryWizard = new MenuItem("Recover Deleted Data...");
        recoveryWizard.setOnAction(e -> new RecoveryWizardWindow(eventState).show());
        
        toolsMenu.getItems().addAll(entryCounter, runGroupCreatorMenuItem, manageClasses, recoveryWizard);

        // Add "Finalize Results" menu item for cumulative scoring events
        if (eventState.isScoringCumulative()) {
            // Added only when the event's scoring is cumulative. The reminder dialog further down
            // offers the same two-step DNF filling path.
            MenuItem finalizeResults = new MenuItem("Finalize Results (add missing DNFs)");
            finalizeResults.setOnAction(e -> {
                // Stop recording if active
                stopRecordingAsync();
                
                // First show preview
                List<DNFFiller.DNFSummary> summaries = DNFFiller.fill(eventState, true);
                // Per the comment above, fill with true is the preview run. An empty list means
                // there is nothing to add, so only an information alert is shown and no state
                // changes.
                if (summaries.isEmpty()) {
                    Alert info = new Alert(Alert.AlertType.INFORMATION);
                    info.setTitle("No Missing DNFs");
                    info.setHeaderText("No Missing DNFs");
                    info.setContentText("There are no missing DNFs to add.");
                    info.showAndWait();
                } else {
                    // The preview window runs this callback once the user confirms. Fill then runs
                    // with false to add the DNFs, all created tables are refreshed, and a second
                    // window lists what was actually added.
                    new DNFSummaryWindow(eventState, summaries, true, () -> {
                        // After confirmation, fill DNFs for real
                        List<DNFFiller.DNFSummary> actualSummaries = DNFFiller.fill(eventState, false);
                        populateTables();
                        // Create new summary with actual results
                        new DNFSummaryWindow(eventState, actualSummaries, false, null);
                    });
                }
            });   
            toolsMenu.getItems().add(finalizeResults);     
        }

        // Label texts for the single Server menu item, which both starts and stops the server.
        String startServer = "Start On-Site Server";
        String stopServer = "Stop Server";
        
        MenuItem serverStatus = new MenuItem("Server Status");
        // onSiteServer is read when the item is clicked. The item is only in the menu while a
        // server is running, so the field is set at that point.
        serverStatus.setOnAction(e -> new ServerStatusWindow(onSiteServer));
        
        MenuItem startServerButton = new MenuItem(startServer);
        startServerButton.setOnAction(e -> {
            // The menu item works as a toggle keyed on whether onSiteServer is null.
            if(onSiteServer == null) {
                Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
                confirmAlert.setTitle("Confirm Server Start");
                confirmAlert.setHeaderText("Confirm");
                confirmAlert.setContentText("The on-site server is only for when you want to run live timing on a local network, where a public internet is not available.\n\nOtherwise, competitors can find the live timing directly via DormeRix.com/results\n\nContinue to start server?");
                
                // Only OK goes on to start the server. Any other choice leaves the field null and
                // the label unchanged.
                if(confirmAlert.showAndWait().get() == ButtonType.OK) {
                    // A null result from create counts as a failed start. The field stays null, so
                    // the item keeps its start label and the status item is not added.
                    this.onSiteServer = ServerManager.create(eventState);
                    if(this.onSiteServer != null) {
                        new ServerStartedWindow(this.onSiteServer.getURL());
                        startServerButton.setText(stopServer);
                        // Insert the status option at the top of the server menu
                        serverMenu.getItems().add(0, serverStatus);
                    } else {
                        ErrorDialog.showAndWait("Failed to Start Server", "Failure", "The server failed to start. Please contact support.");
                    }
                }
            } else {
                // Stopping clears the field, so the next click goes back through the confirmation
                // and starts a fresh server.
                onSiteServer.stop();
                onSiteServer = null;
                startServerButton.setText(startServer);
                // Remove the status option when server is stopped
                serverMenu.getItems().remove(serverStatus);
            }
        });
        
        serverMenu.getItems().add(startServerButton);

        // Help menu items
        MenuItem submitDiagnostics = new MenuItem("Submit Diagnostics");
        submitDiagnostics.setOnAction(e -> new SubmitDiagnosticsDialog(eventState).show());

        MenuItem syncFromSupport = new MenuItem("Sync From Support");
        syncFromSupport.setOnAction(e -> new SyncFromSupportDialog(eventState).show());

        // About item
        MenuItem about = new MenuItem("About");
        about.setOnAction(e -> new AboutWindow());

        // Create a sub-menu for advanced options
        MenuItem runTests = new MenuItem("Run Tests");
        runTests.setOnAction(e -> new RunTestsDialog(this, eventState).show());
        
        Menu advancedMenu = new Menu("Advanced");
        advancedMenu.getItems().add(runTests);

        // Combine all menu items into the Help menu, with sub-menu
        helpMenu.getItems().addAll(
            submitDiagnostics,
            syncFromSupport,
            about,
            advancedMenu
        );

        menuBar.getMenus().addAll(optionsMenu, exportMenu, extrasMenu, toolsMenu, serverMenu, helpMenu);

        // Created here, before the times table or any times window, because both take it in their
        // constructors.
        timingManager = new TimingManager(eventState);

        timingDevice.setOnAction(e -> {
            new AutoTimingConfigWindow().show();
        });

        // The first tick runs at once (delay 0), so a server check and a possible upload begin as
        // soon as the window opens.
        setupUploadTimer();
        // Ensure timer is cancelled when window closes
        StageCloseManager.addCloseListener(stage, s -> uploadTimer.cancel());
        
        // The first poll also runs at once. The close listener on the next line reads the field,
        // so it stops the current poll timer even after a sleep reset.
        setupChangeLogTimer();
        StageCloseManager.addCloseListener(stage, s -> changeLogTimer.cancel());
        
        // Initialize finalization reminder timer
        setupFinalizationReminderTimer();
        // Set after the reminder timer is scheduled. The order is harmless, because the first
        // reminder check only comes 10 minutes later.
        lastRunResultTimestamp = System.currentTimeMillis(); // Initialize to current time

        VBox topWithToolbar = new VBox();

        ToolBar toolBar = new ToolBar();
        toolBar.paddingProperty().set(new Insets(10));
        ImageTextButton switchEventButton = new ImageTextButton(ImageAssets.get("event"), "Open Event");
        ImageTextButton downloadButton = new ImageTextButton(ImageAssets.get("download"), "Download");
        uploadButton = new ImageTextButton(ImageAssets.get("upload"), "Upload", BUTTON_NOTHING_TO_UPLOAD);
        entriesButton = new ImageTextButton(ImageAssets.get("racer"), "Entries");
        timesButton = new ImageTextButton(ImageAssets.get("chronometer"), "Times");
        ImageTextButton resultsButton = new ImageTextButton(ImageAssets.get("racing-flag"), "Results");
        ImageTextButton newLastTimeWindow = new ImageTextButton(ImageAssets.get("open-window-with-timer"), "New Last Time Window");
        ImageTextButton newTimesListWindow = new ImageTextButton(ImageAssets.get("open-window-with-timer-table"), "New Times Window");
        ImageTextButton newResultsWindow = new ImageTextButton(ImageAssets.get("table-column"), "New Results Window");
        recordButton = new ImageTextButton(ImageAssets.get("voice"), "Record");

        // Create a group for the main tab buttons
        buttonGroup = new ButtonGroup(List.of(entriesButton, timesButton, resultsButton), "lightgray", "darkgray");
        
        // Add a spacer to push the new window buttons to the right
        Region spacer = new Region();
        // The spacer grows to fill all free width, which pushes the record and new-window buttons
        // to the right end of the toolbar.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        // The order of this list is the left-to-right order of the buttons in the toolbar.
        toolBar.getItems().addAll(
            switchEventButton, 
            downloadButton, 
            uploadButton, 
            entriesButton, 
            timesButton, 
            resultsButton, 
            spacer,  // Add the spacer here
            recordButton,
            newLastTimeWindow,
            newTimesListWindow,
            newResultsWindow
        );

        topWithToolbar.getChildren().addAll(menuBar, toolBar);
        root.setTop(topWithToolbar);
        
        // Set entries button as initially active
        buttonGroup.setActive(entriesButton);

        // Download skips the network check when the cached status is already AVAILABLE. Otherwise
        // it asks again and returns to the FX thread with runLater, because the checker's callback
        // may arrive on another thread.
        downloadButton.setOnAction(e -> {
            if(ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                doDownload();
            } else {
                ServerAvailableChecker.checkIsServerAvailable(result -> {
                    if(result == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        Platform.runLater(this::doDownload);
                    } else {
                        Platform.runLater(() -> ErrorDialog.showAndWait(
                            "Server Not Available",
                            "Server Not Available",
                            "The server is not available. Please check your connection and try again."
                        ));
                    }
                });
            }
        });

        // Same pattern as download, except the callback calls doUpload directly. doUpload itself
        // moves its window work onto the FX thread with Platform.runLater.
        uploadButton.setOnAction(e -> {
            if(ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                doUpload(true);
            } else {
                ServerAvailableChecker.checkIsServerAvailable(result -> {
                    if(result == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        doUpload(true);
                    } else {
                        Platform.runLater(() -> ErrorDialog.showAndWait(
                            "Server Not Available",
                            "Server Not Available",
                            "The server is not available. Please check your connection and try again."
                        ));
                    }
                });
            }
        });

        newLastTimeWindow.setOnAction(e -> openLastTimeWindow());
        newTimesListWindow.setOnAction(e -> openTimesListWindow());
        newResultsWindow.setOnAction(e -> openResultsWindow());
        
        // Initialize audio recorder
        audioRecorder = new AudioRecorder(eventState, this::onAudioSegmentReady);
        // The recorder was built just above with onAudioSegmentReady as its segment callback. This
        // button only toggles it.
        recordButton.setOnAction(e -> toggleRecording());
        
        // Clean up audio recorder when window closes
        StageCloseManager.addCloseListener(stage, s -> {
            if (audioRecorder != null) {
                audioRecorder.shutdown();
            }
        });

        // The title is set once here from eventState.event and is not changed again later.
        setTitle(stage);

        // Opening another event asks whether to replace this window or open the new one beside it.
        // The selector's callback receives the chosen EventState.
        switchEventButton.setOnAction(e -> {
            SelectEventWindow selectEventWindow = new SelectEventWindow(state -> {
                Dialog<String> dialog = new Dialog<>();
                dialog.setTitle("Open Event");
                dialog.setHeaderText("Open in new window?");
                
                // Create buttons
                ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.OTHER);
                ButtonType closeExistingButton = new ButtonType("Close Existing", ButtonBar.ButtonData.OTHER);
                ButtonType newWindowButton = new ButtonType("Open in New Window", ButtonBar.ButtonData.OTHER);

                // Remove default button behavior
                dialog.getDialogPane().getButtonTypes().clear();
                // The default buttons are cleared first, so the dialog shows exactly these three.
                dialog.getDialogPane().getButtonTypes().addAll(cancelButton, closeExistingButton, newWindowButton);

                VBox content = new VBox();
                content.setSpacing(10);
                Label label = new Label(String.format("You already have an event open.\nHow do you want to open %s?", state.event.toString()));
                content.getChildren().add(label);
                dialog.getDialogPane().setContent(content);

                // Handle dialog result
                dialog.setResultConverter(dialogButton -> {
                    // Each button is mapped to a string. Any other result maps to null, which
                    // leaves showAndWait's Optional empty, so nothing happens.
                    if (dialogButton == newWindowButton) {
                        return "New Window";
                    } else if (dialogButton == closeExistingButton) {
                        return "Replace";
                    } else if (dialogButton == cancelButton) {
                        return "Cancel";
                    }
                    return null;
                });

                Optional<String> result = dialog.showAndWait();
                result.ifPresent(value -> {
                    if(value.equals("Cancel")) {
                        dialog.close();
                        return;
                    }

                    // Replace closes this stage through StageCloseManager before the new window is
                    // built. For "New Window" this step is skipped and both windows stay open.
                    if(value.equals("Replace")) {
                        // Close current window
                        StageCloseManager.close(stage);
                    }

                    // Open new window
                    MainWindow newWindow = new MainWindow(state);
                    // The new window runs its own start(), so it gets its own timers, tables and
                    // listeners over the chosen event's state.
                    newWindow.start();
                });
            });
            selectEventWindow.showWindow();
        });      

        // Each tab button swaps the center table, highlights itself in the group, and refreshes
        // the table from eventState. set(getEntriesTable()) runs first because the getter creates
        // the table on first use, which the field access two lines later needs.
        entriesButton.setOnAction(e -> {
            set(getEntriesTable());
            buttonGroup.setActive(entriesButton);
            entriesTable.update(eventState);
        });
        timesButton.setOnAction(e -> {
            set(getTimesTable());
            buttonGroup.setActive(timesButton);
            timesTable.update(eventState);
        });
        resultsButton.setOnAction(e -> {
            set(getResultsTable());
            buttonGroup.setActive(resultsButton);
            resultsTable.update(eventState);
        });

        // Hidden until setLoading(true) is called, as happens during a download.
        loadingIndicator.setVisible(false);
        // The scene wraps root. Tables created from here on receive this scene.
        scene = new Scene(root);
        stage.setScene(scene);

        // progressText must exist before updateUploadStatus() runs at the end of start() and
        // before any bus event or upload callback arrives.
        progressText = new Label("");

        // Set up progress bar styling
        progressBar.setPadding(new Insets(5));
        progressBar.setMinWidth(200);
        progressText.setStyle("-fx-font-size: 10px;");
        
        // Create status button
        Button statusButton = new Button("Show Upload Status");
        statusButton.setStyle("-fx-font-size: 12px;");
        statusButton.setPadding(new Insets(6));
        // The status button reuses the same lazily created UploadWindow that doUpload() uses, so
        // both show one shared window.
        statusButton.setOnAction(e -> {
            if (uploadWindow == null) {
                uploadWindow = new UploadWindow(eventState);
            }
            uploadWindow.showWindow();
        });
        
        // Create container for progress bar and text
        StackPane progressContainer = new StackPane(progressBar, progressText);
        StackPane.setAlignment(progressBar, Pos.CENTER);
        StackPane.setAlignment(progressText, Pos.CENTER);
        progressContainer.setAlignment(Pos.BASELINE_RIGHT);
        
        // Create container for buttons
        bottomRightButtons = new VBox(5, progressContainer, statusButton);
        bottomRightButtons.setPadding(new Insets(10));
        HBox.setHgrow(statusButton, Priority.NEVER);
        HBox.setHgrow(progressContainer, Priority.NEVER);
        bottomRightButtons.setAlignment(Pos.CENTER);

        // Created empty. set() fills it with the table toolbar and the progress area.
        bottom = new HBox();
        bottom.setPadding(new Insets(0, 10, 5, 10)); // top, right, bottom, left padding
        
        root.setBottom(bottom); // Set the bottom container once
        
        // The stage is shown before the first table is set, and maximised after it is shown.
        stage.show();
        stage.setMaximized(true);

        set(getEntriesTable()); // Set initial table
        // Only the entries table exists at this point, so this fills just that one. The other
        // tables are built and filled on first use.
        populateTables();
        // Fills the status text from the unsaved count before any upload or bus event has
        // happened.
        updateUploadStatus(); // Initial status update

        // Subscribed last, once progressText, uploadButton and the tables exist, because the
        // listener and the upload observer touch all of them.
        setupEventBus();
    }

    /**
     * Sets up the timer that checks for data to upload and initiates uploads when the server is available.
     */
    private void setupUploadTimer() {
        // A daemon timer, so it does not keep the JVM running after the windows are gone.
        uploadTimer = new Timer(true);
        
        // Variable to track when the timer was last executed to detect sleep/wake
        uploadTimer.scheduleAtFixedRate(new TimerTask() {
            // Counts the ticks, so that a late availability answer from an earlier tick can be
            // recognised and dropped.
            private int statusUpdate = 0;
            // Starts at creation time. The first tick runs immediately, so its gap is near zero.
            private long lastExecution = System.currentTimeMillis();
            
            @Override
            public void run() {
                // Check for time jump to detect sleep/wake
                long currentTime = System.currentTimeMillis();
                // A gap far above the 30 s period means runs were held back, as by a sleep, and
                // fixed-rate scheduling would then fire the missed runs in quick succession. E.g.
                // after a 20-minute sleep the gap is about 1,200,000 ms, which is above the
                // 300,000 ms limit.
                long timeSinceLastExec = currentTime - lastExecution;
                final long SLEEP_THRESHOLD_MS = 300000; // 5 minutes
                
                if (timeSinceLastExec > SLEEP_THRESHOLD_MS) {
                    // System was likely asleep, reset the timer
                    Logger.log("MainWindow", "Detected sleep/resume for upload timer after " + timeSinceLastExec + "ms");
                    // The whole timer is replaced rather than skipping one tick. A fresh timer and
                    // task reset lastExecution and drop the pending catch-up runs, and
                    // setupUploadTimer() stores the new timer in uploadTimer, where the close
                    // listener finds it.
                    uploadTimer.cancel();
                    setupUploadTimer();
                    return;
                }
                
                // Update last execution time
                lastExecution = currentTime;
                
                statusUpdate++;
                // Captured for each tick. E.g. tick 3 sends a check and tick 4 fires before its
                // answer, so when tick 3's answer arrives statusUpdate is 4 and it returns without
                // uploading. The counter lives inside the task, so after a reset it starts from 0
                // again.
                int currentUpdate = statusUpdate;
                
                // Check server availability asynchronously
                ServerAvailableChecker.checkIsServerAvailable(status -> {
                    if(currentUpdate != statusUpdate) {
                        // Another update has happened, ignore
                        return;
                    }

                    // Any status other than AVAILABLE only refreshes the status text, on the FX
                    // thread. That text shows the offline marker when the status is NOT_AVAILABLE.
                    if(status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        // Uploads without showing the window. doUpload debounces, so this call and
                        // a bus-scheduled upload that come close together merge into one upload.
                        doUpload(false);
                    } else {
                        // Update status immediately when server status changes
                        Platform.runLater(() -> updateUploadStatus());
                    }
                });
            }
        }, 0, 30000); // Run every 30 seconds
    }
    
    // Timer configuration for finalization reminder system
    private static final long FINALIZATION_CHECK_INITIAL_DELAY = 10 * 60 * 1000;  // 10 minutes
    /**
     * After the 10-minute initial delay, the reminder check repeats every 300,000 ms.
     */
    private static final long FINALIZATION_CHECK_INTERVAL = 5 * 60 * 1000;  // Check every 5 minutes
    /**
     * Idle time since lastRunResultTimestamp that must pass before a reminder may show: 1,800,000
     * ms.
     */
    private static final long INACTIVITY_THRESHOLD = 30 * 60 * 1000;  // 30 minutes of inactivity
    /**
     * These products are computed as int and then widened. The largest, 5*60*60*1000 = 18,000,000
     * ms, stays far below the int limit.
     */
    private static final long EVENT_DURATION_THRESHOLD = 5 * 60 * 60 * 1000;  // Event running for more than 5 hours
    /**
     * Minimum gap between two reminders, counted from when the last one was shown, whichever
     * button was pressed.
     */
    private static final long REMINDER_FREQUENCY = 30 * 60 * 1000;  // How often to remind after dismissing (30 minutes)
    
    /**
     * Sets up the finalization reminder timer that periodically checks if a cumulative event
     * may need to be finalized (no activity for a while after a long-running event)
     */
    private void setupFinalizationReminderTimer() {
        // Cancel existing timer if it exists
        if (finalizationReminderTimer != null) {
            // The task itself also calls this method after a sleep gap, having already cancelled
            // the timer. Cancelling a Timer a second time has no effect.
            finalizationReminderTimer.cancel();
        }
        
        // A named daemon thread, so it is easy to find in thread dumps and does not hold the JVM
        // open.
        finalizationReminderTimer = new Timer("FinalizationReminder", true);
        finalizationReminderTimer.scheduleAtFixedRate(new TimerTask() {
            // The first run comes after the initial delay, so its gap is counted from then
            private long lastExecution = System.currentTimeMillis() + FINALIZATION_CHECK_INITIAL_DELAY;
            
            @Override
            public void run() {
                // Check for time jump to detect sleep/wake
                long currentTime = System.currentTimeMillis();
                long timeSinceLastExec = currentTime - lastExecution;
                
                // The limit is two check intervals. A normal gap is about 300,000 ms, so anything
                // above 600,000 ms means runs were held back, and the timer is rebuilt with the
                // full 10-minute initial delay again.
                if (timeSinceLastExec > 600000) { // 10 minutes
                    // System was likely asleep, reset the timer
                    Logger.log("MainWindow", "Detected sleep/resume for finalization reminder timer after " + timeSinceLastExec + "ms");
                    finalizationReminderTimer.cancel();
                    setupFinalizationReminderTimer();
                    return;
                }
                
                lastExecution = currentTime;
                // Runs on the timer thread. checkEventFinalization() only moves to the FX thread
                // once a dialog may be needed.
                checkEventFinalization();
            }
        }, FINALIZATION_CHECK_INITIAL_DELAY, FINALIZATION_CHECK_INTERVAL);
        
        // Ensure timer is cancelled when window closes
        StageCloseManager.addCloseListener(stage, s -> {
            // Each call to this method adds one more close listener. They all read the field, so
            // whichever timer is current when the stage closes gets cancelled.
            if (finalizationReminderTimer != null) {
                finalizationReminderTimer.cancel();
            }
        });
    }

    /**
     * Sets up the change log polling timer that checks for event updates from the server
     */
    private void setupChangeLogTimer() {
        // A daemon timer. Polling starts at once and repeats every 3,000 ms.
        changeLogTimer = new Timer(true);
        changeLogTimer.scheduleAtFixedRate(new TimerTask() {
            private long lastExecution = System.currentTimeMillis();
            
            @Override
            public void run() {
                // Check for time jump to detect sleep/wake
                long currentTime = System.currentTimeMillis();
                long timeSinceLastExec = currentTime - lastExecution;
                
                // The same 300,000 ms sleep limit as the upload timer. Against a 3,000 ms period,
                // it allows for up to 100 delayed polls before resetting.
                if (timeSinceLastExec > 300000) { // 5 minutes
                    // System was likely asleep, reset the timer
                    Logger.log("MainWindow", "Detected sleep/resume for changelog timer after " + timeSinceLastExec + "ms");
                    changeLogTimer.cancel();
                    setupChangeLogTimer();
                    return;
                }
                
                lastExecution = currentTime;
                
                // eventState.lastTailedId is read when the request is built. A poll sent before
                // the previous answer was applied therefore carries the old cursor and gets some
                // of the same updates back.
                try {
                    // Poll server for updates
                    API.instance.dormerixApiEventUpdateApiTailEventUpdatesAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, eventState.eventId, eventState.lastTailedId, new ApiCallback<>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            // Failures are only logged. The cursor does not move, so the next tick
                            // 3 s later asks again from the same point.
                            Logger.log("MainWindow", "Failed to poll event updates");
                            e.printStackTrace();
                        }

                        @Override
                        public void onSuccess(List<GetEventUpdateSchema> updates, int statusCode, Map<String, List<String>> responseHeaders) {
                            // This runs on the API client's callback thread, so every state change
                            // below is moved to the FX thread.
                            if (updates == null || updates.isEmpty()) return;

                            // Applying updates on the FX thread keeps them in order with table
                            // refreshes and with UI-driven edits made on that thread.
                            Platform.runLater(() -> {
                                Logger.log("MainWindow", "Processing " + updates.size() + " event updates");
                                // Set only when at least one update moves the cursor. A batch made
                                // entirely of repeats triggers no refresh and no save.
                                boolean needsTableUpdate = false;
                                
                                for(GetEventUpdateSchema update : updates) {
                                    // An answer to a poll sent before the cursor moved repeats
                                    // updates that were already applied
                                    if (eventState.lastTailedId != null && update.getId() <= eventState.lastTailedId) {
                                        continue;
                                    }
                                    // Each case catches its own exceptions, so one bad update is
                                    // logged and the cursor still moves past it. Update types with
                                    // no case here do nothing but still advance the cursor.
                                    switch(update.getType()) {
                                        // The create cases build a UI object from the create
                                        // payload plus the server's object id, then pass it to
                                        // AppEvent's LocalNoSave call. Saving is left to
                                        // saveIfChanged() once the whole batch is done.
                                        case ENTRY_CREATED -> {
                                            try {
                                                Logger.log("MainWindow", "New entry event: " + update.getObjectId());
                                                UIEventEntry newEntry = new UIEventEntry(UIEventEntry.convertCreateToGet(update.getObjectId(), update.getData().getEntryCreate()));
                                                AppEvent.newEventEntryLocalNoSave(eventState, newEntry);
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing new entry: " + e.getMessage());
                                            }
                                        }
                                        case ENTRY_UPDATED -> {
                                            try {
                                                // The update cases find the first object with the
                                                // same id, apply the payload in place with
                                                // updateFrom(), and only then notify AppEvent. An id
                                                // that is not held locally is logged and skipped.
                                                UIEventEntry matchingEntry = null;
                                                for(UIEventEntry entry : eventState.entries) {
                                                    if(update.getObjectId().equals(entry.getId().id)) {
                                                        entry.updateFrom(update.getData().getEntryUpdate());
                                                        matchingEntry = entry;
                                                        break;
                                                    }
                                                }
                                                
                                                if (matchingEntry != null) {
                                                    AppEvent.editEventEntryLocalNoSave(eventState, matchingEntry);
                                                    Logger.log("MainWindow", "Entry updated: " + update.getObjectId());
                                                } else {
                                                    Logger.log("MainWindow", "Entry update ignored - don't have locally: " + update.getObjectId());
                                                }
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing updated entry: " + e.getMessage());
                                            }
                                        }
                                        case ENTRY_DELETED -> {
                                            try {
                                                // The delete cases find the first object with a
                                                // matching id and pass that held instance to
                                                // AppEvent. A missing id is logged and skipped.
                                                Optional<UIEventEntry> toDelete = eventState.entries.stream()
                                                    .filter(entry -> update.getObjectId().equals(entry.getId().id))
                                                    .findFirst();
                                                
                                                if (toDelete.isPresent()) {
                                                    AppEvent.deleteEventEntryLocalNoSave(eventState, toDelete.get());
                                                    Logger.log("MainWindow", "Entry deleted: " + update.getObjectId());
                                                } else {
                                                    Logger.log("MainWindow", "Entry delete ignored - don't have locally: " + update.getObjectId());
                                                }
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing deleted entry: " + e.getMessage());
                                            }
                                        }
                                        case PENALTY_CREATED -> {
                                            try {
                                                UIPenalty newPenalty = new UIPenalty(UIPenalty.convertCreateToGet(update.getObjectId(), update.getData().getPenaltyCreate()));
                                                AppEvent.newPenaltyLocalNoSave(eventState, newPenalty);
                                                Logger.log("MainWindow", "New penalty event: " + update.getObjectId());
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing new penalty: " + e.getMessage());
                                            }
                                        }
                                        case PENALTY_UPDATED -> {
                                            try {
                                                UIPenalty matchingPenalty = null;
                                                for(UIPenalty penalty : eventState.penalties) {
                                                    if(update.getObjectId().equals(penalty.getId().id)) {
                                                        penalty.updateFrom(update.getData().getPenaltyUpdate());
                                                        matchingPenalty = penalty;
                                                        break;
                                                    }
                                                }
                                                if (matchingPenalty != null) {
                                                    AppEvent.editPenaltyLocalNoSave(eventState, matchingPenalty);
                                                    Logger.log("MainWindow", "Penalty update event handled: " + update.getObjectId());
                                                } else {
                                                    Logger.log("MainWindow", "Penalty update event ignored - don't have locally: " + update.getObjectId());
                                                }
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing updated penalty: " + e.getMessage());
                                            }
                                        }
                                        case PENALTY_DELETED -> {
                                            try {
                                                Optional<UIPenalty> toDelete = eventState.penalties.stream()
                                                    .filter(penalty -> update.getObjectId().equals(penalty.getId().id))
                                                    .findFirst();
                                                if (toDelete.isPresent()) {
                                                    AppEvent.deletePenaltyLocalNoSave(eventState, toDelete.get());
                                                    Logger.log("MainWindow", "Penalty delete event handled: " + update.getObjectId());
                                                } else {
                                                    Logger.log("MainWindow", "Penalty delete event ignored - don't have locally: " + update.getObjectId());
                                                }
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing deleted penalty: " + e.getMessage());
                                            }
                                        }
                                        case RUN_RESULT_CREATED -> {
                                            try {
                                                // Unlike the other create cases, this one also
                                                // resets the finalization inactivity clock, but only
                                                // after AppEvent has accepted the result. If the
                                                // conversion throws, the clock stays as it was.
                                                UIRunResult newResult = new UIRunResult(UIRunResult.convertCreateToGet(update.getObjectId(), update.getData().getRunResultCreate()));
                                                AppEvent.newRunResultLocalNoSave(eventState, newResult);
                                                Logger.log("MainWindow", "Handled run result event: " + update.getObjectId());
                                                // Update last run result timestamp
                                                lastRunResultTimestamp = System.currentTimeMillis();
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing new run result: " + e.getMessage());
                                            }
                                        }
                                        case RUN_RESULT_UPDATED -> {
                                            try {
                                                UIRunResult matchingResult = null;
                                                for(UIRunResult result : eventState.runResults) {
                                                    if(update.getObjectId().equals(result.getId().id)) {
                                                        result.updateFrom(update.getData().getRunResultUpdate());
                                                        matchingResult = result;
                                                        break;
                                                    }
                                                }
                                                if (matchingResult != null) {
                                                    AppEvent.editRunResultLocalNoSave(eventState, matchingResult);
                                                    Logger.log("MainWindow", "Handled run result update event: " + update.getObjectId());
                                                } else {
                                                    Logger.log("MainWindow", "Run result update event ignored - don't have locally: " + update.getObjectId());
                                                }
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing updated run result: " + e.getMessage());
                                            }
                                        }
                                        case RUN_RESULT_DELETED -> {
                                            try {
                                                Optional<UIRunResult> toDelete = eventState.runResults.stream()
                                                    .filter(result -> update.getObjectId().equals(result.getId().id))
                                                    .findFirst();
                                                if (toDelete.isPresent()) {
                                                    AppEvent.deleteRunResultLocalNoSave(eventState, toDelete.get());
                                                    Logger.log("MainWindow", "Handled run result delete event: " + update.getObjectId());
                                                } else {
                                                    Logger.log("MainWindow", "Run result delete event ignored - don't have locally: " + update.getObjectId());
                                                }
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing deleted run result: " + e.getMessage());
                                            }
                                        }

                                        case VEHICLE_CREATED -> {
                                            try {
                                                UIVehicle newVehicle = new UIVehicle(UIVehicle.convertCreateToGet(update.getObjectId(), update.getData().getVehicleCreate()));
                                                AppEvent.addVehicleLocalNoSave(eventState, newVehicle);
                                                Logger.log("MainWindow", "Handled new vehicle event: " + update.getObjectId());
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing updated run result: " + e.getMessage());
                                            }
                                        }

                                        case VEHICLE_UPDATED -> {
                                            try {
                                                UpdateVehicleSchema schema = update.getData().getVehicleUpdate();
                                                
                                                // Vehicles are found through eventState.getVehicle
                                                // with an ID built from the object id, not by
                                                // scanning a list. A null return means the vehicle
                                                // is not held locally.
                                                UIVehicle vehicle = eventState.getVehicle(null, new ID(update.getObjectId()));
                                                
                                                if(vehicle != null){
                                                    vehicle.updateFrom(schema);
                                                    AppEvent.editVehicleLocalNoSave(eventState, vehicle);
                                                    Logger.log("MainWindow", "Vehicle updated: " + update.getObjectId());
                                                } else {
                                                    Logger.log("MainWindow", "Vehicle update ignored - don't have locally: " + update.getObjectId());
                                                }
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing new vehicle: " + e.getMessage());
                                            }
                                        }
                                        
                                        case COMP_CLASS_CREATED -> {
                                            try {
                                                CreateCompClassSchema schema = update.getData().getCompClassCreate();
                                                UICompClass newClass = new UICompClass(UICompClass.convertCreateToGet(update.getObjectId(), schema));
                                                AppEvent.addClassLocalNoSave(eventState, newClass);
                                                Logger.log("MainWindow", "New class event: " + update.getObjectId());
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing new class: " + e.getMessage());
                                            }
                                        }
                                        case COMP_CLASS_UPDATED -> {
                                            try {
                                                UICompClass matchingClass = null;
                                                for(UICompClass compClass : eventState.compClasses) {
                                                    if(update.getObjectId().equals(compClass.getId().id)) {
                                                        compClass.updateFrom(update.getData().getCompClassUpdate());
                                                        matchingClass = compClass;
                                                        break;
                                                    }
                                                }
                                                
                                                if (matchingClass != null) {
                                                    AppEvent.editClassLocalNoSave(eventState, matchingClass);
                                                    Logger.log("MainWindow", "Class updated: " + update.getObjectId());
                                                } else {
                                                    Logger.log("MainWindow", "Class update ignored - don't have locally: " + update.getObjectId());
                                                }
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing updated class: " + e.getMessage());
                                            }
                                        }
                                        case COMP_CLASS_DELETED -> {
                                            try {
                                                Optional<UICompClass> toDelete = eventState.compClasses.stream()
                                                    .filter(compClass -> update.getObjectId().equals(compClass.getId().id))
                                                    .findFirst();
                                                
                                                if (toDelete.isPresent()) {
                                                    AppEvent.deleteClassLocalNoSave(eventState, toDelete.get());
                                                    Logger.log("MainWindow", "Class deleted: " + update.getObjectId());
                                                } else {
                                                    Logger.log("MainWindow", "Class delete ignored - don't have locally: " + update.getObjectId());
                                                }
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing deleted class: " + e.getMessage());
                                            }
                                        }
                                    }
                                    
                                    // The cursor only moves forward. E.g. with lastTailedId 40 and
                                    // updates 39, 41 and 42, the 39 is skipped above, then 41 and
                                    // 42 each advance it, so it ends at 42 with changeCounter up
                                    // by 2.
                                    if (eventState.lastTailedId == null || update.getId() > eventState.lastTailedId) {
                                        eventState.lastTailedId = update.getId();
                                        eventState.changeCounter++;
                                        needsTableUpdate = true;
                                    }
                                }
                                
                                if (needsTableUpdate) {
                                    // One refresh of all created tables and one save per batch,
                                    // not one per update.
                                    populateTables();
                                    eventState.saveIfChanged();
                                }
                            });
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Not used
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Not used
                        }
                    });

                } catch (ApiException e) {
                    // Thrown when the request cannot be built or sent. The trace is printed and
                    // the next tick tries again with the same cursor.
                    e.printStackTrace();
                }
            }
        }, 0, 3000); // Run every 3 seconds
    }

    /**
     * Public entry point for showing a given run in the times tab. It raises this stage, switches
     * to the times table (building and filling it if needed), highlights the Times button and
     * selects the run's row.
     */
    public void switchToRunResultSelected(UIRunResult runResult) {
        stage.toFront();

        TimesTable table = getTimesTablePopulated();
        set(table);
        buttonGroup.setActive(timesButton);
        // Refreshed before scrolling, so the run is among the rows even when the table already
        // existed and had not yet caught up.
        table.update(eventState);
        table.scrollToAndSelect(runResult);
    }

    /**
     * Sets the label and button texts from the current unsaved count and the cached server status.
     * The request and upload paths above only change data and rely on this method to report it.
     */
    private void updateUploadStatus() {

        // Always use the current eventState for status checks
        int unsavedCount = Objects.requireNonNull(eventState).getUnsavedDataEventCount();

        // Examples: 0 pending with NOT_AVAILABLE gives "OFFLINE". 0 pending otherwise gives
        // "Nothing to upload...". 1 pending gives "1 change to upload". 3 pending with
        // NOT_AVAILABLE gives "3 changes to upload (offline)".
        if(unsavedCount == 0) {
            if(ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
                progressText.setText("OFFLINE");
            } else {
                progressText.setText(PROGRESS_BAR_NOTHING_TO_UPLOAD);
            }
            uploadButton.setSubText(BUTTON_NOTHING_TO_UPLOAD);
        } else {
            String statusText = String.format("%s %s to upload",
                unsavedCount,
                unsavedCount == 1 ? "change" : "changes");

            if(ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
                statusText += " (offline)";
            }

            progressText.setText(statusText);
            // Whenever changes are pending, the button says "Upload Scheduled", even while
            // offline. The 30 s timer uploads them once the checker reports AVAILABLE again.
            uploadButton.setSubText("Upload Scheduled");
        }
    }

    /**
     * Connects this window to two shared channels: the global event bus for state changes, and the
     * static list of upload observers. Both registrations are undone when this stage closes.
     */
    private void setupEventBus() {
        // Subscribe to state change events (including DNF filling events)
        Callback<AppEvent> busListener = event -> {
            // Every bus event refreshes the status text first, whatever its type. Types with no
            // case below do nothing more.
            updateUploadStatus();

            switch(event.type) {
                // These four cases have no break. They reset the inactivity clock and then fall
                // through into the run result branch, so a penalty change also schedules an upload
                // and may refresh results. DeleteRunResult and EditRunResult skip the clock reset.
                case DeletePenalty:
                case AddRunResult:
                case EditPenalty:
                case AddPenalty:
                    lastRunResultTimestamp = System.currentTimeMillis();
                case DeleteRunResult:
                case EditRunResult:
                    scheduleUploadIfAvailable();
                    // Only the results table is refreshed here, and only while it is the visible
                    // one. runLater keeps the refresh on the FX thread, whatever thread published
                    // the event.
                    if(currentTable != null && currentTable instanceof ResultsTable) {
                        Platform.runLater(() -> {
                            if(resultsTable != null) {
                                resultsTable.update(eventState);
                            }
                        });
                    }
                    break;
                // Class changes can affect all three tables, so every created table is
                // repopulated.
                case AddClass:
                case EditClass:
                case DeleteClass:
                    scheduleUploadIfAvailable();
                    Platform.runLater(this::populateTables);
                    break;
            }
        };
        // The bus is global, so each open MainWindow's listener runs for each published event. The
        // listener acts on its own eventState.
        GlobalState.getInstance().eventBus.subscribe(busListener);

        // Upload requests report progress and outcome to every registered observer. This observer
        // mirrors progress into the bar and refreshes the status text on each message, failure and
        // success.
        AppRequestCallback uploadObserver = new AppRequestCallback() {
            @Override
            public void setProgress(float progress) {
                MainWindow.this.setProgress(progress);
                // Once progress reaches 100, a one-shot daemon timer resets the bar to zero on the
                // FX thread 2.5 s later.
                if(progress >= 100) {
                    // A new one-shot daemon Timer is made each time progress reaches 100.
                    Timer timer = new Timer(true);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Platform.runLater(() -> MainWindow.this.setProgress(0));
                        }
                    }, 2500);
                }
            }

            @Override
            public void sendMessage(String message) {
                updateUploadStatus();
            }

            @Override
            public void failed() {
                updateUploadStatus();
            }

            @Override
            public void success() {
                updateUploadStatus();
            }
        };
        // observers is a static list shared by all windows. Each window adds its own instance, and
        // its close listener removes exactly that instance.
        AppStateUploadRequest.observers.add(uploadObserver);

        // Only this window's listeners go; other open windows keep theirs.
        StageCloseManager.addCloseListener(stage, s -> {
            GlobalState.getInstance().eventBus.unsubscribe(busListener);
            AppStateUploadRequest.observers.remove(uploadObserver);
        });
    }

    /**
     * Swaps the center table. Only one table has shortcuts enabled at a time: the previous one is
     * turned off before the new one is turned on. A fresh StackPane is built on every call, so
     * none of the old center stays in the scene.
     */
    private void set(BaseTable table) {
        if(currentTable != null) {
            currentTable.setShortcutsEnabled(false);
        }
        table.setShortcutsEnabled(true);

        StackPane stack = new StackPane(table);
        stack.getChildren().add(loadingIndicator);
        root.setCenter(stack);

        // getToolbar() may return null for a table that has no toolbar. In that case only the
        // spacer and the progress area are placed.
        Pane toolbar = table.getToolbar();  // Toolbar of the table, if it has one
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        if(toolbar != null) {
            toolbar.setPadding(new Insets(5));
            // clear() comes first because bottomRightButtons and the toolbar nodes are reused.
            // Adding one of them again without clearing would put the same node twice in one
            // parent, which JavaFX rejects.
            bottom.getChildren().clear();
            bottom.getChildren().addAll(toolbar, spacer, bottomRightButtons);
            StackPane.setAlignment(toolbar, Pos.CENTER_LEFT);
            StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
        } else {
            bottom.getChildren().clear();
            bottom.getChildren().addAll(spacer, bottomRightButtons);
            StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
        }

        // Assigned last, so during the calls above currentTable still names the previous table.
        currentTable = table;
    }

    /**
     * Shows or hides the shared indicator in whichever StackPane set() built last.
     */
    public void setLoading(boolean visible) {
        loadingIndicator.setVisible(visible);
    }

    /**
     * Opens the download window and shows the loading indicator. When the download reports back,
     * it hides the indicator and refreshes every created table, whether the download succeeded or
     * not.
     */
    public void doDownload() {
        DownloadWindow downloadWindow = new DownloadWindow(eventState);
        downloadWindow.showWindow();
        setLoading(true);
        downloadWindow.download((success) -> {
            setLoading(false);
            populateTables();
        }, true);
    }

    /**
     * Uploads data to the server after a short debounce delay
     * @param showWindow If true, the upload window is shown
     */
    public void doUpload(boolean showWindow) {
        // Debounce: a pending upload is cancelled and scheduled again, so calls within 50 ms
        // collapse into the last one. E.g. a manual click (showWindow true) followed 20 ms later
        // by a timer call (false) uploads once, without showing the window.
        if(uploadDebounceTimer != null) {
            uploadDebounceTimer.cancel();
        }
        // A new daemon Timer is made on each call, because a cancelled Timer cannot schedule work
        // again.
        uploadDebounceTimer = new Timer(true);
        uploadDebounceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // UploadWindow is a JavaFX window, so creating it, showing it and starting the
                // upload all move to the FX thread. This also lets callers on any thread call
                // doUpload().
                Platform.runLater(() -> {
                    if(uploadWindow == null) {
                        uploadWindow = new UploadWindow(eventState);
                    }
                    if(showWindow) {
                        uploadWindow.showWindow();
                    }
                    uploadWindow.upload("Upload Success - Close", uploadWindow::close);
                });
            }
        }, 50);
    }

    /**
     * Builds the table on first call without filling it. Callers that show the table call update()
     * on it right afterwards.
     */
    private EntriesTable getEntriesTable() {
        if(entriesTable == null) {
            entriesTable = new EntriesTable(scene, eventState);
        }
        return entriesTable;
    }

    /**
     * Fills the table only when it has just been built. An existing table is returned as it is,
     * relying on populateTables() and the tab handlers to keep it current.
     */
    private EntriesTable getEntriesTablePopulated() {
        if(entriesTable == null) {
            entriesTable = new EntriesTable(scene, eventState);
            entriesTable.update(eventState);
        }
        return entriesTable;
    }

    /**
     * Same lazy rule as the entries getter. It needs both timingManager and scene, so it only
     * works after start() has set them.
     */
    private TimesTable getTimesTable() {
        if(timesTable == null) {
            timesTable = new TimesTable(timingManager, scene, eventState);
        }
        return timesTable;
    }

    private TimesTable getTimesTablePopulated() {
        if(timesTable == null) {
            timesTable = new TimesTable(timingManager, scene, eventState);
            timesTable.update(eventState);
        }
        return timesTable;
    }

    /**
     * Unlike the other two tables, ResultsTable takes this window rather than the scene and the
     * state.
     */
    private ResultsTable getResultsTable() {
        if(resultsTable == null) {
            resultsTable = new ResultsTable(this);
        }
        return resultsTable;
    }
    
    /**
     * Each click opens another independent window. None of these windows is tracked by this class.
     */
    private void openLastTimeWindow() {
        new LastTimeWindow(eventState);
    }
    
    private void openTimesListWindow() {
        new TimesListWindow(timingManager, eventState);
    }
    
    private void openResultsWindow() {
        new ResultsWindow(this, eventState);
    }

    /**
     * Check if there are stored windows for this event and offer to restore them
     */
    private void checkAndRestoreWindows() {
        // Check if there are any stored windows for this event
        if (!WindowStateManager.getInstance().hasStoredWindows(eventState.eventId)) {
            // When nothing is stored for this event, no prompt is shown at all.
            return;
        }
        
        // Show confirmation alert
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle("Restore Windows");
        alert.setHeaderText("Restore Previous Window Layout?");
        alert.setContentText("Would you like to restore the windows from your last session with this event?");
        
        // Skip carries CANCEL_CLOSE, so closing the alert counts as Skip. Only an explicit Restore
        // leads to restoring.
        ButtonType restoreButton = new ButtonType("Restore");
        ButtonType skipButton = new ButtonType("Skip", ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(restoreButton, skipButton);
        
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == restoreButton) {
            restoreWindows();
        }
    }
    
    /**
     * Restore windows from the stored state
     */
    private void restoreWindows() {
        // Reads the layout for the event that start() marked as current. A null state means there
        // is nothing to restore.
        WindowState windowState = WindowStateManager.getInstance().getCurrentWindowState();
        if (windowState == null) {
            return;
        }
        
        // Create each window based on its stored state
        for (WindowState.WindowInfo windowInfo : windowState.getWindows()) {
            // Need to run on JavaFX thread
            Platform.runLater(() -> {
                // Each window is created in a later FX turn, after this alert has closed and
                // start() has carried on. Window types without a case are skipped.
                switch (windowInfo.type) {
                    case TIMES_LIST:
                        restoreTimesListWindow(windowInfo);
                        break;
                    case RESULTS:
                        restoreResultsWindow(windowInfo);
                        break;
                    case LAST_TIME:
                        restoreLastTimeWindow(windowInfo);
                        break;
                }
            });
        }
    }
    
    /**
     * Restore a times list window from its stored state
     */
    private void restoreTimesListWindow(WindowState.WindowInfo windowInfo) {
        // The restore helpers mirror the open methods but pass the stored WindowInfo. The times
        // list again shares this window's timingManager.
        new TimesListWindow(timingManager, eventState, windowInfo);
    }
    
    /**
     * Restore a results window from its stored state
     */
    private void restoreResultsWindow(WindowState.WindowInfo windowInfo) {
        new ResultsWindow(this, eventState, windowInfo);
    }
    
    /**
     * Restore a last time window from its stored state
     */
    private void restoreLastTimeWindow(WindowState.WindowInfo windowInfo) {
        new LastTimeWindow(eventState, windowInfo);
    }

    /**
     * Same lazy fill rule as getEntriesTablePopulated(): the table is filled only when it has just
     * been built.
     */
    private ResultsTable getResultsTablePopulated() {
        if(resultsTable == null) {
            resultsTable = new ResultsTable(this);
            resultsTable.update(eventState);
        }
        return resultsTable;
    }

    /**
     * Schedules only when the cached status is AVAILABLE. Otherwise nothing is queued, and the 30
     * s upload timer picks the changes up once the server is back. A pending scheduled upload is
     * replaced, so a burst of edits leads to one upload about 1 s after the last, plus doUpload's
     * own 50 ms debounce.
     */
    private void scheduleUploadIfAvailable() {
        if(ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
            if(scheduledUploadTimer != null) {
                scheduledUploadTimer.cancel();
            }
            // A new daemon timer each time, because the cancelled one cannot be reused.
            scheduledUploadTimer = new Timer(true);
            scheduledUploadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    doUpload(false);
                }
            }, 1000);
        }
    }

    /**
     * Refreshes only the tables that exist. Tables never shown stay null and are filled on first
     * use.
     */
    private void populateTables() {
        if(entriesTable != null) {
            entriesTable.update(eventState);
        }
        if(timesTable != null) {
            timesTable.update(eventState);
        }
        if(resultsTable != null) {
            resultsTable.update(eventState);
        }
    }

    private void setTitle(Stage stage) {
        // Falls back to the bare title when there is no state or no event.
        if(eventState != null && eventState.event != null) {
            stage.setTitle("Sideways Data - " + eventState.event.toString());
        } else {
            stage.setTitle("Sideways Data");
        }
    }

    /**
     * The value goes straight to the ProgressBar. The upload observer calls this as progress comes
     * in, and calls it again with 0 to reset.
     */
    public void setProgress(float percent) {
        progressBar.setProgress(percent);
    }

    /**
     * Checks if the event may need to be finalized based on inactivity and time since event start
     */
    private void checkEventFinalization() {
        // Only check if not in "do not show again" mode and we haven't shown a reminder recently
        if (doNotShowFinalizationReminder) {
            // Runs on the reminder timer thread and returns at once once the user has opted out.
            return;
        }
        
        // Example: the event started 6 h ago (21,600,000 ms, at least 18,000,000), the last run
        // result was 40 min ago (2,400,000, at least 1,800,000), and no reminder was shown yet
        // (timestamp 0). All checks pass, so the preview runs. Had a reminder shown 10 min earlier
        // (600,000 < 1,800,000), the method would return at the next check.
        long currentTime = System.currentTimeMillis();
        
        // Check if we recently showed the reminder and should give the user time to respond
        if (lastFinalizationReminderTimestamp > 0 && 
            currentTime - lastFinalizationReminderTimestamp < REMINDER_FREQUENCY) {
            return;
        }
        
        // Check if there's been no activity for at least INACTIVITY_THRESHOLD
        long timeSinceLastRunResult = currentTime - lastRunResultTimestamp;
        // start() sets lastRunResultTimestamp, so it is above 0 by the time this runs.
        if (lastRunResultTimestamp > 0 && timeSinceLastRunResult >= INACTIVITY_THRESHOLD) {
            // Use event start time to check if event has been running long enough
            if (eventState.event.getStartDateTime() != null) {
                try {
                    // Any exception while reading or converting the start time is caught and
                    // logged, and the check ends for this tick.
                    long eventStartTime = eventState.event.getStartDateTime().toInstant().toEpochMilli();
                    long eventRunningDuration = currentTime - eventStartTime;
                    
                    // Check if event has been running for more than EVENT_DURATION_THRESHOLD
                    if (eventRunningDuration >= EVENT_DURATION_THRESHOLD) {
                        // Get the list of missing DNFs to display in the dialog
                        Platform.runLater(() -> {
                            // The preview and the dialog run on the FX thread. An empty preview
                            // shows nothing and leaves lastFinalizationReminderTimestamp
                            // unchanged, so the next 5-minute check tries again.
                            List<DNFFiller.DNFSummary> summaries = DNFFiller.fill(eventState, true);
                            if (!summaries.isEmpty()) {
                                showFinalizationReminder(summaries);
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.log("MainWindow", "Error parsing event start date: " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Shows the finalization reminder dialog
     * @param missingDnfs List of missing DNF summaries to display
     */
    private void showFinalizationReminder(List<DNFFiller.DNFSummary> missingDnfs) {
        // Update the timestamp to prevent frequent reminders
        lastFinalizationReminderTimestamp = System.currentTimeMillis();
        
        // The timestamp is set before showAndWait on purpose. While this alert waits, the timer
        // can still queue further checks, and the fresh timestamp makes them return early for 30
        // minutes instead of stacking more dialogs.
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle("Finalize Event Results");
        alert.setHeaderText("Time to finalize event results?");
        alert.setContentText("The event has been running for over 5 hours with 30 minutes of inactivity. "
                         + "Would you like to finalize the results by adding missing DNFs?");
        
        ButtonType viewDetailsButton = new ButtonType("View Details", ButtonData.LEFT);
        ButtonType remindLaterButton = new ButtonType("Remind Me Later", ButtonData.LEFT);
        ButtonType neverRemindButton = new ButtonType("Don't Ask Again", ButtonData.LEFT);
        ButtonType finalizeNowButton = new ButtonType("Finalize Now", ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("Cancel", ButtonData.CANCEL_CLOSE);
        
        // Remind Me Later and Cancel change nothing. The reminder can come back once 30 minutes
        // have passed since it was shown.
        alert.getButtonTypes().setAll(viewDetailsButton, remindLaterButton, neverRemindButton, finalizeNowButton, cancelButton);
        
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent()) {
            // Finalize Now and View Details both open the same preview window with the same
            // confirm callback. Either way, DNFs are only added after confirmation in that window.
            if (result.get() == finalizeNowButton) {
                // User wants to finalize now
                new DNFSummaryWindow(eventState, missingDnfs, true, () -> {
                    // Same path as the Finalize Results menu item: real fill, refresh of all
                    // created tables, then a summary of what was added.
                    List<DNFFiller.DNFSummary> actualSummaries = DNFFiller.fill(eventState, false);
                    populateTables();
                    new DNFSummaryWindow(eventState, actualSummaries, false, null);
                });
            } else if (result.get() == viewDetailsButton) {
                // User wants to view details but not yet finalize
                new DNFSummaryWindow(eventState, missingDnfs, true, () -> {
                    List<DNFFiller.DNFSummary> actualSummaries = DNFFiller.fill(eventState, false);
                    populateTables();
                    new DNFSummaryWindow(eventState, actualSummaries, false, null);
                });
            } else if (result.get() == neverRemindButton) {
                // User doesn't want to be reminded again
                doNotShowFinalizationReminder = true;
            }
            // remindLaterButton or cancelButton - do nothing, will be reminded later
        }
    }
    
    /**
     * Switches to the entries table view.
     */
    public void switchToEntriesTable() {
        // The public switchers do the same as the tab button handlers. The plain getter builds the
        // table if needed, and update() fills it after set().
        EntriesTable table = getEntriesTable();
        set(table);
        buttonGroup.setActive(entriesButton);
        table.update(eventState);
    }
    
    /**
     * Switches to the times table view.
     */
    public void switchToTimesTable() {
        TimesTable table = getTimesTable();
        set(table);
        buttonGroup.setActive(timesButton);
        table.update(eventState);
    }
    
    /**
     * Gets the entries table.
     * This is intended for testing purposes.
     * @return The entries table
     */
    public EntriesTable getEntriesTableForTesting() {
        // Returns, and creates if needed, the same instance that the window shows. Creating it
        // needs start() to have run.
        return getEntriesTable();
    }
    
    /**
     * Gets the times table.
     * This is intended for testing purposes.
     * @return The times table
     */
    public TimesTable getTimesTableForTesting() {
        return getTimesTable();
    }

    /**
     * Stop recording asynchronously without blocking the JavaFX thread.
     * This is called before operations that might take longer (like finalize results).
     */
    private void stopRecordingAsync() {
        // Does nothing unless a recording is in progress.
        if (audioRecorder != null && audioRecorder.isRecording()) {
            // Update button states immediately in UI
            recordButton.setImage(ImageAssets.get("voice"));
            // The button is reset at once, so the UI responds before the recorder has actually
            // stopped.
            recordButton.updateText("Record");
            
            // stopRecording runs on its own thread so the FX thread is not held while it finishes.
            // The log line is then posted back through runLater.
            Thread stopThread = new Thread(() -> {
                audioRecorder.stopRecording();
                Platform.runLater(() -> {
                    Logger.log("MainWindow", "Recording stopped");
                });
            }, "AudioStopThread");
            // A daemon thread, so an unfinished stop does not keep the JVM alive on exit.
            stopThread.setDaemon(true);
            stopThread.start();
        }
    }
    
    /**
     * Toggle audio recording on/off
     */
    private void toggleRecording() {
        // Starting happens directly on the FX thread. Stopping goes through stopRecordingAsync,
        // which also resets the button.
        if (audioRecorder.isRecording()) {
            stopRecordingAsync();
        } else {
            audioRecorder.startRecording();
            recordButton.setImage(ImageAssets.get("mute"));
            recordButton.updateText("Stop");
            Logger.log("MainWindow", "Recording started");
        }
    }
    
    /**
     * Called when an audio segment is ready
     */
    private void onAudioSegmentReady(UIAudioRecording recording) {
        // Each finished segment is added to the event's recordings, recorded as an AppEvent, saved
        // right away with a full save (unlike remote updates, which are saved once per batch), and
        // queued for upload if the server is available.
        Logger.log("MainWindow", "Audio segment ready: " + recording.toReadable());
        
        // Add to event state
        eventState.audioRecordings.add(recording);
        
        // Record the event and save to disk
        AppEvent.newAudioRecording(eventState, recording);
        eventState.save();
        
        // Schedule upload if available
        scheduleUploadIfAvailable();
    }

}
