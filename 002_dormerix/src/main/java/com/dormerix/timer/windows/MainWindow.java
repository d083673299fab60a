/*
 * Builds and runs the main JavaFX window for one event: a menu bar, a toolbar of action buttons, a
 * centre pane that swaps between the entries, times and results tables, and a bottom strip that
 * shows upload progress. The constructor only records the event state; start() must then be called
 * once to build the UI, start daemon timers (upload check every 30 s, status refresh every 3 s,
 * finalization check every 5 min) and subscribe to the global event bus. Edits that arrive on the
 * bus refresh the tables and schedule an upload: scheduleUploadIfAvailable waits 1 s, then
 * doUpload waits another 50 ms before uploading on the FX thread. Timer and callback threads reach
 * the UI through Platform.runLater. Close listeners on the stage cancel the periodic timers, shut
 * down the audio recorder and remove this window's bus and upload listeners.
 */
package com.dormerix.timer.windows;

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
import com.dormerix.timer.objects.UIAudioRecording;
import com.dormerix.timer.objects.UIRunResult;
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
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.ButtonGroup;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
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

public class MainWindow {
  /**
   * Assigned in start() before the first table is built, because the entries and times table
   * constructors receive it.
   */
  private Scene scene;
  private final BorderPane root = new BorderPane();
  private final MenuBar menuBar = new MenuBar();
  /**
   * One indicator per MainWindow. set() moves it into the newest centre pane, because a JavaFX node
   * has only one parent.
   */
  private final ProgressIndicator loadingIndicator = new ProgressIndicator();
  private final ProgressBar progressBar = new ProgressBar(0);
  /**
   * The table now shown in the centre. set() uses it to switch off the previous table's shortcuts,
   * and the bus listener checks whether it is the results table.
   */
  private BaseTable currentTable;
  /**
   * The three tables are built lazily by their getters and stay null until first requested;
   * populateTables and the bus listener skip any that are still null.
   */
  private EntriesTable entriesTable;
  private TimesTable timesTable;
  private ResultsTable resultsTable;
  /**
   * Written by updateUploadStatus. It shows either the pending-change count, the idle message or
   * OFFLINE.
   */
  private Label progressText;
  private static final String buttonNothingToUploadMessage = "No Changes";
  private static final String progressBarNothingToUploadMessage = "Nothing to upload...";
  /**
   * The event this window shows. The constructor also registers it as the active EventState
   * instance.
   */
  final EventState eventState;
  /**
   * Refreshes the upload status every 3 s. A close listener cancels it.
   */
  Timer changeLogTimer;
  private ImageTextButton uploadButton;
  /**
   * Holds the progress bar, its text and the upload status button. It is built once in start(),
   * and set() re-adds it each time the centre table changes.
   */
  private VBox bottomRightButtons;
  /**
   * The bottom strip. set() clears and refills it with the current table's toolbar (if any), a
   * spacer and bottomRightButtons.
   */
  private HBox bottom;
  /**
   * Created on the first upload or on the first "Show Upload Status" click, then reused by both
   * paths.
   */
  private UploadWindow uploadWindow;
  private ButtonGroup buttonGroup;
  private ImageTextButton entriesButton, timesButton;
  private Stage stage;
  private TimingManager timingManager;
  /**
   * Null while no on-site server runs. The Server menu item starts it or stops it depending on
   * this value.
   */
  private OnSiteServer onSiteServer;
  /**
   * Replaced by a new Timer when the upload task detects a sleep gap. The close listener reads the
   * field at close time, so it cancels whichever timer is current.
   */
  private Timer uploadTimer;
  private Timer finalizationReminderTimer;
  /**
   * Time of the last run or penalty event, set when start() runs. checkEventFinalization measures
   * inactivity from it.
   */
  long lastRunResultTimestamp = 0L;
  /**
   * Zero until the first reminder is shown. After that, reminders are suppressed for
   * REMINDER_FREQUENCY.
   */
  private long lastFinalizationReminderTimestamp = 0L;
  /**
   * Set by "Don't Ask Again". From then on, checkEventFinalization returns at once for the life of
   * this window.
   */
  private boolean doNotShowFinalizationReminder = false;
  private AudioRecorder audioRecorder;
  private ImageTextButton recordButton;

  /**
   * A reminder needs the event to have started at least 5 h ago, 30 min with no run or penalty,
   * and 30 min since the last reminder. Checks start 10 min after setup and repeat every 5 min.
   */
  private static final long FINALIZATION_CHECK_INITIAL_DELAY = 600_000L;  // 10 minutes
  private static final long FINALIZATION_CHECK_INTERVAL = 300_000L;  // 5 minutes
  private static final long INACTIVITY_THRESHOLD = 1_800_000L;  // 30 minutes
  private static final long EVENT_DURATION_THRESHOLD = 18_000_000L;  // 5 hours
  private static final long REMINDER_FREQUENCY = 1_800_000L;  // 30 minutes

  /**
   * doUpload cancels the previous timer before scheduling a new one, so calls less than 50 ms
   * apart collapse into one upload.
   */
  private Timer uploadDebounceTimer;
  /**
   * A 1 s debounce for uploads triggered by edits. Each new edit cancels the pending timer and
   * restarts the wait.
   */
  private Timer scheduledUploadTimer;

  /**
   * Builds no UI. Nothing is shown until start() is called.
   */
  public MainWindow(EventState eventState) {
    this.eventState = eventState;
    // The most recently constructed MainWindow's state becomes the active instance, including a
    // window opened with "Open in New Window".
    EventState.setActiveInstance(eventState);
  }

