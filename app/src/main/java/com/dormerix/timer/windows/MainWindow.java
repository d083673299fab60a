/*
 * Builds and runs the window for one event: a menu bar and toolbar above an entries, times or
 * results table, with an upload progress area at the bottom. start() must run first. It creates
 * the stage, the tables on demand and three repeating daemon timers: one checks the server every
 * 30 s and uploads, one polls every 3 s for remote changes and applies them to the shared
 * EventState, and one may prompt to add missing DNFs. Local edits reach the window through the
 * global event bus, which refreshes the status text, arms a debounced upload and refreshes tables;
 * upload progress comes back through an observer on AppStateUploadRequest. Closing the stage
 * cancels the three repeating timers, shuts down the audio recorder and removes both listeners.
 */
package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetEventUpdateSchema;
import com.dormerix.model.RegistrationSchema;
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
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIDeferredPayment;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPayment;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRegistrationAddOn;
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
import com.dormerix.timer.state.fetch.GetCompetitorsJobSync;
import com.dormerix.timer.state.fetch.GetVehiclesJobSync;
import com.dormerix.timer.state.fetch.SimpleSyncRequestContext;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.ButtonGroup;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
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
 * Several instances can be open at once, one per event window, each with its own stage, timers,
 * bus listener and upload observer. The active EventState, however, is a single process-wide value
 * that the newest instance sets.
 */
public class MainWindow {
    /**
     * Created in start() before any table, because each table receives the scene when it is
     * constructed.
     */
    private Scene scene;
    private final BorderPane root = new BorderPane();
    private final MenuBar menuBar = new MenuBar();
    /**
     * One node shared by every table view: set() moves it into the new center pane each time, so
     * setLoading always affects the table now shown.
     */
    private final ProgressIndicator loadingIndicator = new ProgressIndicator();
    private final ProgressBar progressBar = new ProgressBar(0);
    /**
     * The table now in the center, or null before the first set(). set() turns off its keyboard
     * shortcuts before another table replaces it, and the bus listener checks its type to decide
     * whether the results need an immediate refresh.
     */
    private BaseTable currentTable;
    /**
     * The three tables stay null until a getter first builds them. populateTables and the bus
     * listener skip any that is still null, so a table that was never built costs nothing.
     */
    private EntriesTable entriesTable;
    private TimesTable timesTable;
    private ResultsTable resultsTable;
    /**
     * Text laid over progressBar. It is created in start(), so updateUploadStatus must not run
     * before start() has reached that point.
     */
    private Label progressText;
    /**
     * Sub-text of the upload button when the unsaved count is zero; any other count makes
     * updateUploadStatus show "Upload Scheduled" instead.
     */
    private static final String buttonNothingToUploadMessage = "No Changes";
    /**
     * Shown on the progress bar when nothing is unsaved and the cached server status is anything
     * but NOT_AVAILABLE; with NOT_AVAILABLE the bar reads "OFFLINE".
     */
    private static final String progressBarNothingToUploadMessage = "Nothing to upload...";
    /**
     * The one event this window shows. Every table, tool window, timer task and the change-log
     * poll read it, and the poll writes to it.
     */
    private final EventState eventState;
    /**
     * Replaced by a fresh Timer when a sleep is detected. The close listener reads this field only
     * when the stage closes, so it cancels whichever timer is current then.
     */
    private Timer changeLogTimer;
    private ImageTextButton uploadButton;
    private VBox bottomRightButtons;
    private HBox bottom;
    /**
     * Built on first need, either by the "Show Upload Status" button or by doUpload, and reused
     * afterwards, so both paths drive the same window.
     */
    private UploadWindow uploadWindow;
    /**
     * Highlights one of the three table buttons. Every switch of the center table calls setActive
     * as well, as the button handlers and the switchTo methods do; otherwise the highlight and the
     * shown table disagree.
     */
    private ButtonGroup buttonGroup;
    private ImageTextButton entriesButton;
    private ImageTextButton timesButton;
    private Stage stage;
    /**
     * Shared by the times table and by every times list window; start() creates it before either
     * can be built.
     */
    private TimingManager timingManager;
    /**
     * Null while no on-site server runs. The Server menu item toggles on this field: null starts a
     * server, non-null stops it.
     */
    private OnSiteServer onSiteServer;
    /**
     * Same replacement rule as changeLogTimer: a sleep restart stores a new Timer here, and the
     * close listener cancels whichever one is current.
     */
    private Timer uploadTimer;
    private Timer finalizationReminderTimer;
    /**
     * Epoch milliseconds of the latest run-result or penalty activity. Remote RUN_RESULT_CREATED
     * updates and some bus events set it, and start() sets it to the current time, so the
     * inactivity clock begins when the window opens. checkEventFinalization compares it with
     * INACTIVITY_THRESHOLD.
     */
    private long lastRunResultTimestamp = 0;
    private long lastFinalizationReminderTimestamp = 0; // Timestamp of the last time we showed the reminder
    private boolean doNotShowFinalizationReminder = false; // Set by the "Don't Ask Again" option
    /**
     * Built in start(); its finished segments go to onAudioSegmentReady. recordButton shows
     * whether it is recording.
     */
    private AudioRecorder audioRecorder;
    private ImageTextButton recordButton;

    // Constants for automatic DNF detection
    private static final long FINALIZATION_CHECK_INITIAL_DELAY = 10 * 60 * 1000; // 10 minutes initial delay
    /**
     * In milliseconds the initial delay is 600,000 and the interval is 300,000, so checks run at
     * 10, 15, 20, 25 and 30 minutes after start. With no run results at all, the 30-minute check
     * is the first that can clear the inactivity gate.
     */
    private static final long FINALIZATION_CHECK_INTERVAL = 5 * 60 * 1000;        // Check every 5 minutes
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, compared against now − lastRunResultTimestamp.
     */
    private static final long INACTIVITY_THRESHOLD = 30 * 60 * 1000;              // 30 minutes since last run result
    /**
     * 5 × 60 × 60 × 1000 = 18,000,000 ms. It is computed in int arithmetic and fits below the int
     * limit of about 2.1 billion before it is widened to long.
     */
    private static final long EVENT_DURATION_THRESHOLD = 5 * 60 * 60 * 1000;      // 5 hours
    /**
     * 1,800,000 ms, counted from the moment a reminder dialog was shown, not from when it was
     * answered.
     */
    private static final long REMINDER_FREQUENCY = 30 * 60 * 1000;                // Remind every 30 minutes

    /**
     * Only stores the state and makes it the process-wide active instance; nothing is built until
     * start(). Constructing another window, as the Open Event dialog does, moves the active
     * instance to that window's event.
     */
    public MainWindow(EventState eventState) {
        this.eventState = eventState;
        EventState.setActiveInstance(eventState);
    }

    /**
     * One-shot timer armed by doUpload. Each call cancels the pending one, so calls within 50 ms
     * of each other collapse into a single upload.
     */
    private Timer uploadDebounceTimer;
    /**
     * One-shot 1,000 ms timer from scheduleUploadIfAvailable, with the same cancel-and-replace
     * rule. A burst of edits therefore yields one doUpload call, made one second after the last
     * edit.
     */
    private Timer scheduledUploadTimer;