  public void start() {
    // Create stage using StageProvider for consistent creation
    stage = StageProvider.createStage();
    // The new stage becomes the primary stage. A later MainWindow created from "Open Event" takes
    // over this role.
    StageProvider.setPrimaryStage(stage);
    // Set the current event in WindowStateManager
    WindowStateManager.getInstance().setCurrentEvent(eventState.eventId);

    // Check and restore windows from previous session
    checkAndRestoreWindows();

    if (GlobalState.getInstance().autoTimingConfig != null) {
      GlobalState.getInstance().autoTimingConfig.getTimingInterface();
    }

    Menu optionsMenu = new Menu("Options");
    Menu exportMenu = new Menu("Export");
    Menu extrasMenu = new Menu("Extras");
    Menu toolsMenu = new Menu("Tools");
    Menu serverMenu = new Menu("Server");
    Menu helpMenu = new Menu("Help");

    MenuItem timingSetupItem = new MenuItem("Timing Device Setup");
    MenuItem resetAndLogoutItem = new MenuItem("Reset & Logout");
    resetAndLogoutItem.setOnAction(e -> Logout.resetAndLogout(stage));
    optionsMenu.getItems().addAll(timingSetupItem, resetAndLogoutItem);

    MenuItem exportEntries = new MenuItem("Export Entries");
    MenuItem exportTimes = new MenuItem("Export Times");
    MenuItem exportResults = new MenuItem("Export Results");

    // The "Populated" getters build and fill a table that the user has never opened, so an export
    // always has data. The file name embeds the event's toString.
    exportEntries.setOnAction(event -> Exporter.doExport(stage, "Save Entries",
        String.format("entries-%s.csv", eventState.event),
        eventState,
        List.of(getEntriesTablePopulated().tableView)));

    exportTimes.setOnAction(event -> Exporter.doExport(stage, "Save Times",
        String.format("times-%s.csv", eventState.event),
        eventState,
        List.of(getTimesTablePopulated().tableView)));

    // The results table exposes several table views, and all of them are exported as a mutable
    // copy of the list.
    exportResults.setOnAction(event -> Exporter.doExport(stage, "Save Results",
        String.format("results-%s.csv", eventState.event),
        eventState,
        new ArrayList<>(getResultsTablePopulated().getTableViews())));

    exportMenu.getItems().addAll(exportEntries, exportTimes, exportResults);

    MenuItem funStats = new MenuItem("Fun Stats");
    funStats.setOnAction(event -> new FunStatsWindow(eventState));
    extrasMenu.getItems().add(funStats);

    MenuItem entryCounts = new MenuItem("Entry Counts");
    entryCounts.setOnAction(event -> new EntryCountsWindow(eventState));

    MenuItem manageClasses = new MenuItem("Manage Classes");
    manageClasses.setOnAction(event -> new ManageClassesWindow(eventState).showWindow());

    MenuItem helpCreateRunGroups = new MenuItem("Run Group Creator");
    helpCreateRunGroups.setOnAction(event -> new RunGroupsWindow(eventState));

    MenuItem bulkQueue = new MenuItem("Bulk Queue Tool");
    bulkQueue.setOnAction(event -> new BulkQueueWindow(eventState).showWindow());

    MenuItem recoveryWizard = new MenuItem("Recover Deleted Data");
    recoveryWizard.setOnAction(event -> {
      RecoveryWizardWindow wizard = new RecoveryWizardWindow(eventState);
      wizard.show();
    });

    MenuItem trimRuns = new MenuItem("Trim Runs");
    trimRuns.setOnAction(event -> new TrimRunsWindow(eventState).showWindow());

    MenuItem cleanDuplicates = new MenuItem("Clean Duplicate Entries");
    cleanDuplicates.setOnAction(event -> new CleanDuplicateEntriesWindow(eventState).showWindow());

    toolsMenu.getItems().addAll(
        entryCounts,
        helpCreateRunGroups,
        bulkQueue,
        manageClasses,
        recoveryWizard,
        trimRuns,
        cleanDuplicates);

    // Scoring mode is checked once, while the menu is built, so the Finalize item is present only
    // for cumulative events.
    if (eventState.isScoringCumulative()) {
      MenuItem finalizeResults = new MenuItem("Finalize Results (add missing DNFs)");
      finalizeResults.setOnAction(event -> {
        // Any active recording is stopped on a background thread before the DNF check runs.
        stopRecordingAsync();
        // The call with true produces the list for the confirmation window. Tables are refreshed
        // only after the confirmed call with false.
        List<DNFFiller.DNFSummary> missingDNFs = DNFFiller.fill(eventState, true);
        
        if (missingDNFs.isEmpty()) {
          AlertHelper.showInfo("No Missing DNFs", "There are no missing DNFs to add.");
        } else {
          // Show summary window with missing DNFs (dry run)
          new DNFSummaryWindow(eventState, missingDNFs, true, () -> {
            // User confirmed, now actually add the DNFs
            List<DNFFiller.DNFSummary> addedDNFs = DNFFiller.fill(eventState, false);
            // Refreshes the built tables after the DNFs have been written to the event state, and
            // before the window listing what was added opens.
            populateTables();
            
            // Show what was added
            new DNFSummaryWindow(eventState, addedDNFs, false, null);
          });
        }
      });
      toolsMenu.getItems().add(finalizeResults);
    }

    String startServerMenuItem = "Start On-Site Server";
    String stopServerMenuItem = "Stop Server";

    MenuItem showServerStatus = new MenuItem("Server Status");
    showServerStatus.setOnAction(event -> new ServerStatusWindow(onSiteServer));

    MenuItem startServerItem = new MenuItem(startServerMenuItem);
    // One item toggles the server. Its text flips between start and stop, and the Server Status
    // item is inserted at index 0 while the server runs and removed when it stops.
    startServerItem.setOnAction(event -> {
      if (onSiteServer == null) {
        Alert alert = AlertHelper.createAlert(Alert.AlertType.CONFIRMATION, "Confirm Server Start",
                "Confirm",
                "The on-site server is only for when you want to run live timing on a local network, where a public internet is not available.\n\n" +
                        "Otherwise, competitors can find the live timing directly via trackside-timer.example/results\n\n" +
                        "Continue to start server?");
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
          // A null return is treated as a failed start. onSiteServer stays null, so the next click
          // shows the confirmation again.
          onSiteServer = ServerManager.create(eventState);
          if (onSiteServer != null) {
            new ServerStartedWindow(this.onSiteServer.getURL());
            startServerItem.setText(stopServerMenuItem);
            serverMenu.getItems().add(0, showServerStatus);
          } else {
            ErrorDialog.showAndWait("Failed to Start Server", "Failure", "The server failed to start. Please contact support.");
          }
        }
      } else {
        onSiteServer.stop();
        // Clearing the field sends the next click back through the confirm-and-start path.
        onSiteServer = null;
        startServerItem.setText(startServerMenuItem);
        serverMenu.getItems().remove(showServerStatus);
      }
    });

    serverMenu.getItems().add(startServerItem);

    MenuItem submitDiagnostics = new MenuItem("Submit Diagnostics");
    submitDiagnostics.setOnAction(event -> new SubmitDiagnosticsDialog(eventState).show());

    MenuItem syncFromSupport = new MenuItem("Sync From Support");
    syncFromSupport.setOnAction(event -> new SyncFromSupportDialog(eventState).show());
    MenuItem about = new MenuItem("About");
    about.setOnAction(event -> new AboutWindow());
    MenuItem runTests = new MenuItem("Run Tests");
    runTests.setOnAction(event -> new RunTestsDialog(this, eventState).show());

    // Create Advanced menu
    Menu advancedMenu = new Menu("Advanced");
    advancedMenu.getItems().add(runTests);

    helpMenu.getItems().addAll(submitDiagnostics, syncFromSupport, about, advancedMenu);

    menuBar.getMenus().addAll(optionsMenu, exportMenu, extrasMenu, toolsMenu, serverMenu, helpMenu);

    // Created before any times table or times list window, since both receive it.
    timingManager = new TimingManager(eventState);

    timingSetupItem.setOnAction(event -> {
      AutoTimingConfigWindow autoTimingConfigWindow = new AutoTimingConfigWindow();
      autoTimingConfigWindow.show();
    });

    setupUploadTimer();
    // The first upload check runs immediately (delay 0).
    StageCloseManager.addCloseListener(stage, s -> uploadTimer.cancel());

    setupChangeLogTimer();
    StageCloseManager.addCloseListener(stage, s -> changeLogTimer.cancel());

    // This call registers its own close listener, so it must run after the stage exists.
    setupFinalizationReminderTimer(); // Start checking for event finalization needs
    // Starts the 30 min inactivity window from the moment the event is opened, not from the epoch.
    lastRunResultTimestamp = System.currentTimeMillis(); // Initialize activity timestamp

    VBox vb = new VBox();

    ToolBar topBar = new ToolBar();
    topBar.paddingProperty().set(new Insets(10));