    /**
     * Runs on the FX application thread, since it shows dialogs with showAndWait. The order of
     * steps matters: the restore prompt blocks before any UI is built, the scene exists before the
     * first table is made, and the bottom HBox exists before set() fills it.
     */
    public void start() {
        stage = StageProvider.createStage();
        // The newest main window becomes the primary stage, even when it is opened alongside an
        // existing one.
        StageProvider.setPrimaryStage(stage);
        // The close listeners added below are all attached to this stage through
        // StageCloseManager.
        StageCloseManager.addMainStage(stage);
        
        // Track the window layout for this event
        WindowStateManager.getInstance().setCurrentEvent(eventState.eventId);
        
        // Offer to restore the windows from the last session with this event
        checkAndRestoreWindows();

        var settings = GlobalState.getInstance().autoTimingConfig;
        if (settings != null) {
            settings.getTimingInterface();
        }

        // The six menus are filled below and added to the bar in this order at the end of the menu
        // setup.
        Menu optionsMenu = new Menu("Options");
        Menu exportMenu = new Menu("Export");
        Menu extrasMenu = new Menu("Extras");
        Menu toolsMenu = new Menu("Tools");
        Menu serverMenu = new Menu("Server");
        Menu helpMenu = new Menu("Help");

        MenuItem timingDeviceSetupMenuItem = new MenuItem("Timing Device Setup");

        MenuItem resetAndLogoutMenuItem = new MenuItem("Reset & Logout");
        // The action receives this window's stage.
        resetAndLogoutMenuItem.setOnAction(e -> Logout.resetAndLogout(stage));

        optionsMenu.getItems().addAll(timingDeviceSetupMenuItem, resetAndLogoutMenuItem);

        MenuItem exportEntriesMenuItem = new MenuItem("Export Entries");
        MenuItem exportTimesMenuItem = new MenuItem("Export Times");
        MenuItem exportResultsMenuItem = new MenuItem("Export Results");

        // Each export reads its table through a populated getter at click time, so an export still
        // works when that tab was never opened. The file name embeds the event's toString, for
        // example entries-<event>.csv.
        exportEntriesMenuItem.setOnAction(e -> Exporter.doExport(stage, "Save Entries", String.format("entries-%s.csv", eventState.event), eventState, List.of(getEntriesTablePopulated().tableView)));
        exportTimesMenuItem.setOnAction(e -> Exporter.doExport(stage, "Save Times", String.format("times-%s.csv", eventState.event), eventState, List.of(getTimesTablePopulated().tableView)));
        // Results can span several table views; all of them are copied into a new list. The
        // results getter also refreshes a table that already exists, so the export holds current
        // data.
        exportResultsMenuItem.setOnAction(e -> Exporter.doExport(stage, "Save Results", String.format("results-%s.csv", eventState.event), eventState, new ArrayList<>(getResultsTablePopulated().getTableViews())));

        exportMenu.getItems().addAll(exportEntriesMenuItem, exportTimesMenuItem, exportResultsMenuItem);

        MenuItem funStatsItem = new MenuItem("Fun Stats");
        // Building the window is the whole action; no reference is kept, so each click opens
        // another one.
        funStatsItem.setOnAction(e -> new FunStatsWindow(eventState));
        extrasMenu.getItems().add(funStatsItem);

        MenuItem entryCountsMenuItem = new MenuItem("Entry Counts");
        entryCountsMenuItem.setOnAction(e -> new EntryCountsWindow(eventState));
        MenuItem manageClassesItem = new MenuItem("Manage Classes");
        manageClassesItem.setOnAction(e -> new ManageClassesWindow(eventState).showWindow());
        MenuItem runGroupCreatorMenuItem = new MenuItem("Run Group Creator");
        runGroupCreatorMenuItem.setOnAction(e -> new RunGroupsWindow(eventState));
        MenuItem bulkQueueWindowItem = new MenuItem("Bulk Queue Tool");
        bulkQueueWindowItem.setOnAction(e -> new BulkQueueWindow(eventState).showWindow());
        MenuItem recoverDeletedDataMenuItem = new MenuItem("Recover Deleted Data");
        recoverDeletedDataMenuItem.setOnAction(e -> new RecoveryWizardWindow(eventState).show());

        MenuItem trimRunsWindowItem = new MenuItem("Trim Runs");
        trimRunsWindowItem.setOnAction(e -> new TrimRunsWindow(eventState).showWindow());

        MenuItem cleanDuplicateEntriesWindowItem = new MenuItem("Clean Duplicate Entries");
        cleanDuplicateEntriesWindowItem.setOnAction(e -> new CleanDuplicateEntriesWindow(eventState).showWindow());

        // The tool items appear in this order; the finalize item below is appended after them.
        toolsMenu.getItems().addAll(entryCountsMenuItem, runGroupCreatorMenuItem, bulkQueueWindowItem, manageClassesItem, recoverDeletedDataMenuItem,
            trimRunsWindowItem, cleanDuplicateEntriesWindowItem);

        // Only cumulative-scored events get this menu item, but the reminder timer set up later in
        // start() runs for every event.
        if (eventState.isScoringCumulative()) {
            MenuItem finalizeEventResultsMenuItem = new MenuItem("Finalize Results (add missing DNFs)");
            toolsMenu.getItems().add(finalizeEventResultsMenuItem);
            finalizeEventResultsMenuItem.setOnAction(e -> {
                // Any recording in progress is stopped first. The stop runs on its own thread, so
                // the preview below does not wait for it.
                stopRecordingAsync();

                // With true, fill only gathers summaries for display. The confirm callback below
                // calls it again with false and then refreshes the tables.
                List<DNFFiller.DNFSummary> summaries = DNFFiller.fill(eventState, true);

                if (summaries.isEmpty()) {
                    AlertHelper.showInfo("No Missing DNFs", "There are no missing DNFs to add.");
                } else {
                    // The first window previews and carries the callback; the second shows what
                    // was actually added and has no callback.
                    new DNFSummaryWindow(eventState, summaries, true, () -> {
                        // Fill for real now, then show what was actually added
                        List<DNFFiller.DNFSummary> filledSummaries = DNFFiller.fill(eventState, false);
                        populateTables();
                        new DNFSummaryWindow(eventState, filledSummaries, false, null);
                    });
                }
            });
        }

        // Server menu
        final String startServerMessage = "Start On-Site Server";
        // The same menu item switches between these two labels to match whether onSiteServer is
        // set.
        final String stopServerMessage = "Stop Server";

        // Created once. It is inserted at index 0 while a server runs and removed on stop, so it
        // appears in the menu only then.
        MenuItem serverStatusMenuItem = new MenuItem("Server Status");
        serverStatusMenuItem.setOnAction(e -> new ServerStatusWindow(onSiteServer));
        MenuItem startServerMenuItem = new MenuItem(startServerMessage);
        startServerMenuItem.setOnAction(e -> {
            if (this.onSiteServer == null) {
                var confirmDialog = AlertHelper.createAlert(Alert.AlertType.CONFIRMATION, "Confirm Server Start", "Confirm",
                    "The on-site server is only for when you want to run live timing on a local network, where a public internet is not available.\n\nOtherwise, competitors can find the live timing directly via racetiming.example/results\n\nContinue to start server?");
                var result = confirmDialog.showAndWait();

                // Only OK starts a server; Cancel or closing the dialog leaves everything
                // unchanged.
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    // A null return means the start failed; the field stays null, the menu keeps
                    // its start label and an error dialog appears.
                    this.onSiteServer = ServerManager.create(eventState);
                    if (this.onSiteServer != null) {
                        new ServerStartedWindow(this.onSiteServer.getURL());
                        startServerMenuItem.setText(stopServerMessage);
                        serverMenu.getItems().add(0, serverStatusMenuItem);
                    } else {
                        ErrorDialog.showAndWait("Failed to Start Server", "Failure", "The server failed to start. Please contact support.");
                    }
                }
            } else {
                // Stopping clears the field before the menu is reset, so the next click offers a
                // start again.
                this.onSiteServer.stop();
                this.onSiteServer = null;
                startServerMenuItem.setText(startServerMessage);
                serverMenu.getItems().remove(serverStatusMenuItem);
            }
        });
        serverMenu.getItems().add(startServerMenuItem);


        MenuItem submitDiagnosticsMenuItem = new MenuItem("Submit Diagnostics");
        submitDiagnosticsMenuItem.setOnAction(e -> new SubmitDiagnosticsDialog(eventState).show());
        
        MenuItem syncFromSupportMenuItem = new MenuItem("Sync From Support");
        syncFromSupportMenuItem.setOnAction(e -> new SyncFromSupportDialog(eventState).show());
        
        MenuItem aboutMenuItem = new MenuItem("About");
        aboutMenuItem.setOnAction(e -> new AboutWindow());

        MenuItem runTestsItem = new MenuItem("Run Tests");
        // The dialog receives this window; the public switchTo and ForTesting methods at the end
        // of the class serve such callers.
        runTestsItem.setOnAction(e -> new RunTestsDialog(this, eventState).show());

        Menu advancedMenu = new Menu("Advanced");
        advancedMenu.getItems().add(runTestsItem);
        
        helpMenu.getItems().addAll(submitDiagnosticsMenuItem, syncFromSupportMenuItem, aboutMenuItem, advancedMenu);
        menuBar.getMenus().addAll(optionsMenu, exportMenu, extrasMenu, toolsMenu, serverMenu, helpMenu);

        // Created here, before any times table or times list window can be built, because both
        // take it in their constructors.
        timingManager = new TimingManager(this.eventState);

        timingDeviceSetupMenuItem.setOnAction(e -> {
            new AutoTimingConfigWindow().show();
        });

        // Periodic upload timer
        setupUploadTimer();
        // The listener reads uploadTimer only when the stage closes, so after a sleep restart it
        // cancels the replacement timer rather than the first one.
        StageCloseManager.addCloseListener(stage, s -> uploadTimer.cancel());

        setupChangeLogTimer();
        // Same field-at-close-time rule as for the upload timer.
        StageCloseManager.addCloseListener(stage, s -> changeLogTimer.cancel());
        
        // Setup finalization reminder timer
        setupFinalizationReminderTimer();
        // Initialize with current time to prevent everything matching on load
        lastRunResultTimestamp = System.currentTimeMillis();

        // Stacks the menu bar above the button toolbar in the top region of the border pane.
        var toolbarContainer = new VBox();
        // Toolbar for buttons
        ToolBar toolbar = new ToolBar();
        toolbar.paddingProperty().set(new Insets(10));

        ImageTextButton eventSelectButton = new ImageTextButton(ImageAssets.get("event"), "Open Event");
        ImageTextButton downloadButton = new ImageTextButton(ImageAssets.get("download"), "Download");
        uploadButton = new ImageTextButton(ImageAssets.get("upload"), "Upload", buttonNothingToUploadMessage);
        entriesButton = new ImageTextButton(ImageAssets.get("racer"), "Entries");
        entriesButton.setId("entries-button");
        timesButton = new ImageTextButton(ImageAssets.get("chronometer"), "Times");
        ImageTextButton resultsButton = new ImageTextButton(ImageAssets.get("racing-flag"), "Results");
        ImageTextButton lastTimeButton = new ImageTextButton(ImageAssets.get("open-window-with-timer"), "Last Time Window");
        ImageTextButton timesWindowButton = new ImageTextButton(ImageAssets.get("open-window-with-timer-table"), "Times Window");
        ImageTextButton resultsWindowButton = new ImageTextButton(ImageAssets.get("table-column"), "Results Window");
        ImageTextButton announcerWindowButton = new ImageTextButton(ImageAssets.get("megaphone"), "Announcer Window");
        recordButton = new ImageTextButton(ImageAssets.get("voice"), "Record");

        // Only the three table buttons belong to the group; the window-opening buttons are never
        // highlighted.
        buttonGroup = new ButtonGroup(List.of(entriesButton, timesButton, resultsButton), "lightgray", "darkgray");