    ImageTextButton selectEventButton = new ImageTextButton(ImageAssets.get("event"), "Open Event");
    ImageTextButton downloadButton = new ImageTextButton(ImageAssets.get("download"), "Download");
    // The third argument is the initial sub-text. updateUploadStatus replaces it with "Upload
    // Scheduled" while changes are pending.
    uploadButton = new ImageTextButton(ImageAssets.get("upload"), "Upload", buttonNothingToUploadMessage);
    entriesButton = new ImageTextButton(ImageAssets.get("racer"), "Entries");
    entriesButton.setId("entries-button");
    timesButton = new ImageTextButton(ImageAssets.get("chronometer"), "Times");
    ImageTextButton resultsButton = new ImageTextButton(ImageAssets.get("racing-flag"), "Results");
    ImageTextButton lastTimeWindowButton = new ImageTextButton(ImageAssets.get("open-window-with-timer"), "Last Time Window");
    ImageTextButton pinnedTimesWindowButton = new ImageTextButton(ImageAssets.get("open-window-with-timer-table"), "Times Window");
    ImageTextButton pinnedResultsWindowButton = new ImageTextButton(ImageAssets.get("table-column"), "Results Window");
    ImageTextButton openAnnouncerWindowButton = new ImageTextButton(ImageAssets.get("megaphone"), "Announcer Window");
    recordButton = new ImageTextButton(ImageAssets.get("voice"), "Record");
    ImageTextButton aiButton = new ImageTextButton(ImageAssets.get("ai-chat"), "AI Chat");
    aiButton.setOnAction(event -> new ChatWindow(eventState));
    // Highlights one of the three tab buttons, using the two colour names given here.
    buttonGroup = new ButtonGroup(List.of(entriesButton, timesButton, resultsButton), "lightgray", "darkgray");

    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);
    topBar.getItems().addAll(selectEventButton, downloadButton, uploadButton, entriesButton,
            timesButton, resultsButton, spacer, aiButton, recordButton, lastTimeWindowButton, pinnedTimesWindowButton, pinnedResultsWindowButton,
            openAnnouncerWindowButton);

    vb.getChildren().addAll(menuBar, topBar);
    root.setTop(vb);
    // Marks Entries active to match the entries table that set() installs at the end of start().
    buttonGroup.setActive(entriesButton);

    downloadButton.setOnAction(event -> {
      // Uses the last known status when it is AVAILABLE. Otherwise it asks the checker, whose
      // callback may arrive off the FX thread, so the download and the error dialog go through
      // Platform.runLater.
      if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
        doDownload();
      } else {
        ServerAvailableChecker.checkIsServerAvailable(status -> {
          if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
            Platform.runLater(this::doDownload);
          } else {
            Platform.runLater(() -> {
              ErrorDialog.showAndWait("Server Not Available", "Server Not Available",
                      "The server is not available. Please check your connection and try again.");
            });
          }
        });
      }
    });

    uploadButton.setOnAction(event -> {
      if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
        doUpload(true);
      } else {
        ServerAvailableChecker.checkIsServerAvailable(status -> {
          if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
            // doUpload can be called straight from the callback because it does its own work on a
            // timer and then on the FX thread.
            doUpload(true);
          } else {
            Platform.runLater(() -> {
              ErrorDialog.showAndWait("Server Not Available", "Server Not Available",
                      "The server is not available. Please check your connection and try again.");
            });
          }
        });
      }
    });

    lastTimeWindowButton.setOnAction(event -> openLastTimeWindow());

    pinnedTimesWindowButton.setOnAction(event -> openTimesListWindow());

    pinnedResultsWindowButton.setOnAction(event -> openResultsWindow());

    openAnnouncerWindowButton.setOnAction(event -> openAnnouncerWindow());
    
    // Initialize audio recorder with event state
    audioRecorder = new AudioRecorder(eventState, this::onAudioSegmentReady);
    
    // Set up record button action
    recordButton.setOnAction(e -> toggleRecording());
    
    // Add cleanup for audio recorder
    StageCloseManager.addCloseListener(stage, s -> {
      if (audioRecorder != null) {
        audioRecorder.shutdown();
      }
    });
    
    setTitle(stage);

    selectEventButton.setOnAction(event -> {
      // The callback receives the chosen event state s. The dialog asks whether to replace this
      // window or open s alongside it.
      SelectEventWindow eventWindow = new SelectEventWindow(s -> {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle("Open Event");
        dialog.setHeaderText("Open in new window?");
        
        // Configure dialog to use StageProvider
        StageProvider.configureDialog(dialog);

        ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.OTHER);
        ButtonType replaceButton = new ButtonType("Close Existing", ButtonBar.ButtonData.OTHER);
        ButtonType openNewButton = new ButtonType("Open in New Window", ButtonBar.ButtonData.OTHER);

        dialog.getDialogPane().getButtonTypes().clear();
        dialog.getDialogPane().getButtonTypes().addAll(cancelButton, replaceButton, openNewButton);

        VBox box = new VBox();
        box.setSpacing(10);
        box.getChildren().add(new Label(String.format("You already have an event open.\nHow do you want to open %s?", s.event.toString())));

        dialog.getDialogPane().setContent(box);

        // Returns null for any other way of closing the dialog, and ifPresent then does nothing.
        dialog.setResultConverter(dialogButton -> {
          if (dialogButton == openNewButton) {
            return "New Window";
          } else if (dialogButton == replaceButton) {
            return "Replace";
          } else if (dialogButton == cancelButton) {
            return "Cancel";
          }
          return null;
        });

        dialog.showAndWait().ifPresent(result -> {
          if (result.equals("Cancel")) {
            dialog.close();
          } else if (result.equals("Replace")) {
            // Closes this window through StageCloseManager before building a MainWindow for the
            // chosen event.
            StageCloseManager.close(stage);
            MainWindow mw = new MainWindow(s);
            mw.start();
          } else {
            // Both windows stay open. The new one becomes the primary stage and the active
            // EventState.
            MainWindow mw = new MainWindow(s);
            mw.start();
          }
        });
      });
      eventWindow.showWindow();
    });

    // Each tab button follows the same order: install the table (built lazily, unfilled),
    // highlight the button, then fill the table from eventState.
    entriesButton.setOnAction(event -> {
      set(getEntriesTable());
      buttonGroup.setActive(entriesButton);
      entriesTable.update(eventState);
    });
    timesButton.setOnAction(event -> {
      set(getTimesTable());
      buttonGroup.setActive(timesButton);
      timesTable.update(eventState);
    });
    resultsButton.setOnAction(event -> {
      set(getResultsTable());
      buttonGroup.setActive(resultsButton);
      resultsTable.update(eventState);
    });

    // Hidden until setLoading(true). set() moves it into each new centre pane.
    loadingIndicator.setVisible(false);
    scene = new Scene(root);
    stage.setScene(scene);
    progressText = new Label("");

    progressBar.setPadding(new Insets(5));
    progressBar.setMinWidth(200);
    progressText.setStyle("-fx-font-size: 10px;");

    Button uploadWindowButton = new Button("Show Upload Status");
    uploadWindowButton.setStyle("-fx-font-size: 12px;");
    uploadWindowButton.setPadding(new Insets(6));
    uploadWindowButton.setOnAction(event -> {
      // Shares the window that doUpload creates and uses.
      if (uploadWindow == null) uploadWindow = new UploadWindow(eventState);
      uploadWindow.showWindow();
    });

    // Overlays the status text on the progress bar.
    StackPane progressStackPane = new StackPane(progressBar, progressText);
    StackPane.setAlignment(progressBar, Pos.CENTER);
    StackPane.setAlignment(progressText, Pos.CENTER);
    progressStackPane.setAlignment(Pos.BASELINE_RIGHT);

    // Built once and re-parented by each set() call into the rebuilt bottom strip.
    bottomRightButtons = new VBox(5, progressStackPane, uploadWindowButton);
    bottomRightButtons.setPadding(new Insets(10));

    HBox.setHgrow(uploadWindowButton, Priority.NEVER);
    HBox.setHgrow(progressStackPane, Priority.NEVER);
    bottomRightButtons.setAlignment(Pos.CENTER);

    bottom = new HBox();
    bottom.setPadding(new Insets(0, 10, 5, 10));
    root.setBottom(bottom);

    // Shows the window first, then centres it on the next FX pulse and maximizes it.
    stage.show();
    Platform.runLater(stage::centerOnScreen);
    // Maximize window after showing
    stage.setMaximized(true);
    set(getEntriesTable());
    populateTables();
    updateUploadStatus();
    // Subscribes last, after the tables, labels and buttons that the listener touches exist.
    setupEventBus();
  }

  /**
   * A daemon timer fires every 30 s, with the first run immediate. If the laptop sleeps for 20
   * min, the next run sees a gap of 1,200,000 ms, which exceeds 300,000. It cancels itself and
   * calls setupUploadTimer again, which starts a new timer that runs at once with a fresh
   * lastRunTime.
   */
  private void setupUploadTimer() {
    uploadTimer = new Timer(true);
    uploadTimer.scheduleAtFixedRate(new TimerTask() {
      private int callCount = 0;
      // Initialized at construction, so the first run after a reschedule sees a gap near zero.
      private long lastRunTime = System.currentTimeMillis();
      
      @Override
      public void run() {
        // Detect if we're resuming from sleep by checking time elapsed between runs
        long currentTime = System.currentTimeMillis();
        long timeSinceLastRun = currentTime - lastRunTime;
        
        // If more than 5 minutes have passed since last run (expected interval is 30 seconds),
        // we've likely resumed from sleep - reschedule the timer immediately
        if (timeSinceLastRun > 300000) { // 5 minutes
          Logger.log("MainWindow", "Detected sleep/resume for upload timer after " + timeSinceLastRun + "ms");
          // Cancel current timer and reschedule immediately
          uploadTimer.cancel();
          setupUploadTimer();
          return; // Don't run upload check on this iteration
        }
        
        lastRunTime = currentTime;
        
        callCount++;
        // Snapshots the tick number. A check that finishes after a newer tick has started is
        // ignored. For example, if tick 3 is still waiting when tick 4 begins, callCount is 4,
        // current is 3, and tick 3's result is dropped.
        int current = callCount;
        ServerAvailableChecker.checkIsServerAvailable((status) -> {
          if (current == callCount) {
            if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
              // The periodic upload runs without showing the upload window.
              doUpload(false);  // Don't show window by default
            } else {
              // Update status on FX thread to show offline status
              Platform.runLater(() -> updateUploadStatus());
            }
          }
        });
      }
    }, 0, 30000);
  }

  /**
   * The first check comes 10 min after setup, then one every 5 min. A gap of more than 10 min
   * cancels the timer and calls this method again, which restarts the 10 min wait. Each call adds
   * another close listener, and each of them cancels whatever timer the field holds at close time.
   */
  private void setupFinalizationReminderTimer() {
    // Cancel existing timer if any
    if (finalizationReminderTimer != null) {
      finalizationReminderTimer.cancel();
    }
    
    // A named daemon thread, so it does not keep the JVM alive.
    finalizationReminderTimer = new Timer("FinalizationReminder", true);
    finalizationReminderTimer.scheduleAtFixedRate(new TimerTask() {
      // The first run comes after the initial delay, so its gap is counted from then
      private long lastRunTime = System.currentTimeMillis() + FINALIZATION_CHECK_INITIAL_DELAY;
      
      @Override
      public void run() {
        // Detect if we're resuming from sleep by checking time elapsed between runs
        long currentTime = System.currentTimeMillis();
        long timeSinceLastRun = currentTime - lastRunTime;
        
        // If more than 10 minutes have passed since last run (expected interval is 5 minutes),
        // we've likely resumed from sleep - reschedule the timer immediately
        if (timeSinceLastRun > 600000) { // 10 minutes
          Logger.log("MainWindow", "Detected sleep/resume for finalization reminder timer after " + timeSinceLastRun + "ms");
          // Cancel current timer and reschedule immediately
          finalizationReminderTimer.cancel();
          setupFinalizationReminderTimer();
          return; // Don't run finalization check on this iteration
        }
        
        lastRunTime = currentTime;
        // Runs on the timer thread. checkEventFinalization hands the DNF check and the dialog to
        // the FX thread itself.
        checkEventFinalization();
      }
    }, FINALIZATION_CHECK_INITIAL_DELAY, FINALIZATION_CHECK_INTERVAL);
    
    // Add cleanup for the timer
    StageCloseManager.addCloseListener(stage, s -> {
      if (finalizationReminderTimer != null) {
        finalizationReminderTimer.cancel();
      }
    });
  }

  /**
   * Starts immediately and repeats every 3 s. The task only posts updateUploadStatus to the FX
   * thread.
   */
  final void setupChangeLogTimer() {
    changeLogTimer = new Timer(true);
    changeLogTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        // Periodically refresh the pending-changes status on the FX thread
        Platform.runLater(() -> updateUploadStatus());
      }
    }, 0, 3000);
  }

  /**
   * Brings this window forward, shows the times table (built and filled if new), refreshes it, and
   * then scrolls to the given run and selects it.
   */
  public void switchToRunResultSelected(UIRunResult runResult) {
    stage.toFront();
    
    TimesTable times = getTimesTablePopulated();
    set(times);
    buttonGroup.setActive(timesButton);
    times.update(eventState);
    
    times.scrollToAndSelect(runResult);
  }

  /**
   * Example: 1 pending change gives "1 change to upload", and 3 changes while offline give "3
   * changes to upload (offline)". With 0 changes the text is OFFLINE or "Nothing to upload...".
   * Any status other than NOT_AVAILABLE counts as online here.
   */
  private void updateUploadStatus() {
    // Throws NullPointerException when eventState is null, before any label is touched.
    int changes = Objects.requireNonNull(eventState).getUnsavedDataEventCount();
    if (changes == 0) {
      if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
        progressText.setText("OFFLINE");
      } else {
        progressText.setText(progressBarNothingToUploadMessage);
      }
      uploadButton.setSubText(buttonNothingToUploadMessage);
    } else {
      String statusText = String.format("%s %s to upload", changes, (changes == 1) ? "change" : "changes");
      if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
        statusText += " (offline)";
      }
      progressText.setText(statusText);
      uploadButton.setSubText("Upload Scheduled");
    }
  }

  private void setupEventBus() {
    Callback<AppEvent> busListener = (event) -> {
      // The status text is refreshed for every event type, including those the switch ignores.
      updateUploadStatus();
      // Handle table updates based on event type
      switch (event.type) {
        // Penalty changes and new runs reset the inactivity clock, then fall through. Edits or
        // deletions of runs do not reset it.
        case AddPenalty:
        case EditPenalty:
        case DeletePenalty:
        case AddRunResult:
          // Record activity for new runs and penalties
          lastRunResultTimestamp = System.currentTimeMillis();
          // Fall through to handle run result updates
        case DeleteRunResult:
        case EditRunResult:
          // Schedule upload if server is available
          scheduleUploadIfAvailable();
          
          // Update results table if it's currently active
          if (currentTable != null && currentTable instanceof ResultsTable) {
            Platform.runLater(() -> {
              if (resultsTable != null) {
                resultsTable.update(eventState);
              }
            });
          }
          
          Platform.runLater(() -> {
            // Always update times table if it exists
            if (timesTable != null) {
              // timesTable is already non-null here, so the getter just returns it.
              getTimesTablePopulated().update(eventState);
            }
          });
          break;
        case AddClass:
        case EditClass:
        case DeleteClass:
          // Schedule upload if server is available
          scheduleUploadIfAvailable();
          
          // Class changes refresh every table that has been built.
          Platform.runLater(() -> {
            populateTables();
          });
          break;
        default:
          // Other events need no table updates
          break;
      }
    };
    GlobalState.getInstance().eventBus.subscribe(busListener);

    // Every callback refreshes the status text. Only setProgress also drives the progress bar.
    AppRequestCallback uploadObserver = new AppRequestCallback() {
      @Override
      public void setProgress(float progress) {
        MainWindow.this.setProgress(progress);
        // Any report of 100 or more clears the bar again on the FX thread 2500 ms later, timed by a
        // fresh daemon timer.
        if (progress >= 100f) {
          new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
              Platform.runLater(() -> MainWindow.this.setProgress(0f));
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
    // A static list shared by all windows. The close listener below removes this window's entry.
    AppStateUploadRequest.observers.add(uploadObserver);

    // Only this window's listeners go; other open windows keep theirs.
    StageCloseManager.addCloseListener(stage, s -> {
      GlobalState.getInstance().eventBus.unsubscribe(busListener);
      AppStateUploadRequest.observers.remove(uploadObserver);
    });
  }

  /**
   * Requires bottom and bottomRightButtons to exist. It disables the old table's shortcuts so that
   * only the visible table responds, then wraps the table and the shared loading indicator in a
   * new StackPane. It puts the table's toolbar (if any) on the left of the bottom strip and pushes
   * the upload controls to the right with a growing spacer.
   */
  private void set(BaseTable table) {
    if (currentTable != null) {
      currentTable.setShortcutsEnabled(false);
    }
    table.setShortcutsEnabled(true);
    StackPane sp = new StackPane(table);
    sp.getChildren().add(loadingIndicator);
    root.setCenter(sp);
    
    Pane upper = table.getToolbar();
    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);
    if (upper != null) {
      upper.setPadding(new Insets(5));
      bottom.getChildren().clear();
      bottom.getChildren().addAll(upper, spacer, bottomRightButtons);
      StackPane.setAlignment(upper, Pos.CENTER_LEFT);
      StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
    } else {
      bottom.getChildren().clear();
      bottom.getChildren().addAll(spacer, bottomRightButtons);
      StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
    }
    
    // Recorded last, so the next call disables this table's shortcuts.
    currentTable = table;
  }

  /**
   * Shows or hides the spinner in whichever centre pane set() built last.
   */
  public void setLoading(boolean isLoading) {
    loadingIndicator.setVisible(isLoading);
  }

  /**
   * Opens the download window, shows the spinner, and starts the download. When it finishes, the
   * callback hides the spinner and refreshes every built table; its argument is ignored.
   */
  public void doDownload() {
    DownloadWindow src = new DownloadWindow(eventState);
    src.showWindow();
    setLoading(true);
    src.download((done) -> {
      setLoading(false);
      populateTables();
    }, true);
  }

  /**
   * Debounces by 50 ms. Only the last of several quick calls uploads. After a bus edit, the upload
   * therefore begins about 1,050 ms after the last edit (1,000 ms in scheduleUploadIfAvailable
   * plus 50 ms here).
   */
  public void doUpload(boolean showWindow) {
    if (uploadDebounceTimer != null) {
      uploadDebounceTimer.cancel();
    }
    
    uploadDebounceTimer = new Timer(true);
    uploadDebounceTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        Platform.runLater(() -> {
          if (uploadWindow == null) {
            uploadWindow = new UploadWindow(eventState);
          }
          if (showWindow) {
            uploadWindow.showWindow();
          }
          // Runs the upload whether or not the window was shown, and passes the window's close
          // method as the callback handed to upload.
          uploadWindow.upload("Upload Success - Close", uploadWindow::close);
        });
      }
    }, 50);
  }

  /**
   * Builds the table without filling it. Callers that need data call update themselves.
   */
  private EntriesTable getEntriesTable() {
    if (entriesTable == null) {
      entriesTable = new EntriesTable(scene, eventState);
    }
    return entriesTable;
  }

  /**
   * Fills the table only when it is first created. An existing table is returned as it is.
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
      timesTable.update(eventState);
    }
    return timesTable;
  }

  private ResultsTable getResultsTable() {
    if (resultsTable == null) {
      // The results table receives this window rather than the event state.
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
   * Returns at once when nothing is stored for this event. Otherwise it blocks on a Restore/Skip
   * prompt, and only Restore reopens the windows.
   */
  private void checkAndRestoreWindows() {
    if (!WindowStateManager.getInstance().hasStoredWindows(eventState.eventId)) {
      return;
    }

    Alert alert = AlertHelper.createAlert(Alert.AlertType.CONFIRMATION, "Restore Windows",
        "Restore Previous Window Layout?",
        "Would you like to restore the windows from your last session with this event?");

    ButtonType restoreButton = new ButtonType("Restore");
    ButtonType skipButton = new ButtonType("Skip", ButtonBar.ButtonData.CANCEL_CLOSE);

    alert.getButtonTypes().setAll(restoreButton, skipButton);

    Optional<ButtonType> result = alert.showAndWait();
    if (result.isPresent() && result.get() == restoreButton) {
      restoreWindows();
    }
  }

  /**
   * Does nothing when no state is stored. Each window is posted separately to the FX thread, so
   * all are built after the current code returns. Types without a case here are ignored.
   */
  private void restoreWindows() {
    WindowState state = WindowStateManager.getInstance().getCurrentWindowState();
    if (state == null) {
      return;
    }

    for (WindowState.WindowInfo windowInfo : state.getWindows()) {
      Platform.runLater(() -> {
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
            case ANNOUNCER:
                restoreAnnouncerWindow(windowInfo);
                break;
          default:
            break;
        }
      });
    }
  }

  private void restoreTimesListWindow(WindowState.WindowInfo windowInfo) {
    new TimesListWindow(timingManager, eventState, windowInfo);
  }

  private void restoreResultsWindow(WindowState.WindowInfo windowInfo) {
    new ResultsWindow(this, eventState, windowInfo);
  }

  private void restoreLastTimeWindow(WindowState.WindowInfo windowInfo) {
    new LastTimeWindow(eventState, windowInfo);
  }

  private void restoreAnnouncerWindow(WindowState.WindowInfo windowInfo) {
      new AnnouncerWindow(eventState, windowInfo);
  }

  /**
   * Like the other "Populated" getters, it fills the table only on creation.
   */
  private ResultsTable getResultsTablePopulated() {
    if (resultsTable == null) {
      resultsTable = new ResultsTable(this);
      resultsTable.update(eventState);
    }
    return resultsTable;
  }

  /**
   * Schedules only when the last known status is AVAILABLE. Otherwise the 30 s timer in
   * setupUploadTimer calls doUpload on its next tick that finds the server available. Five edits
   * within one second leave a single timer that fires 1 s after the last edit.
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
          doUpload(false);  // Don't show window for background uploads
        }
      }, 1000);
    }
  }

  /**
   * Refreshes only tables that exist. Unbuilt tables are filled when the "Populated" getters or
   * the tab handlers create them.
   */
  final void populateTables() {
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
   * Falls back to the bare title when there is no event state or no event.
   */
  private void setTitle(Stage stage) {
    if (eventState != null && eventState.event != null) {
      stage.setTitle("Trackside Timer - " + eventState.event.toString());
    } else {
      stage.setTitle("Trackside Timer");
    }
  }

  /**
   * Called by the upload observer, and again 2.5 s after a report of 100 or more with 0, which
   * empties the bar.
   */
  public void setProgress(float progress) {
    progressBar.setProgress(progress);
  }

  /**
   * Guards run from cheapest to costliest. Example: the event started 6 h ago (21,600,000 ms, at
   * least 18,000,000), the last run was 40 min ago (2,400,000 ms, at least 1,800,000), and no
   * reminder has been shown. The DNF dry run then goes to the FX thread. If a reminder was shown
   * 20 min ago, 1,200,000 < 1,800,000 and the check stops.
   */
  private void checkEventFinalization() {
    if (doNotShowFinalizationReminder) {
      return;
    }
    
    long now = System.currentTimeMillis();
    
    // Skip if we've recently shown a reminder (within the reminder frequency period)
    if (lastFinalizationReminderTimestamp > 0 && (now - lastFinalizationReminderTimestamp) < REMINDER_FREQUENCY) {
      return;
    }
    
    long timeSinceLastRun = now - lastRunResultTimestamp;
    
    // Check if we have recent activity first
    if (lastRunResultTimestamp <= 0 || timeSinceLastRun < INACTIVITY_THRESHOLD) {
      return;
    }
    
    // Check if event hasn't started yet
    if (eventState.event.getStartDateTime() == null) {
      return;
    }
    
    try {
      // Get event start time
      long eventStartTime = eventState.event.getStartDateTime().toInstant().toEpochMilli();
      long eventDurationTime = now - eventStartTime;
      
      // Only show reminder if event has been running at least EVENT_DURATION_THRESHOLD
      if (eventDurationTime < EVENT_DURATION_THRESHOLD) {
        return;
      }
      
      // Check if we have DNFs to add (but don't show the list yet)
      Platform.runLater(() -> {
        // The dry run does not change data. An empty list shows nothing and leaves the reminder
        // timestamp unchanged, so the check repeats on the next 5 min tick.
        List<DNFFiller.DNFSummary> missingDNFs = DNFFiller.fill(eventState, true);
        if (!missingDNFs.isEmpty()) {
          // Show the reminder dialog directly
          showFinalizationReminder(missingDNFs);
        }
      });
    } catch (Exception e) {
      // Log error but don't crash
      Logger.log("MainWindow", "Error parsing event start date: " + e.getMessage());
    }
  }

  /**
   * The timestamp is recorded before the dialog opens, so Cancel, "Remind Me Later" or closing the
   * dialog also suppresses reminders for 30 min. "Finalize Now" and "View Details" open the same
   * dry-run summary, which adds the DNFs only when the user confirms.
   */
  private void showFinalizationReminder(List<DNFFiller.DNFSummary> missingDNFs) {
    // Record that we've shown the reminder
    lastFinalizationReminderTimestamp = System.currentTimeMillis();
    
    Alert reminder = AlertHelper.createAlert(Alert.AlertType.CONFIRMATION, "Finalize Event Results",
        "Time to finalize event results?",
        "The event has been running for over 5 hours with 30 minutes of inactivity. " +
            "Would you like to finalize the results by adding missing DNFs?");

    ButtonType viewDetailsButton = new ButtonType("View Details", ButtonBar.ButtonData.LEFT);
    ButtonType remindLaterButton = new ButtonType("Remind Me Later", ButtonBar.ButtonData.LEFT);
    ButtonType dontAskAgainButton = new ButtonType("Don't Ask Again", ButtonBar.ButtonData.LEFT);
    ButtonType finalizeButton = new ButtonType("Finalize Now", ButtonBar.ButtonData.OK_DONE);
    ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

    reminder.getButtonTypes().setAll(viewDetailsButton, remindLaterButton, dontAskAgainButton, finalizeButton, cancelButton);

    Optional<ButtonType> result = reminder.showAndWait();
    if (result.isPresent()) {
      if (result.get() == finalizeButton) {
        // Show the dry run summary window
        new DNFSummaryWindow(eventState, missingDNFs, true, () -> {
          // User confirmed, now actually add the DNFs
          List<DNFFiller.DNFSummary> addedDNFs = DNFFiller.fill(eventState, false);
          populateTables();
          // Show what was added
          new DNFSummaryWindow(eventState, addedDNFs, false, null);
        });
      } else if (result.get() == viewDetailsButton) {
        // Show the details window
        new DNFSummaryWindow(eventState, missingDNFs, true, () -> {
          // User confirmed, now actually add the DNFs
          List<DNFFiller.DNFSummary> addedDNFs = DNFFiller.fill(eventState, false);
          populateTables();
          // Show what was added
          new DNFSummaryWindow(eventState, addedDNFs, false, null);
        });
      } else if (result.get() == dontAskAgainButton) {
        // Set flag to never show again for this session
        doNotShowFinalizationReminder = true;
      }
      // Remind me later just closes the dialog
    }
  }

  /**
   * Follows the same order as the Entries button: install the table, highlight the button, then
   * fill it.
   */
  public void switchToEntriesTable() {
    EntriesTable entries = getEntriesTable();
    set(entries);
    buttonGroup.setActive(entriesButton);
    entries.update(eventState);
  }

  /**
   * Follows the same order as the Times button, using the unfilled getter and then an explicit
   * update.
   */
  public void switchToTimesTable() {
    TimesTable times = getTimesTable();
    set(times);
    buttonGroup.setActive(timesButton);
    times.update(eventState);
  }
  
  /**
   * Get the entries table for testing purposes.
   */
  public EntriesTable getEntriesTableForTesting() {
    // Returns the lazily built table without filling it.
    return getEntriesTable();
  }
  
  /**
   * Get the times table for testing purposes.
   */
  public TimesTable getTimesTableForTesting() {
    // Returns the lazily built table without filling it.
    return getTimesTable();
  }
  
  /**
   * Does nothing unless a recording is active. The button switches back to "Record" at once, and
   * the blocking stopRecording call runs on a daemon thread named AudioStopThread.
   */
  private void stopRecordingAsync() {
    if (audioRecorder != null && audioRecorder.isRecording()) {
      // Update UI immediately to show it stopped
      recordButton.setImage(ImageAssets.get("voice"));
      recordButton.updateText("Record");
      
      // Stop recording in background thread to avoid blocking UI
      Thread stopThread = new Thread(() -> {
        audioRecorder.stopRecording();
        Platform.runLater(() -> {
          Logger.log("MainWindow", "Recording stopped");
        });
      }, "AudioStopThread");
      stopThread.setDaemon(true);
      stopThread.start();
    }
  }
  
  /**
   * Relies on audioRecorder, which start() creates, so it is valid only after start(). The button
   * switches to the mute icon and "Stop" only after startRecording returns.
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
   * For each finished segment, it appends the recording to the event state, records it as an app
   * event, saves the state, and then schedules the same debounced upload as a bus edit.
   */
  private void onAudioSegmentReady(UIAudioRecording recording) {
    Logger.log("MainWindow", "Audio segment ready: " + recording.toReadable());
    
    // Add recording to event state
    eventState.audioRecordings.add(recording);

    // Record the new recording as an app event
    AppEvent.newAudioRecording(eventState, recording);
    eventState.save();
    
    // Schedule upload if server is available
    scheduleUploadIfAvailable();
    
  }
}