        // Spacer to push the record and window buttons to the right
        Region spacer = new Region();
        // The spacer grows to take all spare width, so everything listed after it sits at the
        // right end of the toolbar.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        toolbar.getItems().addAll(
            eventSelectButton,
            downloadButton,
            uploadButton,
            entriesButton,
            timesButton,
            resultsButton,
            spacer, // This will expand to fill the gap
            recordButton,
            lastTimeButton,
            timesWindowButton,
            resultsWindowButton,
            announcerWindowButton
        );

        toolbarContainer.getChildren().addAll(menuBar, toolbar);
        
        root.setTop(toolbarContainer);

        // Matches the entries table that start() puts in the center near its end.
        buttonGroup.setActive(entriesButton);

        // With a cached AVAILABLE status the download starts at once. Otherwise a fresh check
        // runs, and its callback returns to the FX thread with runLater before opening the
        // download window or an error dialog.
        downloadButton.setOnAction(e -> {
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                doDownload();
            } else {
                ServerAvailableChecker.checkIsServerAvailable(s -> {
                    if (s == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        Platform.runLater(this::doDownload);
                    } else {
                        Platform.runLater(() -> ErrorDialog.showAndWait("Server Not Available", "Server Not Available", "The server is not available. Please check your connection and try again."));
                    }
                });
            }
        });
        // Here doUpload is called straight from the check callback, without runLater: it only arms
        // a timer, and its timer task switches to the FX thread itself. The error dialog does need
        // runLater.
        uploadButton.setOnAction(e -> {
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                doUpload(true);
            } else {
                ServerAvailableChecker.checkIsServerAvailable(s -> {
                    if (s == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        doUpload(true);
                    } else {
                        Platform.runLater(() -> ErrorDialog.showAndWait("Server Not Available", "Server Not Available", "The server is not available. Please check your connection and try again."));
                    }
                });
            }
        });

        // Each click opens another window; nothing stops several copies of one kind from being
        // open at once.
        lastTimeButton.setOnAction(e -> openLastTimeWindow());
        timesWindowButton.setOnAction(e -> openTimesListWindow());
        resultsWindowButton.setOnAction(e -> openResultsWindow());
        announcerWindowButton.setOnAction(e -> openAnnouncerWindow());
        
        // Initialize AudioRecorder
        this.audioRecorder = new AudioRecorder(eventState, this::onAudioSegmentReady);
        
        // Record button action
        recordButton.setOnAction(e -> toggleRecording());
        
        // Shut down the recorder when the stage is closed
        StageCloseManager.addCloseListener(stage, s -> {
            if (this.audioRecorder != null) {
                this.audioRecorder.shutdown();
            }
        });
        
        // Set after the menus and toolbar exist but before the stage is shown.
        setTitle(stage);

        // SelectEventWindow passes the chosen event's state to this callback, which asks whether
        // to replace this window or open a second one.
        eventSelectButton.setOnAction(l -> {
            var w = new SelectEventWindow(newState -> {
                // Open existing, or new?
                var dialog = new Dialog<String>();
                dialog.setTitle("Open Event");
                dialog.setHeaderText("Open in new window?");
                StageProvider.configureDialog(dialog);
                ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.OTHER);
                ButtonType replace = new ButtonType("Close Existing", ButtonBar.ButtonData.OTHER);
                ButtonType newWindow = new ButtonType("Open in New Window", ButtonBar.ButtonData.OTHER);

                // The default buttons are cleared first, so only these three remain, all with
                // OTHER data.
                dialog.getDialogPane().getButtonTypes().clear();
                dialog.getDialogPane().getButtonTypes().addAll(cancel, replace, newWindow);

                // Create content VBox
                VBox vbox = new VBox();
                vbox.setSpacing(10);

                // Add labels
                Label msg = new Label(String.format("You already have an event open.\nHow do you want to open %s?", newState.event.toString()));
                vbox.getChildren().add(msg);

                // Set to DialogPane
                dialog.getDialogPane().setContent(vbox);

                // Set result converter
                dialog.setResultConverter(dialogButton -> {
                    if (dialogButton == newWindow) {
                        return "New Window";
                    } else if (dialogButton == replace) {
                        return "Replace";
                    } else if (dialogButton == cancel) {
                        return "Cancel";
                    }
                    return null;
                });

                var result = dialog.showAndWait();
                result.ifPresent(s -> {
                    if (s.equals("Cancel")) {
                        dialog.close();
                    } else {
                        // "Replace" closes this window's stage through StageCloseManager before
                        // the new window is built and started.
                        if (s.equals("Replace")) {
                            StageCloseManager.close(this.stage);
                        }

                        // In both the Replace and New Window cases the new window's constructor
                        // makes newState the active instance, even though in the New Window case
                        // this window stays open.
                        var mainWindow = new MainWindow(newState);
                        mainWindow.start();
                    }
                });


            });
            w.showWindow();
        });

        // Each table button shows its table (built on its first click), moves the highlight and
        // then refreshes the table from eventState. The refresh is needed because a hidden table
        // may not have been updated.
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

        // Hidden until setLoading(true); doDownload is the caller here that shows it.
        loadingIndicator.setVisible(false);

        // Tables receive this scene at construction, so no table may be built before this line.
        // The export lambdas above run only on later clicks, after it.
        scene = new Scene(root);

        stage.setScene(scene);

        // Create progress bar and status elements
        progressText = new Label("");
        // Padding and a 200-pixel minimum width give the overlaid status text room.
        progressBar.setPadding(new Insets(5));
        progressBar.setMinWidth(200);
        progressText.setStyle("-fx-font-size: 10px;");
        
        // Create button to show upload status in a separate window
        Button showUploadStatusButton = new Button("Show Upload Status");
        showUploadStatusButton.setStyle("-fx-font-size: 12px;");
        showUploadStatusButton.setPadding(new Insets(6));
        // The upload window is built on the first click and reused on later clicks and by
        // doUpload.
        showUploadStatusButton.setOnAction(e -> {
            if (uploadWindow == null) {
                uploadWindow = new UploadWindow(eventState);
            }
            uploadWindow.showWindow();
        });

        // Overlay text on the progress bar
        StackPane progressPane = new StackPane(progressBar, progressText);
        // Both the bar and its text are centered in the stack, so the text sits over the middle of
        // the bar.
        StackPane.setAlignment(progressBar, Pos.CENTER);
        StackPane.setAlignment(progressText, Pos.CENTER);
        progressPane.setAlignment(Pos.BASELINE_RIGHT);

        // Built once. set() clears the bottom row on every table switch and adds this same box
        // back at the right.
        bottomRightButtons = new VBox(5, progressPane, showUploadStatusButton);
        bottomRightButtons.setPadding(new Insets(10));
        HBox.setHgrow(showUploadStatusButton, Priority.NEVER);
        HBox.setHgrow(progressPane, Priority.NEVER);
        bottomRightButtons.setAlignment(Pos.CENTER);

        // Stays empty until set() fills it with the table's toolbar, a spacer and the status box.
        bottom = new HBox();
        bottom.setPadding(new Insets(0, 10, 5, 10));
        root.setBottom(bottom);

        // Show the primary stage
        stage.show();
        // Centering is deferred with runLater, and the stage is then maximized.
        Platform.runLater(stage::centerOnScreen);
        stage.setMaximized(true);

        set(getEntriesTable());
        // At this point only the entries table exists, so it is the only one filled; the others
        // fill when first built.
        populateTables();
        // Writes the first status text from the current unsaved count.
        updateUploadStatus();

        // The bus listener and upload observer go last, when every node they touch exists.
        setupEventBus();
    }

    /**
     * Starts a daemon timer that runs at once and then every 30,000 ms. Each run asks
     * ServerAvailableChecker for a fresh status. AVAILABLE leads to doUpload(false); anything else
     * refreshes the status text on the FX thread. After a detected sleep, the method is called
     * again from its own task, which replaces uploadTimer.
     */
    private void setupUploadTimer() {
        this.uploadTimer = new Timer(true);
        this.uploadTimer.scheduleAtFixedRate(new TimerTask() {
            // Both fields belong to this task instance, so a restart with a new task starts them
            // over.
            private int uploadStatusCounter = 0;
            // The first run is immediate, so its gap is close to zero.
            private long lastActiveTime = System.currentTimeMillis();
            
            @Override
            public void run() {
                // Detect sleep/resume from the gap since the last run
                long now = System.currentTimeMillis();
                // With a 30,000 ms period a normal gap is about 30,000. Anything over 300,000
                // means at least ten periods were missed; a machine resumed after 20 minutes gives
                // about 1,200,000.
                long timeSinceLastRun = now - lastActiveTime;
                
                // If more than 5 minutes have passed, assume the computer slept
                if (timeSinceLastRun > 300000) { // 5 minutes
                    // After such a pause, scheduleAtFixedRate would try to run the missed
                    // executions in quick succession. A new timer instead restarts the schedule
                    // from now.
                    Logger.log("MainWindow", "Detected sleep/resume for upload timer after " + timeSinceLastRun + "ms");
                    // Restart the timer to ensure it schedules properly
                    uploadTimer.cancel();
                    // The new timer's first run happens at once and does the check. This run
                    // returns without checking, and the cancelled timer runs no further tasks.
                    setupUploadTimer();
                    return;
                }
                
                lastActiveTime = now;
                // Only the answer to the most recent availability check is acted on
                uploadStatusCounter++;
                // Example: runs 4 and 5 are both waiting on checks. If the answer for run 4
                // arrives after run 5 has started, 4 ≠ 5 and the answer is dropped, so a late
                // answer cannot act after a newer one.
                var currentCounter = uploadStatusCounter;
                ServerAvailableChecker.checkIsServerAvailable(s -> {
                    if (currentCounter == uploadStatusCounter) {
                        if (s == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                            // No window is shown. The 50 ms debounce in doUpload merges this call
                            // with a manual upload made at nearly the same moment.
                            doUpload(false);
                        } else {
                            // Update UI immediately to show offline status in progress bar
                            javafx.application.Platform.runLater(() -> {
                                // Goes through runLater because this callback may arrive off the
                                // FX thread. The text then reads "OFFLINE" or ends in "(offline)".
                                MainWindow.this.updateUploadStatus();
                            });
                        }
                    }
                });
            }
        }, 0, 30000);
    }

    /**
     * Starts the daemon timer named FinalizationReminder: the first run comes after 600,000 ms,
     * then one every 300,000 ms, each calling checkEventFinalization off the FX thread. Any
     * previous timer is cancelled first, so a second call, as its own task makes after a sleep,
     * leaves only one running. Each call also adds another close listener for the stage.
     */
    private void setupFinalizationReminderTimer() {
        // Cancel any existing timer first
        if (finalizationReminderTimer != null) {
            finalizationReminderTimer.cancel();
        }
        
        // Setup a timer that checks periodically if we should show a finalization reminder
        finalizationReminderTimer = new Timer("FinalizationReminder", true); // Daemon thread to avoid preventing app exit
        finalizationReminderTimer.scheduleAtFixedRate(new TimerTask() {
            // The first run comes after the initial delay, so its gap is counted from then
            private long lastActiveTime = System.currentTimeMillis() + FINALIZATION_CHECK_INITIAL_DELAY;
            
            @Override
            public void run() {
                // Check for sleep/resume - if more than 10 minutes have passed, reset
                long now = System.currentTimeMillis();
                // The field starts at creation time plus 600,000, so the first run, about 600,000
                // ms after creation, sees a gap near zero. Counted from creation, that gap would
                // be just over 600,000 and would trip the check below on every start.
                long timeSinceLastRun = now - lastActiveTime;
                
                // 600,000 ms is two intervals of 300,000.
                if (timeSinceLastRun > 600000) { // 10 minutes
                    Logger.log("MainWindow", "Detected sleep/resume for finalization reminder timer after " + timeSinceLastRun + "ms");
                    // Restart the timer to ensure it schedules properly
                    finalizationReminderTimer.cancel();
                    // The restart applies the 10-minute initial delay again, so the next check
                    // comes 10 minutes after wake-up.
                    setupFinalizationReminderTimer();
                    return;
                }
                
                lastActiveTime = now;
                // This still runs on the timer thread; checkEventFinalization only reads state
                // there and moves the DNF check to the FX thread.
                checkEventFinalization();
            }
        }, FINALIZATION_CHECK_INITIAL_DELAY, FINALIZATION_CHECK_INTERVAL);
        
        // Make sure timer is canceled when stage is closed
        StageCloseManager.addCloseListener(stage, s -> {
            // Reads the field at close time, so it cancels whichever timer is current after any
            // restarts.
            if (finalizationReminderTimer != null) {
                finalizationReminderTimer.cancel();
            }
        });
    }

    /**
     * Polls the server every 3,000 ms, starting at once, for updates after
     * eventState.lastTailedId. Each update is applied to eventState on the FX thread through the
     * matching AppEvent ...LocalNoSave call. After a batch it refreshes the tables and saves if
     * the cursor moved, and for new or updated entries it fetches the competitors and vehicles
     * they need. It uses the same sleep-restart scheme as the upload timer.
     */
    private void setupChangeLogTimer() {
        this.changeLogTimer = new Timer(true);
        this.changeLogTimer.scheduleAtFixedRate(new TimerTask() {
            private long lastActiveTime = System.currentTimeMillis();
            
            @Override
            public void run() {
                // Detect sleep/resume from the gap since the last run
                long now = System.currentTimeMillis();
                // 300,000 ms is 100 periods of 3,000 ms.
                long timeSinceLastRun = now - lastActiveTime;
                
                // If more than 5 minutes have passed, assume the computer slept
                if (timeSinceLastRun > 300000) { // 5 minutes
                    Logger.log("MainWindow", "Detected sleep/resume for changelog timer after " + timeSinceLastRun + "ms");
                    // Restart the timer to ensure it schedules properly
                    changeLogTimer.cancel();
                    // The new timer polls at once from the same lastTailedId, so updates made
                    // during the sleep arrive on that first poll.
                    setupChangeLogTimer();
                    return;
                }
                
                lastActiveTime = now;
                // The catch handles an ApiException thrown while the call is made. A failure after
                // the request is sent arrives in onFailure instead.
                try {
                    // This polls for updates newer than eventState.lastTailedId. A new request
                    // starts every 3 seconds whether or not the previous one has answered. Updates
                    // at or below the cursor are skipped below, and the forward-only cursor check
                    // keeps lastTailedId from moving backwards if answers come back out of order.
                    API.instance.dormerixApiEventUpdateApiTailEventUpdatesAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, eventState.eventId, eventState.lastTailedId, new ApiCallback<>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            // The cursor is left unchanged, so the next poll asks again from the
                            // same id and nothing is skipped.
                            Logger.log("MainWindow", "Failed to poll event updates");
                            e.printStackTrace();
                        }

                        @Override
                        public void onSuccess(List<GetEventUpdateSchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // An empty poll returns before any runLater, so idle ticks add no FX
                            // work.
                            if (result == null || result.isEmpty()) {
                                return;
                            }

                            // Process updates on JavaFX application thread
                            javafx.application.Platform.runLater(() -> {
                                // Everything below runs on the FX thread, so all reads and writes
                                // of eventState's lists and lastTailedId for this batch happen
                                // there.
                                Logger.log("MainWindow", "Processing " + result.size() + " event updates");
                                // Set when at least one update moved the cursor, which triggers
                                // the refresh and save after the loop.
                                boolean hasChanges = false;
                                // Collects entries from ENTRY_CREATED and from matched
                                // ENTRY_UPDATED updates; they feed the competitor and vehicle
                                // fetch after the loop.
                                List<UIEventEntry> newCompetitorEntries = new ArrayList<>();
                                // Updates are handled in response order; each one passes the
                                // cursor check on its own.
                                for (GetEventUpdateSchema update : result) {
                                    // An answer to a poll sent before the cursor moved repeats
                                    // updates that were already applied
                                    if (eventState.lastTailedId != null && update.getId() <= eventState.lastTailedId) {
                                        // Example: with the cursor at 42, an answer holding ids 40
                                        // to 43 applies only 43.
                                        continue;
                                    }
                                    // Process the update according to its type
                                    switch (update.getType()) {
                                        // Every case catches its own exception, so a bad update is
                                        // logged and the loop goes on; the cursor still moves past
                                        // it below. A type with no case here is skipped, but it
                                        // also advances the cursor.
                                        case ENTRY_CREATED -> {
                                            try {
                                                Logger.log("MainWindow", "New entry event: " + update.getObjectId());
                                                // The object id becomes the new entry's id. No check
                                                // is made for an existing entry with that id; the
                                                // cursor check above is what keeps a repeat out.
                                                var uiEventEntry = new UIEventEntry(UIEventEntry.convertCreateToGet(
                                                    update.getObjectId().longValue(),
                                                    update.getData().getEntryCreate()));
                                                AppEvent.newEventEntryLocalNoSave(eventState, uiEventEntry);
                                                newCompetitorEntries.add(uiEventEntry);
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing new entry: " + e.getMessage());
                                            }
                                        }
                                        case ENTRY_UPDATED -> {
                                            try {
                                                // Find the entry in our local list
                                                UIEventEntry foundEntry = null;
                                                // Linear scan by id. updateFrom changes the held
                                                // object in place, before the edit event is
                                                // published.
                                                for (var entry : eventState.entries) {
                                                    if (update.getObjectId().equals(entry.getId().id)) {
                                                        entry.updateFrom(update.getData().getEntryUpdate());
                                                        foundEntry = entry;
                                                        break;
                                                    }
                                                }

                                                // Only update local state if we found the entry locally
                                                if (foundEntry != null) {
                                                    // The edit event carries the object already changed
                                                    // above. The entry joins the fetch list just as a
                                                    // new one does.
                                                    AppEvent.editEventEntryLocalNoSave(eventState, foundEntry);
                                                    newCompetitorEntries.add(foundEntry);
                                                    
                                                    // No alert for remote updates - silent sync
                                                    Logger.log("MainWindow", "Entry updated: " + update.getObjectId());
                                                } else {
                                                    // Entry doesn't exist locally - ignore (silent)
                                                    Logger.log("MainWindow", "Entry update ignored - don't have locally: " + update.getObjectId());
                                                }
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing updated entry: " + e.getMessage());
                                            }
                                        }
                                        case ENTRY_DELETED -> {
                                            try {
                                                // Check if we have the entry locally
                                                var entryToDelete = eventState.entries.stream()
                                                    .filter(e -> update.getObjectId().equals(e.getId().id))
                                                    .findFirst();

                                                // Only delete locally if we have it
                                                if (entryToDelete.isPresent()) {
                                                    AppEvent.deleteEventEntryLocalNoSave(eventState, entryToDelete.get());
                                                    
                                                    // No alert - silent sync
                                                    Logger.log("MainWindow", "Entry deleted: " + update.getObjectId());
                                                } else {
                                                    // Don't have it locally - ignore (silent)
                                                    Logger.log("MainWindow", "Entry delete ignored - don't have locally: " + update.getObjectId());
                                                }
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing deleted entry: " + e.getMessage());
                                            }
                                        }
                                        case PENALTY_CREATED -> {
                                            // ALWAYS add penalties
                                            try {
                                                // Built from the create payload with the object id
                                                // as its id, and added without any existence check.
                                                var uiPenalty = new UIPenalty(UIPenalty.convertCreateToGet(
                                                    update.getObjectId().longValue(),
                                                    update.getData().getPenaltyCreate()));
                                                AppEvent.newPenaltyLocalNoSave(eventState, uiPenalty);
                                                Logger.log("MainWindow", "New penalty event: " + update.getObjectId());
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing new penalty: " + e.getMessage());
                                            }
                                        }
                                        case PENALTY_UPDATED -> {
                                            try {
                                                UIPenalty foundPenalty = null;
                                                // Same in-place update then edit-event pattern as
                                                // for entries; an unknown id is logged and dropped.
                                                for (var penalty : eventState.penalties) {
                                                    if (update.getObjectId().equals(penalty.getId().id)) {
                                                        penalty.updateFrom(update.getData().getPenaltyUpdate());
                                                        foundPenalty = penalty;
                                                        break;
                                                    }
                                                }
                                                if (foundPenalty != null) {
                                                    AppEvent.editPenaltyLocalNoSave(eventState, foundPenalty);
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
                                                // First match by id only; an unknown penalty is
                                                // logged and dropped.
                                                var penaltyToDelete = eventState.penalties.stream()
                                                        .filter(p -> update.getObjectId().equals(p.getId().id))
                                                        .findFirst();
                                                if (penaltyToDelete.isPresent()) {
                                                    AppEvent.deletePenaltyLocalNoSave(eventState, penaltyToDelete.get());
                                                    Logger.log("MainWindow", "Penalty delete event handled: " + update.getObjectId());
                                                } else {
                                                    Logger.log("MainWindow", "Penalty delete event ignored - don't have locally: " + update.getObjectId());
                                                }
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing deleted penalty: " + e.getMessage());
                                            }
                                        }
                                        case RUN_RESULT_CREATED -> {
                                            // ALWAYS add run results
                                            try {
                                                // As with penalties, the run result is added without
                                                // an existence check.
                                                AppEvent.newRunResultLocalNoSave(eventState, new UIRunResult(UIRunResult.convertCreateToGet(
                                                    update.getObjectId().longValue(),
                                                    update.getData().getRunResultCreate())));
                                                Logger.log("MainWindow", "Handled run result event: " + update.getObjectId());
                                                // Set only after the add succeeds, so remote run
                                                // results delay the finalization reminder just as
                                                // local ones do.
                                                lastRunResultTimestamp = System.currentTimeMillis();
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing new run result: " + e.getMessage());
                                            }
                                        }
                                        case RUN_RESULT_UPDATED -> {
                                            try {
                                                UIRunResult foundRunResult = null;
                                                // In-place update of the first run result with this
                                                // id, followed by the edit event.
                                                for (var runResult : eventState.runResults) {
                                                    if (update.getObjectId().equals(runResult.getId().id)) {
                                                        runResult.updateFrom(update.getData().getRunResultUpdate());
                                                        foundRunResult = runResult;
                                                        break;
                                                    }
                                                }
                                                if (foundRunResult != null) {
                                                    AppEvent.editRunResultLocalNoSave(eventState, foundRunResult);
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
                                                // Only a held run result is deleted; otherwise the
                                                // update is logged and dropped.
                                                var runResultToDelete = eventState.runResults.stream()
                                                    .filter(r -> update.getObjectId().equals(r.getId().id))
                                                    .findFirst();

                                                if (runResultToDelete.isPresent()) {
                                                    AppEvent.deleteRunResultLocalNoSave(eventState, runResultToDelete.get());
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
                                                // Added without an existence check, using the object
                                                // id as its id.
                                                AppEvent.addVehicleLocalNoSave(eventState, new UIVehicle(UIVehicle.convertCreateToGet(
                                                    update.getObjectId().longValue(),
                                                    update.getData().getVehicleCreate())));
                                                Logger.log("MainWindow", "Handled new vehicle event: " + update.getObjectId());
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing new vehicle: " + e.getMessage());
                                            }
                                        }
                                        case VEHICLE_UPDATED -> {
                                            try {
                                                var vehicle = update.getData().getVehicleUpdate();

                                                // Unlike the other updates here, the vehicle is
                                                // found through eventState.getVehicle with the
                                                // object id wrapped in an ID, not by scanning a
                                                // list.
                                                var uiVehicle = eventState.getVehicle(null, new ID(update.getObjectId()));
                                                if (uiVehicle != null) {
                                                    uiVehicle.updateFrom(vehicle);
                                                    AppEvent.editVehicleLocalNoSave(eventState, uiVehicle);
                                                    Logger.log("MainWindow", "Vehicle updated: " + update.getObjectId());
                                                } else {
                                                    Logger.log("MainWindow", "Vehicle update ignored - don't have locally: " + update.getObjectId());
                                                }
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing updated vehicle: " + e.getMessage());
                                            }
                                        }
                                        case COMP_CLASS_CREATED -> {
                                            // ALWAYS add new classes
                                            try {
                                                var newClass = update.getData().getCompClassCreate();
                                                // The object id is passed as it stands here, without
                                                // the longValue() used by the entry, penalty, run
                                                // result and vehicle creates.
                                                UICompClass compClass = new UICompClass(UICompClass.convertCreateToGet(update.getObjectId(), newClass));

                                                AppEvent.addClassLocalNoSave(eventState, compClass);
                                                Logger.log("MainWindow", "New class event: " + update.getObjectId());
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing new class: " + e.getMessage());
                                            }
                                        }
                                        case COMP_CLASS_UPDATED -> {
                                            try {
                                                // Find and update the local class
                                                UICompClass foundClass = null;
                                                // First class with a matching id is changed in
                                                // place, then published as an edit.
                                                for (var compClass : eventState.compClasses) {
                                                    if (update.getObjectId().equals(compClass.getId().id)) {
                                                        compClass.updateFrom(update.getData().getCompClassUpdate());
                                                        foundClass = compClass;
                                                        break;
                                                    }
                                                }

                                                if (foundClass != null) {
                                                    AppEvent.editClassLocalNoSave(eventState, foundClass);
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
                                                // Only a held class is deleted; otherwise the update
                                                // is logged and dropped.
                                                var classToDelete = eventState.compClasses.stream()
                                                    .filter(c -> update.getObjectId().equals(c.getId().id))
                                                    .findFirst();

                                                if (classToDelete.isPresent()) {
                                                    AppEvent.deleteClassLocalNoSave(eventState, classToDelete.get());
                                                    Logger.log("MainWindow", "Class deleted: " + update.getObjectId());
                                                } else {
                                                    Logger.log("MainWindow", "Class delete ignored - don't have locally: " + update.getObjectId());
                                                }
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing deleted class: " + e.getMessage());
                                            }
                                        }
                                        case REGISTRATION_ADDON_CREATED -> {
                                            try {
                                                var addOnSchema = update.getData().getAddonCreate();
                                                // Needs both the payload and its registration id. A
                                                // missing registration locally drops the update
                                                // without a log line.
                                                if (addOnSchema != null && addOnSchema.getRegistrationId() != null) {
                                                    // Find the registration locally
                                                    var registration = eventState.registrations.stream()
                                                        .filter(r -> r.getId().id != null && r.getId().id.equals(addOnSchema.getRegistrationId()))
                                                        .findFirst();
                                                    
                                                    if (registration.isPresent()) {
                                                        // Check if add-on already exists locally to avoid duplicates
                                                        boolean exists = registration.get().getAddOns().stream()
                                                            .anyMatch(existingAddOn -> existingAddOn.getId().id != null 
                                                                && existingAddOn.getId().id.equals(addOnSchema.getId()));
                                                        
                                                        // The add-on is created only if no add-on of that
                                                        // registration already has the payload's id, so a
                                                        // repeated create is a no-op. The comparison uses
                                                        // the payload's id, not the update's object id.
                                                        if (!exists) {
                                                            UIRegistrationAddOn uiAddOn = new UIRegistrationAddOn(addOnSchema, registration.get().getId());
                                                            AppEvent.newRegistrationAddOnLocalNoSave(eventState, uiAddOn);
                                                            Logger.log("MainWindow", "Add-on created: " + addOnSchema.getId());
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Logger.log("MainWindow", "Error processing new add-on: " + e.getMessage());
                                            }
                                        }
                                        
                                        case REGISTRATION_ADDON_DELETED -> {
                                            try {
                                                // For delete events, the registration ID comes from the update data
                                                // and the add-on ID from the object ID
                                                Long registrationId = update.getData().getAddonDeleteRegistrationId();
                                                // Unlike the create and update cases, the add-on id
                                                // comes from the object id and the registration id
                                                // from a separate field of the data.
                                                Long addonId = update.getObjectId();
                                                
                                                // Both ids are required; with either one null the
                                                // update does nothing and logs nothing.
                                                if (registrationId != null && addonId != null) {
                                                    var registration = eventState.registrations.stream()
                                                        .filter(r -> r.getId().id != null && r.getId().id.equals(registrationId))
                                                        .findFirst();
                                                    
                                                    if (registration.isPresent()) {
                                                        // Find the add-on in the registration
                                                        var addOnToDelete = registration.get().getAddOns().stream()
                                                            .filter(existingAddOn -> existingAddOn.getId().id != null 
                                                                && existingAddOn.getId().id.equals(addonId))
                                                            .findFirst();
                                                        
                                                        if (addOnToDelete.isPresent()) {
                                                            AppEvent.deleteRegistrationAddOnLocalNoSave(eventState, addOnToDelete.get());
                                                            Logger.log("MainWindow", "Add-on deleted: " + addonId);
                                                        } else {
                                                            Logger.log("MainWindow", "Add-on delete ignored - don't have locally: " + addonId);
                                                        }
                                                }
                                            }
                                        } catch (Exception e) {
                                            Logger.log("MainWindow", "Error processing deleted add-on: " + e.getMessage());
                                        }
                                    }
                                    
                                    case REGISTRATION_ADDON_UPDATED -> {
                                        try {
                                            var addOnSchema = update.getData().getAddonUpdate();
                                            if (addOnSchema != null && addOnSchema.getRegistrationId() != null) {
                                                // Find the registration
                                                var registration = eventState.registrations.stream()
                                                    .filter(r -> r.getId().id != null && r.getId().id.equals(addOnSchema.getRegistrationId()))
                                                    .findFirst();
                                                
                                                if (registration.isPresent()) {
                                                    // Find the add-on in the registration
                                                    var existingAddOn = registration.get().getAddOns().stream()
                                                        .filter(a -> a.getId().id != null && a.getId().id.equals(addOnSchema.getId()))
                                                        .findFirst();
                                                        
                                                    if (existingAddOn.isPresent()) {
                                                        // The held add-on is refreshed from the payload,
                                                        // then published. An add-on or registration not held
                                                        // locally is dropped without a log line.
                                                        existingAddOn.get().updateFromServer(addOnSchema);
                                                        // Use the no-save variant since this is a remote update
                                                        AppEvent.editRegistrationAddOnLocalNoSave(eventState, existingAddOn.get());
                                                        Logger.log("MainWindow", "Add-on updated: " + addOnSchema.getId() + " paid=" + addOnSchema.getPaid());
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            Logger.log("MainWindow", "Error processing add-on update: " + e.getMessage());
                                        }
                                    }
                                    case REGISTRATION_CREATED -> {
                                        try {
                                            var createData = update.getData().getRegistrationCreate();
                                            if (createData != null) {
                                                // The registration's id is taken from the object id;
                                                // a null payload is skipped without a log line.
                                                RegistrationSchema getSchema = UIRegistration.convertCreateToGet(update.getObjectId(), createData);
                                                var uiRegistration = new UIRegistration(getSchema);
                                                
                                                // Use the no-save variant since this is a remote update
                                                AppEvent.newRegistrationLocalNoSave(eventState, uiRegistration);
                                                Logger.log("MainWindow", "Registration created: " + update.getObjectId());
                                            }
                                        } catch (Exception e) {
                                            Logger.log("MainWindow", "Error processing new registration: " + e.getMessage());
                                        }
                                    }
                                    case REGISTRATION_UPDATED -> {
                                        try {
                                            var updateData = update.getData().getRegistrationUpdate();
                                            if (updateData != null) {
                                                // Find registration by ID
                                                UIRegistration foundReg = null;
                                                for (var reg : eventState.registrations) {
                                                    if (reg.getId().id != null && reg.getId().id.equals(update.getObjectId())) {
                                                        foundReg = reg;
                                                        break;
                                                    }
                                                }
                                                
                                                if (foundReg != null) {
                                                    // The entry id list is the only field this update
                                                    // applies, and it replaces the old list entirely.
                                                    // For example, [7, 9] gives two IDs, while a null
                                                    // list sets an empty one.
                                                    List<com.dormerix.timer.objects.ID> entryIds = new ArrayList<>();
                                                    if (updateData.getEntryIds() != null) {
                                                        for (Long id : updateData.getEntryIds()) {
                                                            entryIds.add(new com.dormerix.timer.objects.ID(id));
                                                        }
                                                    }
                                                    foundReg.setEntryIds(entryIds);
                                                    
                                                    AppEvent.editRegistrationLocalNoSave(eventState, foundReg);
                                                    Logger.log("MainWindow", "Registration updated: " + update.getObjectId());
                                                } else {
                                                    Logger.log("MainWindow", "Registration update ignored - don't have locally: " + update.getObjectId());
                                                }
                                            }
                                        } catch (Exception e) {
                                            Logger.log("MainWindow", "Error processing updated registration: " + e.getMessage());
                                        }
                                    }
                                    case REGISTRATION_DELETED -> {
                                        try {
                                             // Matched by id, skipping held registrations whose id
                                             // is null.
                                             UIRegistration foundReg = null;
                                                for (var reg : eventState.registrations) {
                                                    if (reg.getId().id != null && reg.getId().id.equals(update.getObjectId())) {
                                                        foundReg = reg;
                                                        break;
                                                    }
                                                }
                                            
                                            if (foundReg != null) {
                                                AppEvent.deleteRegistrationLocalNoSave(eventState, foundReg);
                                                Logger.log("MainWindow", "Registration deleted: " + update.getObjectId());
                                            } else {
                                                Logger.log("MainWindow", "Registration delete ignored - don't have locally: " + update.getObjectId());
                                            }
                                        } catch (Exception e) {
                                             Logger.log("MainWindow", "Error processing deleted registration: " + e.getMessage());
                                        }
                                    }
                                    case DEFERRED_PAYMENT_CREATED -> {
                                        try {
                                            var paymentData = update.getData().getDeferredPaymentCreate();
                                            if (paymentData != null) {
                                                // Built from the payload alone; the update's object
                                                // id is used only in the log line.
                                                UIDeferredPayment uiPayment = new UIDeferredPayment(paymentData);
                                                AppEvent.newDeferredPaymentLocalNoSave(eventState, uiPayment);
                                                Logger.log("MainWindow", "Deferred payment created: " + update.getObjectId());
                                            }
                                        } catch (Exception e) {
                                            Logger.log("MainWindow", "Error processing new deferred payment: " + e.getMessage());
                                        }
                                    }
                                    case DEFERRED_PAYMENT_UPDATED -> {
                                        try {
                                            var paymentData = update.getData().getDeferredPaymentUpdate();
                                            if (paymentData != null) {
                                                UIDeferredPayment foundPayment = null;
                                                for (var dp : eventState.deferredPayments) {
                                                    if (dp.getId().id != null && dp.getId().id.equals(update.getObjectId())) {
                                                        foundPayment = dp;
                                                        break;
                                                    }
                                                }
                                                
                                                if (foundPayment != null) {
                                                    // Update status and other fields from server
                                                    foundPayment.setStatus(paymentData.getStatus());
                                                    // Only status, charge error message and amount are
                                                    // copied from the server; other fields of the held
                                                    // payment stay as they were.
                                                    foundPayment.setChargeErrorMessage(paymentData.getChargeErrorMessage());
                                                    foundPayment.setAmountCents(paymentData.getAmountCents());
                                                    
                                                    AppEvent.editDeferredPaymentLocalNoSave(eventState, foundPayment);
                                                    Logger.log("MainWindow", "Deferred payment updated: " + update.getObjectId());
                                                } else {
                                                    Logger.log("MainWindow", "Deferred payment update ignored - don't have locally: " + update.getObjectId());
                                                }
                                            }
                                        } catch (Exception e) {
                                            Logger.log("MainWindow", "Error processing deferred payment update: " + e.getMessage());
                                        }
                                    }
                                    case PAYMENT_CREATED -> {
                                        try {
                                            var paymentData = update.getData().getPaymentCreate();
                                            if (paymentData != null) {
                                                // Built from the payload alone, with no existence
                                                // check.
                                                UIPayment uiPayment = new UIPayment(paymentData);
                                                AppEvent.newPaymentLocalNoSave(eventState, uiPayment);
                                                Logger.log("MainWindow", "Payment created: " + update.getObjectId());
                                            }
                                        } catch (Exception e) {
                                            Logger.log("MainWindow", "Error processing new payment: " + e.getMessage());
                                        }
                                    }
                                }
                                    // Update our last tailed ID to avoid processing the same update again
                                    if (eventState.lastTailedId == null || update.getId() > eventState.lastTailedId) {
                                        // The cursor only moves forward, and changeCounter rises
                                        // once per applied update. Example: cursor 40 and ids 41,
                                        // 42, 43 end with the cursor at 43 and the counter up by
                                        // 3. A null cursor takes the first id seen.
                                        eventState.lastTailedId = update.getId();
                                        eventState.changeCounter++;
                                        hasChanges = true;
                                    }
                                }
                                if (hasChanges) {
                                    // Refreshes only the tables already built.
                                    populateTables();

                                    // Immediately save so data persists if crash happens
                                    eventState.saveIfChanged();
                                }

                                // Runs only when entries were created or updated, so other updates
                                // never trigger a fetch.
                                if (!newCompetitorEntries.isEmpty()) {
                                    // Fetch the competitors and vehicles the new or updated entries refer to
                                    var ctx = new SimpleSyncRequestContext();

                                    // Both jobs share one request context and receive the same
                                    // entry list.
                                    var job = new GetCompetitorsJobSync(ctx, newCompetitorEntries,eventState);

                                    var vehicles = new GetVehiclesJobSync(ctx, newCompetitorEntries, eventState);
                                    // The done callback adds competitors through runLater, since
                                    // it may run off the FX thread. A failed or empty result adds
                                    // nothing and logs nothing.
                                    job.setOnDone(jobResult -> {
                                        if (jobResult.success && jobResult.result != null && !jobResult.result.isEmpty()) {
                                            // Add missing competitors to eventState on JavaFX thread
                                            javafx.application.Platform.runLater(() -> {
                                                // Add new competitors without alerting
                                                for (var competitor : jobResult.result) {
                                                    var uiCompetitor = new UICompetitor(competitor);
                                                    AppEvent.newCompetitorLocalNoSave(eventState, uiCompetitor);
                                                }

                                                Logger.log("MainWindow", "Fetched " + jobResult.result.size() + " missing competitors");
                                            });
                                        }
                                    });

                                    // Vehicles are added when the job succeeds. The refresh and
                                    // the full save below are queued whether or not it succeeded.
                                    vehicles.setOnDone(jobResult -> {
                                        if (jobResult.success && jobResult.result != null && !jobResult.result.isEmpty()) {
                                            javafx.application.Platform.runLater(() -> {
                                                for (var vehicle : jobResult.result) {
                                                    AppEvent.addVehicleLocalNoSave(eventState, vehicle);
                                                }

                                                Logger.log("MainWindow", "Fetched " + jobResult.result.size() + " missing vehicles");
                                            });
                                        }

                                        // Queued after the vehicle-adding runLater above, so the
                                        // refresh sees those vehicles. This uses save(), not
                                        // saveIfChanged().
                                        javafx.application.Platform.runLater(() -> {
                                            populateTables();
                                            eventState.save();
                                        });
                                    });

                                    // Links the vehicle job to the competitor job; the chain
                                    // starts with one call on the competitor job.
                                    job.next(vehicles);

                                    job.timeAndExecute();
                                }
                            });
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Not needed for event tailing
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Not needed for event tailing
                        }
                    });
                } catch (ApiException e) {
                    // Catching here keeps the exception out of the TimerTask, so the timer thread
                    // survives and the next tick tries again.
                    e.printStackTrace();
                }
            }
        }, 0, 3000); // update change log every 3 seconds
    }

    /**
     * Brings this stage to the front and shows the times table, building and filling it if needed.
     * The table is refreshed before scrolling so the requested result is among its rows.
     */
    public void switchToRunResultSelected(UIRunResult result) {
        stage.toFront();
        var table = getTimesTablePopulated();
        set(table);
        buttonGroup.setActive(timesButton);

        table.update(eventState);
        table.scrollToAndSelect(result);
    }

    private void updateUploadStatus() {
        // Example: a count of 1 gives "1 change to upload", and 3 while NOT_AVAILABLE gives "3
        // changes to upload (offline)". A zero count returns early with the idle texts.
        int count = Objects.requireNonNull(eventState).getUnsavedDataEventCount();
        if (count == 0) {
            // Only NOT_AVAILABLE counts as offline; any other cached status shows the normal idle
            // text.
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
                progressText.setText("OFFLINE");
            } else {
                progressText.setText(progressBarNothingToUploadMessage);
            }

            uploadButton.setSubText(buttonNothingToUploadMessage);
            return;
        }

        String message = String.format("%s %s to upload", count, count == 1 ? "change" : "changes");

        if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
            message += " (offline)";
        }

        progressText.setText(message);
        // Any non-zero count shows this sub-text, whether or not the server is reachable.
        uploadButton.setSubText("Upload Scheduled");
    }

    /**
     * Subscribes this window to the global event bus and to upload notifications, and removes both
     * when its stage closes. The bus listener updates the status text on every event, schedules an
     * upload for penalty, run-result and class changes, and refreshes the matching tables.
     */
    private void setupEventBus() {
        Callback<AppEvent> busListener = e -> {
            // Update upload status UI
            updateUploadStatus();

            // Handle specific UI refreshes based on optimistic state changes
            switch (e.type) {
                // These four set the activity time and then fall through into the next group, so
                // they also schedule an upload and refresh. DeleteRunResult and EditRunResult do
                // the refresh without moving the time.
                case AddPenalty, EditPenalty, DeletePenalty, AddRunResult:
                    lastRunResultTimestamp = System.currentTimeMillis();
                case DeleteRunResult, EditRunResult:
                    // Does nothing unless the cached status is AVAILABLE; otherwise the 30 s
                    // upload timer picks the change up later.
                    scheduleUploadIfAvailable();

                    // Refresh the results table if it's showing
                    if (currentTable != null && currentTable instanceof ResultsTable) {
                        // The results are refreshed only while they are the shown table. An export
                        // refreshes them itself through getResultsTablePopulated.
                        Platform.runLater(() -> {
                            if (resultsTable != null) resultsTable.update(eventState);
                        });
                    }
                    // Refresh timesTable if it exists
                    Platform.runLater(() -> {
                        // The times table is refreshed whenever it exists, shown or not. The
                        // getter only returns it here, since it is known to be non-null.
                        if (timesTable != null) {
                            getTimesTablePopulated().update(eventState);
                        }
                    });
                    break;
                // Class changes refresh every built table, not just the one shown.
                case AddClass, EditClass, DeleteClass:
                    scheduleUploadIfAvailable();

                    // Refresh all tables to show changes
                    Platform.runLater(MainWindow.this::populateTables);
                    break;
                // Other event types only refresh the status text above.
                default:
                    break;
            }
        };
        GlobalState.getInstance().eventBus.subscribe(busListener);

        // Registered on a list held by the AppStateUploadRequest class, not by this window, and
        // removed again on close.
        AppRequestCallback uploadObserver = new AppRequestCallback() {
            @Override
            public void setProgress(float progress) {
                // The value goes straight to the progress bar.
                MainWindow.this.setProgress(progress);
                
                // Reaching 100 starts a one-shot daemon timer that clears the bar on the FX thread
                // 2500 ms later.
                if (progress >= 100) {
                    // Reset the progress bar after a short delay
                    new Timer(true).schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Deferred with runLater because the timer thread may not touch FX
                            // nodes.
                            Platform.runLater(() -> MainWindow.this.setProgress(0.0f));
                        }
                    }, 2500);
                }
            }

            // The message text is not shown. Like failed and success, it only recomputes the
            // status line from the unsaved count.
            @Override
            public void sendMessage(String message) {
                // Update the upload status UI
                MainWindow.this.updateUploadStatus();
            }

            @Override
            public void failed() {
                // Update the upload status UI
                MainWindow.this.updateUploadStatus();
            }

            @Override
            public void success() {
                // Update the upload status UI
                MainWindow.this.updateUploadStatus();
            }
        };
        AppStateUploadRequest.observers.add(uploadObserver);

        // Only this window's listeners go; other open windows keep theirs.
        StageCloseManager.addCloseListener(stage, s -> {
            // Only this window's listeners are removed; other open windows keep theirs.
            GlobalState.getInstance().eventBus.unsubscribe(busListener);
            AppStateUploadRequest.observers.remove(uploadObserver);
        });
    }

    /**
     * Puts a table in the center with the shared loading indicator over it, rebuilds the bottom
     * row around the table's toolbar, and moves keyboard shortcuts to the new table. Passing the
     * table already shown also works: its shortcuts are turned off and then on again.
     */
    private void set(BaseTable table) {
        if (currentTable != null) {
            currentTable.setShortcutsEnabled(false);
        }
        // Turned on after the old table's are off, so only the shown table responds to shortcuts.
        table.setShortcutsEnabled(true);

        // Each call wraps the table in a new StackPane, which becomes the new center.
        var p = new StackPane(table);
        // loadingIndicator is a single node of this window. A node has only one parent, so adding
        // it here moves it out of the previous center pane.
        p.getChildren().add(loadingIndicator);
        root.setCenter(p);

        // Update bottom HBox
        Pane toolbar = table.getToolbar();
        // A fresh spacer per call pushes the status box to the right edge of the bottom row.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // A table with no toolbar gets only the spacer and the status box.
        if (toolbar != null) {
            toolbar.setPadding(new Insets(5));
            // The row is cleared before the shared status box is added back, since a node can
            // belong to only one parent list.
            bottom.getChildren().clear();
            bottom.getChildren().addAll(toolbar, spacer, bottomRightButtons);
            StackPane.setAlignment(toolbar, Pos.CENTER_LEFT);
            StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
        } else {
            bottom.getChildren().clear();
            bottom.getChildren().addAll(spacer, bottomRightButtons);
            StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
        }

        // Set last, so the next call turns off this table's shortcuts.
        currentTable = table;
    }

    /**
     * Shows or hides the spinner over whichever table set() placed most recently.
     */
    public void setLoading(boolean state) {
        loadingIndicator.setVisible(state);
    }

    /**
     * Runs on the FX thread; both download paths in start() reach it that way. The spinner is
     * shown before the download and hidden in the callback, which also refreshes the built tables.
     */
    public void doDownload() {
        DownloadWindow window = new DownloadWindow(eventState);

        window.showWindow();
        setLoading(true);
        window.download(s -> {
            setLoading(false);
            populateTables();
        }, true);
    }

    /**
     * Debounces uploads by 50 ms. Each call cancels the pending timer, so only the last call in a
     * burst runs, and its showWindow value wins. Example: a timer call with false followed 20 ms
     * later by a button click with true gives one upload with the window shown.
     */
    public void doUpload(boolean showWindow) {
        if (uploadDebounceTimer != null) {
            uploadDebounceTimer.cancel();
        }
        // A new daemon timer per call, so a pending upload never keeps the application alive.
        uploadDebounceTimer = new Timer(true);
        uploadDebounceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The upload window is touched only on the FX thread, which is what lets the timer
                // and check callbacks call doUpload directly.
                Platform.runLater(() -> {
                    if (uploadWindow == null) {
                        uploadWindow = new UploadWindow(eventState);
                    }
                    // The upload runs whether or not the window is shown; showWindow decides only
                    // its visibility.
                    if (showWindow) {
                        uploadWindow.showWindow();
                    }

                    // On success the callback closes the window, even one the user opened to
                    // watch.
                    uploadWindow.upload("Upload Success - Close", () -> uploadWindow.close());
                });
            }
        }, 50);
    }

    /**
     * Builds without filling; the callers refresh the table themselves right after.
     */
    private EntriesTable getEntriesTable() {
        if (entriesTable == null) {
            entriesTable = new EntriesTable(scene, eventState);
        }
        return entriesTable;
    }
    /**
     * Fills only a newly built table; an existing one is returned as it stands.
     */
    private EntriesTable getEntriesTablePopulated() {
        if (entriesTable == null) {
            entriesTable = new EntriesTable(scene, eventState);
            entriesTable.update(eventState);
        }
        return entriesTable;
    }

    private TimesTable getTimesTable() {
        if (timesTable == null) {
            timesTable = new TimesTable(timingManager, scene, eventState);
        }
        return timesTable;
    }

    private TimesTable getTimesTablePopulated() {
        if (timesTable == null) {
            timesTable = new TimesTable(timingManager, scene, eventState);
            // Built off screen (export): its shortcuts wait until set() shows it.
            timesTable.setShortcutsEnabled(false);
            timesTable.update(eventState);
        }
        return timesTable;
    }

    /**
     * The results table receives this window rather than the event state.
     */
    private ResultsTable getResultsTable() {
        if (resultsTable == null) {
            resultsTable = new ResultsTable(this);
        }
        return resultsTable;
    }

    private void openLastTimeWindow() {
        new LastTimeWindow(eventState);
    }

    private void openTimesListWindow() {
        new TimesListWindow(timingManager, eventState);
    }

    private void openResultsWindow() {
        new ResultsWindow(this, eventState);
    }

    private void openAnnouncerWindow() {
        new AnnouncerWindow(eventState);
    }

    /**
     * Returns at once when no layout is stored for this event. Skip carries CANCEL_CLOSE, so
     * closing the alert counts as Skip and nothing is restored.
     */
    private void checkAndRestoreWindows() {
        if (!WindowStateManager.getInstance().hasStoredWindows(eventState.eventId)) {
            return;
        }

        var alert = AlertHelper.createAlert(
            Alert.AlertType.CONFIRMATION,
            "Restore Windows",
            "Restore Previous Window Layout?",
            "Would you like to restore the windows from your last session with this event?"
        );

        ButtonType restoreButton = new ButtonType("Restore");
        ButtonType skipButton = new ButtonType("Skip", ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(restoreButton, skipButton);

        var result = alert.showAndWait();
        if (result.isPresent() && result.get() == restoreButton) {
            restoreWindows();
        }
    }

    /**
     * The stored state is the one selected by setCurrentEvent at the start of start(); null means
     * nothing to restore. Each window is created in its own runLater task, and any type without a
     * case is ignored.
     */
    private void restoreWindows() {
        WindowState windowState = WindowStateManager.getInstance().getCurrentWindowState();
        if (windowState == null) {
            return;
        }

        for (WindowState.WindowInfo info : windowState.getWindows()) {
            Platform.runLater(() -> {
                switch (info.type) {
                    case TIMES_LIST -> restoreTimesListWindow(info);
                    case RESULTS -> restoreResultsWindow(info);
                    case LAST_TIME -> restoreLastTimeWindow(info);
                    case ANNOUNCER -> restoreAnnouncerWindow(info);
                    default -> {
                    }
                }
            });
        }
    }

    /**
     * Each restore variant passes the saved info to the window's constructor, unlike the plain
     * open methods.
     */
    private void restoreTimesListWindow(WindowState.WindowInfo info) {
        new TimesListWindow(timingManager, eventState, info);
    }

    private void restoreResultsWindow(WindowState.WindowInfo info) {
        new ResultsWindow(this, eventState, info);
    }

    private void restoreLastTimeWindow(WindowState.WindowInfo info) {
        new LastTimeWindow(eventState, info);
    }

    private void restoreAnnouncerWindow(WindowState.WindowInfo info) {
        new AnnouncerWindow(eventState, info);
    }

    /**
     * Unlike the other populated variants it updates an existing table too: the bus refreshes the
     * results only while they are shown, and an export must hold the latest times and penalties.
     */
    private ResultsTable getResultsTablePopulated() {
        if (resultsTable == null) {
            resultsTable = new ResultsTable(this);
        }
        resultsTable.update(eventState);
        return resultsTable;
    }

    /**
     * Only arms the one-second timer when the cached status is AVAILABLE. Example: edits at 0, 300
     * and 700 ms give one doUpload at about 1,700 ms and an upload at about 1,750 ms.
     */
    private void scheduleUploadIfAvailable() {
        if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
            if (scheduledUploadTimer != null) {
                scheduledUploadTimer.cancel();
            }
            scheduledUploadTimer = new Timer(true);
            scheduledUploadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread, which is allowed because doUpload switches to the
                    // FX thread itself.
                    doUpload(false);
                }
            }, 1000);
        }
    }

    /**
     * Refreshes only tables already built and never creates one.
     */
    private void populateTables() {
        if (entriesTable != null) {
            entriesTable.update(eventState);
        }
        if (timesTable != null) {
            timesTable.update(eventState);
        }
        if (resultsTable != null) {
            resultsTable.update(eventState);
        }
    }

    /**
     * Example: with an event set the title reads "Race Timing - " followed by the event's
     * toString; with no event or state it is just "Race Timing".
     */
    private void setTitle(Stage stage) {
        if (eventState == null || eventState.event == null) {
            stage.setTitle("Race Timing");
            return;
        }

        stage.setTitle("Race Timing" + " - " + eventState.event.toString());
    }

    /**
     * Public so the upload observer, and possibly other callers, can drive the bar; 0.0 empties
     * it.
     */
    public void setProgress(float progress) {
        progressBar.setProgress(progress);
    }

    /**
     * Checks if the event should be finalized (add missing DNFs) and shows a reminder if needed.
     * This is called periodically by the finalization reminder timer.
     */
    private void checkEventFinalization() {
        // Check if user has turned off reminders
        if (doNotShowFinalizationReminder) {
            return;
        }

        // now is read once and used by every gate. Example: event started 6 h ago (21,600,000 ≥
        // 18,000,000), last result 40 min ago (2,400,000 ≥ 1,800,000), last reminder 20 min ago
        // (1,200,000 < 1,800,000): this run returns at the reminder gate, and the check two runs
        // later passes it.
        long now = System.currentTimeMillis();
        
        // Check if we've shown a reminder recently (don't spam every 5 minutes)
        if (lastFinalizationReminderTimestamp > 0 && (now - lastFinalizationReminderTimestamp) < REMINDER_FREQUENCY) {
            // A timestamp of 0 means no reminder has been shown yet, so the first reminder is
            // never blocked here.
            return;
        }
        
        long timeSinceLastResult = now - lastRunResultTimestamp;
        
        // Prerequisite 1: The last run result must be old enough
        if (lastRunResultTimestamp <= 0 || timeSinceLastResult < INACTIVITY_THRESHOLD) {
            // The value is 0 only until start() sets it, so in practice this gate is the 30-minute
            // inactivity test.
            return;
        }
        
        // Prerequisite 2: Event duration must exceed threshold
        if (eventState.event.getStartDateTime() == null) {
            // An event with no start time never gets a reminder.
            return;
        }
        
        try {
            // Any exception from the date conversion is caught below and simply skips this check.
            long startTime = eventState.event.getStartDateTime().toInstant().toEpochMilli();
            long eventDuration = now - startTime;
            if (eventDuration < EVENT_DURATION_THRESHOLD) {
                return;
            }
        } catch (Exception e) {
            // If we can't parse the startDateTime, skip the check
            Logger.log("MainWindow", "Error parsing event start date: " + e.getMessage());
            return;
        }
        
        // At this point we know:
        // 1. The time since last result is > inactivity threshold
        // 2. The total duration of the event is > duration threshold
        // 3. No reminder was shown within the reminder frequency
        
        // Now check if DNFFiller would find any missing competitors
        Platform.runLater(() -> {
            // The dry-run fill and the dialog run on the FX thread; an empty list means no
            // reminder and leaves the reminder timestamp unchanged.
            List<DNFFiller.DNFSummary> summaries = DNFFiller.fill(eventState, true);
            if (!summaries.isEmpty()) {
                // Show reminder dialog
                showFinalizationReminder(summaries);
            }
        });
    }

    /**
     * Records the time, then asks with five buttons. "Finalize Now" and "View Details" both open
     * the preview with the real-fill callback. "Don't Ask Again" sets the flag, which is a field
     * of this window, so a new MainWindow starts with it cleared. "Remind Me Later" and "Cancel"
     * change nothing further.
     */
    private void showFinalizationReminder(List<DNFFiller.DNFSummary> summaries) {
        // Record that we showed the reminder
        lastFinalizationReminderTimestamp = System.currentTimeMillis();
        
        // Confirmation with extra "remind later" and "don't ask again" options
        var alert = AlertHelper.createAlert(
            Alert.AlertType.CONFIRMATION,
            "Finalize Event Results",
            "Time to finalize event results?",
            "The event has been running for over 5 hours with 30 minutes of inactivity. Would you like to finalize the results by adding missing DNFs?"
        );
        
        // Recording the time before showAndWait means the time the dialog stays open counts toward
        // the 30-minute gap.
        ButtonType goToWindow = new ButtonType("View Details", ButtonBar.ButtonData.LEFT);
        ButtonType remindLater = new ButtonType("Remind Me Later", ButtonBar.ButtonData.LEFT);
        ButtonType dontRemind = new ButtonType("Don't Ask Again", ButtonBar.ButtonData.LEFT);
        ButtonType finalizeButton = new ButtonType("Finalize Now", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        
        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(goToWindow, remindLater, dontRemind, finalizeButton, cancelButton);
        
        // Blocks in a nested event loop until the user answers; other FX work continues meanwhile.
        var result = alert.showAndWait();
        if (result.isPresent()) {
            // The two branches below run the same steps: preview first, then the real fill, a
            // table refresh and the summary of what was added.
            if (result.get() == finalizeButton) {
                new DNFSummaryWindow(eventState, summaries, true, () -> {
                    // Fill for real now, then show what was actually added
                    List<DNFFiller.DNFSummary> filledSummaries = DNFFiller.fill(eventState, false);
                    populateTables();
                    new DNFSummaryWindow(eventState, filledSummaries, false, null);
                });
            } else if (result.get() == goToWindow) {
                new DNFSummaryWindow(eventState, summaries, true, () -> {
                    // Fill for real now, then show what was actually added
                    List<DNFFiller.DNFSummary> filledSummaries = DNFFiller.fill(eventState, false);
                    populateTables();
                    new DNFSummaryWindow(eventState, filledSummaries, false, null);
                });
            } else if (result.get() == dontRemind) {
                // Disable all future reminders
                doNotShowFinalizationReminder = true;
            }
        }
    }

    // Methods used by tests
    public void switchToEntriesTable() {
        // Same steps as the entries button handler: build if needed, show, highlight, refresh.
        EntriesTable table = getEntriesTable();
        set(table);
        buttonGroup.setActive(entriesButton);
        table.update(eventState);
    }

    public void switchToTimesTable() {
        TimesTable table = getTimesTable();
        set(table);
        buttonGroup.setActive(timesButton);
        table.update(eventState);
    }

    /**
     * Returns the table built on demand without filling it.
     */
    public EntriesTable getEntriesTableForTesting() {
        return getEntriesTable();
    }

    public TimesTable getTimesTableForTesting() {
        return getTimesTable();
    }

    /**
     * Does nothing when there is no recorder or it is not recording. The button is reset at once,
     * while the stop itself runs on a daemon thread named AudioStopThread, so the FX thread is not
     * blocked.
     */
    private void stopRecordingAsync() {
        if (audioRecorder == null || !audioRecorder.isRecording()) {
            return;
        }

        recordButton.setImage(ImageAssets.get("voice"));
        recordButton.updateText("Record");

        // The log line is posted back through runLater after the stop returns.
        Thread stopThread = new Thread(() -> {
            audioRecorder.stopRecording();
            Platform.runLater(() -> Logger.log("MainWindow", "Recording stopped"));
        }, "AudioStopThread");
        stopThread.setDaemon(true);
        stopThread.start();
    }

    /**
     * Starting is synchronous on the FX thread; stopping is handed to stopRecordingAsync.
     */
    private void toggleRecording() {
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
     * Adds the segment to the event's list, publishes it and saves the whole state at once. An
     * upload is then scheduled only if the cached server status is AVAILABLE.
     */
    private void onAudioSegmentReady(UIAudioRecording segment) {
        Logger.log("MainWindow", "Audio segment ready: " + segment.toReadable());
        // Add to local storage and save
        eventState.audioRecordings.add(segment);
        AppEvent.newAudioRecording(eventState, segment);
        // Uses save(), so the segment is on disk even if the upload never happens.
        eventState.save();
        
        // Trigger upload if available
        scheduleUploadIfAvailable();
    }
}
