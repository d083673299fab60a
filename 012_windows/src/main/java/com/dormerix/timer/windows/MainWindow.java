/*
 * Builds and runs one top-level window for an event, with a menu bar and toolbar on top, a
 * swappable table in the centre and an upload progress area at the bottom. After construction,
 * start() must be called once. It creates the stage and wires every menu and button handler. It
 * also starts two daemon timers that poll server availability, one to upload every 30 seconds and
 * one to look for new entries every 5 minutes. Then it shows the stage, puts up the entries table
 * and subscribes to the app event bus. The three tables are built lazily and shared by the view
 * buttons and the export actions, and set() decides which one fills the centre and the bottom
 * toolbar. Closing the stage cancels both timers and drops this window's bus and upload listeners.
 */
package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Exporter;
import com.dormerix.timer.Logger;
import com.dormerix.timer.Logout;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.mainwindow_components.EntriesTable;
import com.dormerix.timer.mainwindow_components.ResultsTable;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.server.OnSiteServer;
import com.dormerix.timer.server.ServerManager;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.ServerAvailableChecker;
import com.dormerix.timer.ui.ButtonGroup;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;

import java.time.Duration;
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
 * Contains entries table, times table, etc, and toolbar
 */
public class MainWindow {

    /**
     * The top slot holds the menu bar and toolbar. set() replaces the centre slot on every table
     * switch. The bottom slot holds an HBox whose contents set() rebuilds.
     */
    private final BorderPane root = new BorderPane();
    private final MenuBar menuBar = new MenuBar();
    /**
     * Each MainWindow has its own indicator. A JavaFX node has only one parent, so adding it in
     * set() removes it from this window's previous centre pane.
     */
    private final ProgressIndicator loadingIndicator = new ProgressIndicator();

    /**
     * Both stay null until start(). The scene is assigned in start() before the first
     * set(getEntriesTable()) call, so tables built from then on get a non-null scene.
     */
    private Stage stage;
    private Scene scene;

    /**
     * Created once in start(). The same instance goes to the times table and to every
     * TimesListWindow opened from this window.
     */
    private TimingManager timingManager;

    // tables
    private BaseTable currentTable;

    /**
     * Each table is built on first use by its getter and reused afterwards. populateTables
     * refreshes only the tables that already exist.
     */
    private EntriesTable entriesTable;
    private TimesTable timesTable;
    private ResultsTable resultsTable;

    /**
     * Holds only the three view buttons (entries, times, results) and tracks which one is marked
     * active.
     */
    private ButtonGroup buttonGroup;
    /**
     * Final and built in the constructor, unlike the other controls, which exist only after
     * start(). setProgress writes to it directly.
     */
    private final ProgressBar progressBar;
    private Label progressText;
    /**
     * Sub-text for the upload button when the unsaved change count is zero. updateUploadStatus
     * swaps it with "Upload Scheduled" when changes exist.
     */
    private static final String buttonNothingToUploadMessage = "No Changes";
    /**
     * Shown in the progress label when nothing is unsaved and the cached server status is not
     * NOT_AVAILABLE.
     */
    private static final String progressBarNothingToUploadMessage = "Nothing to upload...";

    // data
    private final EventState eventState;
    /**
     * Kept as fields because updateUploadStatus and switchToRunResultSelected use them after
     * start() has returned.
     */
    private ImageTextButton uploadButton;
    private ImageTextButton timesButton;

    /**
     * Built once in start() and re-added by each set() call after the bottom bar is cleared, so
     * the same progress area moves across table switches.
     */
    private VBox bottomRightButtons;
    private HBox bottom;
    /**
     * Created lazily by doUpload or by the status button. Both reuse the same instance afterwards.
     */
    private UploadWindow uploadWindow;

    /**
     * Null while no on-site server runs. The Server menu's single start/stop item switches it
     * between a live server and null.
     */
    private OnSiteServer onSiteServer;

    /**
     * Only stores the state. No stage, control or timer exists until start() runs.
     */
    public MainWindow(EventState eventState) {
        this.progressBar = new ProgressBar(0);
        this.eventState = eventState;
    }

    /**
     * Builds in this order: menus, then the two timers, toolbar and handlers, scene, bottom bar,
     * showing the stage, the first table, a table refresh, the status text and finally the event
     * bus. It creates JavaFX controls and shows a stage, so it runs on the FX application thread.
     */
    public void start() {
        this.stage = StageProvider.createStage();

        // Config
        if (GlobalState.getInstance().autoTimingConfig != null) {
            GlobalState.getInstance().autoTimingConfig.getTimingInterface();
        }

        Menu menuSettings = new Menu("Options");
        Menu menuExport = new Menu("Export");
        Menu menuExtras = new Menu("Extras");
        Menu menuServer = new Menu("Server");
        Menu menuHelp = new Menu("Help");

        MenuItem timingDevice = new MenuItem("Timing Device Setup");
        MenuItem resetAndLogout = new MenuItem("Reset & Logout");
        // The logout action receives this window's stage.
        resetAndLogout.setOnAction((a) -> {
            Logout.resetAndLogout(stage);
        });
        menuSettings.getItems().addAll(timingDevice, resetAndLogout);

        MenuItem exportEntriesItem = new MenuItem("Export Entries");
        MenuItem exportTimesItem = new MenuItem("Export Times");
        MenuItem exportResultsItem = new MenuItem("Export Results");
        // Exports use the populated getters, so a table never opened is built and filled before
        // its rows are written. The file name embeds the event's toString; an event that prints as
        // X gives "entries-X.csv".
        exportEntriesItem.setOnAction((a) -> Exporter.doExport(stage, "Save Entries", String.format("entries-%s.csv", eventState.event), eventState, List.of(getEntriesTablePopulated().tableView)));
        exportTimesItem.setOnAction((a) -> Exporter.doExport(stage, "Save Times", String.format("times-%s.csv", eventState.event), eventState, List.of(getTimesTablePopulated().tableView)));
        // The results export passes every table view of the results table, copied into a new list.
        // The other two exports pass a single view.
        exportResultsItem.setOnAction((a) -> Exporter.doExport(stage, "Save Results", String.format("results-%s.csv", eventState.event), eventState, new ArrayList<>(getResultsTablePopulated().getTableViews())));
        menuExport.getItems().addAll(exportEntriesItem, exportTimesItem, exportResultsItem);

        MenuItem funStatsItem = new MenuItem("Fun Stats");
        // Each click opens a separate stats window for this event.
        funStatsItem.setOnAction((a) -> new FunStatsWindow(eventState));
        menuExtras.getItems().addAll(funStatsItem);

        // Host Server
        String startServerLabel = "Start On-Site Server";
        // One menu item is reused for both actions, and its text is flipped between these two
        // labels.
        String stopServerLabel = "Stop Server";
        MenuItem serverStatus = new MenuItem("Server Status");
        // The status item is in the Server menu only while a server runs. It is inserted at index
        // 0 on start and removed on stop.
        serverStatus.setOnAction((a) -> {
            new ServerStatusWindow(onSiteServer);
        });
        MenuItem startServer = new MenuItem(startServerLabel);
        startServer.setOnAction((a) -> {
            if (onSiteServer == null) {
                // Show warning
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Confirm Server Start");
                alert.setHeaderText("Confirm");
                alert.setContentText("The on-site server is only for when you want to run live timing on a local network, where a public internet is not available.\n\nOtherwise, competitors can find the live timing directly via DormeRix.com/results\n\nContinue to start server?");
                // Any choice other than OK leaves the server stopped and the menu unchanged.
                if (alert.showAndWait().get() == ButtonType.OK) {
                    // Start server
                    onSiteServer = ServerManager.create(eventState);
                    if (onSiteServer != null) {
                        new ServerStartedWindow(onSiteServer.getURL());
                        startServer.setText(stopServerLabel);
                        menuServer.getItems().add(0, serverStatus);
                    } else {
                        ErrorDialog.showAndWait("Failed to Start Server", "Failure", "The server failed to start. Please contact support.");
                    }
                }
            } else {
                // Stop server
                onSiteServer.stop();
                onSiteServer = null;
                startServer.setText(startServerLabel);
                menuServer.getItems().remove(serverStatus);
            }
        });
        menuServer.getItems().add(startServer);

        MenuItem about = new MenuItem("About");
        about.setOnAction((a) -> new AboutWindow());
        menuHelp.getItems().add(about);

        menuBar.getMenus().addAll(menuSettings, menuExport, menuExtras, menuServer, menuHelp);

        // Must exist before getTimesTable or the New Times Window button run, since both hand this
        // manager on.
        this.timingManager = new TimingManager(eventState);

        timingDevice.setOnAction((a) -> new AutoTimingConfigWindow().show());

        // Schedule auto-upload every 30 seconds
        Timer serverCheckTimer = new Timer(true);
        serverCheckTimer.scheduleAtFixedRate(new TimerTask() {
            int statusCounter = 0;
            @Override
            public void run() {
                // The counter rises each tick, and a check's reply acts only if no later tick has
                // started since. For example, tick 3 snapshots 3; if tick 4 runs before that reply
                // arrives, the counter reads 4 and the stale reply is ignored.
                statusCounter++;
                int statusCounterSnapshot = statusCounter;
                ServerAvailableChecker.checkIsServerAvailable((status) -> {
                    if (statusCounterSnapshot == statusCounter) {
                        // Upload if server available and up-to-date with status check. otherwise skip
                        if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                            // Upload if available
                            Platform.runLater(() -> {
                                doUpload(false);
                            });
                        } else {
                            // When the server is not available, only the status text is refreshed
                            // so it can show the offline state.
                            Platform.runLater(() -> {
                                updateUploadStatus();
                            });
                        }
                    }
                });
            }
        }, 0, 30 * 1000);
        // Cancelling on close stops this window's stage from polling and uploading after it is
        // gone.
        StageCloseManager.addCloseListener(stage, (closingStage) -> {
            serverCheckTimer.cancel();
        });

        // Check for new entries every 5 minutes
        Timer downloadCheckTimer = new Timer(true);
        // The first check runs 5 seconds after start, then every 5 minutes.
        downloadCheckTimer.scheduleAtFixedRate(new TimerTask() {
            int statusCounter = 0;
            // Set while the download prompt is queued or showing, so later ticks make no new
            // request until it closes.
            boolean isPromptOpen = false;

            @Override
            public void run() {
                statusCounter++;
                int statusCounterSnapshot = statusCounter;
                // Returns after the counter has already advanced, so a reply still pending from an
                // earlier tick is discarded too.
                if (isPromptOpen) return;
                ServerAvailableChecker.checkIsServerAvailable((status) -> {
                    if (statusCounterSnapshot == statusCounter) {
                        // Check if server available and up-to-date with status check. otherwise skip
                        if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                            Platform.runLater(() -> {
                                // Find latest entry id
                                Long latestEntryId = -1L;
                                for (UIEventEntry entry : eventState.entries) {
                                    if (entry.getId().id == null) {
                                        // Returns from the runLater lambda, so no API call is made
                                        // on this tick if any entry has no id yet.
                                        return; // Entry without an ID, skip the check
                                    }
                                    if (latestEntryId != null && latestEntryId >= entry.getId().id) {
                                        continue; // Skip - already accounted for
                                    }
                                    latestEntryId = entry.getId().id;
                                }

                                // Check for newer elements
                                try {
                                    // Asks the server for this event's entries that come after
                                    // latestEntryId, using the device code and token from
                                    // GlobalState.
                                    API.instance.dormerixApiEntryApiGetEventEntriesAfterEntryAsync(
                                            GlobalState.getInstance().deviceCode,
                                            GlobalState.getInstance().token,
                                            eventState.eventId,
                                            latestEntryId,
                                            new ApiCallback<List<GetEventEntrySchema>>() {
                                                @Override
                                                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                                                    // A failure is only logged. The next 5-minute tick
                                                    // tries again.
                                                    Logger.log("MainWindow", "Failed to check for latest entries.");
                                                    e.printStackTrace();
                                                }

                                                @Override
                                                public void onSuccess(List<GetEventEntrySchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
                                                    Logger.log("MainWindow", "Checked for latest entries. Found: " + result.size());
                                                    // An empty list means nothing is newer, so no prompt
                                                    // appears and isPromptOpen stays false.
                                                    if (!result.isEmpty()) {
                                                        // Set before the dialog is posted, so ticks that
                                                        // fire while it waits in the FX queue also skip.
                                                        isPromptOpen = true;
                                                        Platform.runLater(() -> {
                                                            // Prompt with dialog to download
                                                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                                                            String eventName = eventState.event.toString();
                                                            alert.setTitle("New Entries to Download For " + eventName);
                                                            alert.setHeaderText("Download New Entries?");
                                                            alert.setContentText(String.format(
                                                                    "There are new registered entries for %s. Download them now?",
                                                                    eventName));
                                                            // Closing the dialog without a button gives an empty
                                                            // Optional. Only an explicit OK starts a download.
                                                            Optional<ButtonType> choice = alert.showAndWait();
                                                            if (choice.isPresent()) {
                                                                if (choice.get() == ButtonType.OK) {
                                                                    doDownload();
                                                                }
                                                            }
                                                            // Cleared after the dialog closes, whatever the
                                                            // choice, so the periodic checks resume.
                                                            isPromptOpen = false;
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                                                }

                                                @Override
                                                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                                                }
                                            }
                                    );
                                } catch (ApiException e) {
                                    Logger.log("MainWindow", "Failed to check for latest entries.");
                                    e.printStackTrace();
                                }
                            });
                        }
                    }
                });
            }
        }, Duration.ofSeconds(5).toMillis(), Duration.ofMinutes(5).toMillis());
        // Stops the entry check when this window's stage closes.
        StageCloseManager.addCloseListener(stage, (closingStage) -> {
            downloadCheckTimer.cancel();
        });

        VBox topBox = new VBox();
        ToolBar toolBar = new ToolBar();
        toolBar.paddingProperty().set(new Insets(10));
        ImageTextButton openEvent = new ImageTextButton(ImageAssets.get("event"), "Open Event");
        ImageTextButton download = new ImageTextButton(ImageAssets.get("download"), "Download");
        // The third argument is the initial sub-text, which updateUploadStatus later rewrites.
        uploadButton = new ImageTextButton(ImageAssets.get("upload"), "Upload", buttonNothingToUploadMessage);

        ImageTextButton entries = new ImageTextButton(ImageAssets.get("racer"), "Entries");
        timesButton = new ImageTextButton(ImageAssets.get("chronometer"), "Times");
        ImageTextButton results = new ImageTextButton(ImageAssets.get("racing-flag"), "Results");

        ImageTextButton newLastTimeWindow = new ImageTextButton(ImageAssets.get("open-window-with-timer"), "New Last Time Window");
        ImageTextButton newTimesWindow = new ImageTextButton(ImageAssets.get("open-window-with-timer-table"), "New Times Window");
        ImageTextButton newResultsWindow = new ImageTextButton(ImageAssets.get("table-column"), "New Results Window");

        // Only the three view buttons belong to the group. The two colour strings are handed to
        // ButtonGroup for its styling.
        buttonGroup = new ButtonGroup(List.of(entries, timesButton, results), "lightgray", "darkgray");

        // The growing region pushes the three new-window buttons to the right end of the toolbar.
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        toolBar.getItems().addAll(
                openEvent,
                download,
                uploadButton,

                entries,
                timesButton,
                results,

                grow,

                newLastTimeWindow,
                newTimesWindow,
                newResultsWindow
        );

        topBox.getChildren().addAll(menuBar, toolBar);
        root.setTop(topBox);

        // Marks Entries active to match the entries table that start() shows at its end.
        this.buttonGroup.setActive(entries);
        download.setOnAction((event -> {
            // A cached AVAILABLE status downloads at once. Otherwise a fresh check decides, and a
            // server that is still unavailable gets an error dialog instead of a download.
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                doDownload();
            } else {
                ServerAvailableChecker.checkIsServerAvailable((status) -> {
                    if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        Platform.runLater(this::doDownload);
                    } else {
                        Platform.runLater(() -> {
                            ErrorDialog.showAndWait("Server Not Available", "Server Not Available", "The server is not available. Please check your connection and try again.");
                        });
                    }
                });
            }
        }));
        // Same pattern as Download, but passes show=true so the upload window is displayed, unlike
        // the silent timer uploads.
        uploadButton.setOnAction((event -> {
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                doUpload(true);
            } else {
                ServerAvailableChecker.checkIsServerAvailable((status) -> {
                    if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        Platform.runLater(() -> {
                            doUpload(true);
                        });
                    } else {
                        Platform.runLater(() -> {
                            ErrorDialog.showAndWait("Server Not Available", "Server Not Available", "The server is not available. Please check your connection and try again.");
                        });
                    }
                });
            }
        }));

        newLastTimeWindow.setOnAction((event -> new LastTimeWindow(eventState)));
        newTimesWindow.setOnAction((event -> new TimesListWindow(timingManager, eventState)));
        // The results window receives this MainWindow as well as the event state.
        newResultsWindow.setOnAction((event -> new ResultsWindow(this, eventState)));
        setTitle(stage);
        openEvent.setOnAction((a) -> {
            // SelectEventWindow calls back with the chosen event's state, and this window then
            // asks how to open it.
            new SelectEventWindow((state) -> {
                // Show prompt for opening in new window
                Dialog<String> dialog = new Dialog<>();
                dialog.setTitle("Open Event");
                dialog.setHeaderText("Open in new window?");

                ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.OTHER);
                ButtonType closeExistingButton = new ButtonType("Close Existing", ButtonBar.ButtonData.OTHER);
                ButtonType openInNewWindowButton = new ButtonType("Open in New Window", ButtonBar.ButtonData.OTHER);

                // The default buttons are cleared so that only the three custom choices appear.
                dialog.getDialogPane().getButtonTypes().clear();
                dialog.getDialogPane().getButtonTypes().addAll(cancelButton, closeExistingButton, openInNewWindowButton);

                VBox content = new VBox();
                content.setSpacing(10);
                content.getChildren().add(new Label(String.format("You already have an event open.\nHow do you want to open %s?", state.event.toString())));
                dialog.getDialogPane().setContent(content);

                // Maps the clicked button to a string, or to null for anything else. Null leaves
                // the Optional empty, so nothing happens.
                dialog.setResultConverter(clicked -> {
                    if (clicked == openInNewWindowButton) {
                        return "New Window";
                    } else if (clicked == closeExistingButton) {
                        return "Replace";
                    } else if (clicked == cancelButton) {
                        return "Cancel";
                    }
                    return null;
                });
                Optional<String> result = dialog.showAndWait();
                result.ifPresent(s -> {
                    // Cancel closes the dialog and opens nothing.
                    if (s.equals("Cancel")) {
                        dialog.close();
                        return;
                    } else if (s.equals("Replace")) {
                        // Replace closes this stage through StageCloseManager before the new
                        // window opens. New Window skips this and leaves both windows open.
                        StageCloseManager.close(stage);
                    }
                    // The new window builds its own stage, timers, tables and listeners for the
                    // chosen state.
                    new MainWindow(state).start();
                });
            }).showWindow();
        });
        // Each view button swaps its table in, marks itself active and then refreshes the table
        // from eventState, so a switch shows current data.
        entries.setOnAction((a) -> {
            set(getEntriesTable());
            buttonGroup.setActive(entries);
            entriesTable.update(eventState);
        });
        timesButton.setOnAction((a) -> {
            set(getTimesTable());
            buttonGroup.setActive(timesButton);
            timesTable.update(eventState);
        });
        results.setOnAction((a) -> {
            set(getResultsTable());
            buttonGroup.setActive(results);
            resultsTable.update(eventState);
        });

        // This must come before any set() call, so the indicator starts hidden in this window.
        loadingIndicator.setVisible(false);

        // From here on, the scene is non-null for the table getters.
        scene = new Scene(root);
        stage.setScene(scene);

        // Bottom bar
        progressText = new Label("");
        // Builds the bottom-right area: the progress bar with a small label over it, and an upload
        // status button.
        progressBar.setPadding(new Insets(5));
        progressBar.setMinWidth(200);
        progressText.setStyle("-fx-font-size: 10px;");
        Button uploadStatusButton = new Button("Show Upload Status");
        uploadStatusButton.setStyle("-fx-font-size: 12px;");
        uploadStatusButton.setPadding(new Insets(6));
        // Shows the shared upload window, creating it if needed, without starting an upload.
        uploadStatusButton.setOnAction((a) -> {
            if (uploadWindow == null) {
                uploadWindow = new UploadWindow(eventState);
            }
            uploadWindow.showWindow();
        });

        // The label is stacked centred over the bar, so the status text reads across it.
        StackPane progressStackPane = new StackPane(progressBar, progressText);
        StackPane.setAlignment(progressBar, Pos.CENTER);
        StackPane.setAlignment(progressText, Pos.CENTER);
        progressStackPane.setAlignment(Pos.BASELINE_RIGHT);

        // The progress stack and the status button are laid out vertically with 5 px spacing.
        // set() places this box at the right of the bottom bar.
        this.bottomRightButtons = new VBox(5.0, progressStackPane, uploadStatusButton);
        bottomRightButtons.setPadding(new Insets(10));
        HBox.setHgrow(uploadStatusButton, Priority.NEVER);
        HBox.setHgrow(progressStackPane, Priority.NEVER);
        bottomRightButtons.setAlignment(Pos.CENTER);

        // Left empty here. set() fills it with the current table's toolbar, a spacer and the
        // progress area.
        this.bottom = new HBox();
        bottom.setPadding(new Insets(0, 10, 5, 10));
        root.setBottom(bottom);

        stage.show();
        // Maximised after the stage is shown.
        stage.setMaximized(true);

        set(getEntriesTable());

        // At this point only the entries table exists, so it is the only one refreshed. The other
        // getters have not run yet.
        populateTables();
        updateUploadStatus();
        // Runs last because its close listener needs the stage created at the top of start().
        setupEventBus();
    }

    /**
     * Brings this stage forward, builds and fills the times table if needed, shows it, marks Times
     * active, refreshes it and then selects the given run. The refresh comes before
     * scrollToAndSelect, so the selection lands on the refreshed rows.
     */
    public void switchToRunResultSelected(UIRunResult runResult) {
        stage.toFront();

        TimesTable table = getTimesTablePopulated();
        set(table);
        buttonGroup.setActive(timesButton);
        table.update(eventState);
        table.scrollToAndSelect(runResult);
    }

    /**
     * Sets the progress label and the upload button sub-text from the unsaved change count and the
     * cached server status. Three changes online gives "3 changes to upload"; one change offline
     * gives "1 change to upload (offline)". requireNonNull throws if eventState is null.
     */
    private void updateUploadStatus() {
        int count = Objects.requireNonNull(eventState).getUnsavedDataEventCount();
        if (count == 0) {
            // Only NOT_AVAILABLE shows OFFLINE. Any other status value shows the nothing-to-upload
            // message.
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
                this.progressText.setText("OFFLINE");
            } else {
                this.progressText.setText(progressBarNothingToUploadMessage);
            }
            uploadButton.setSubText(buttonNothingToUploadMessage);
        } else {
            String str = String.format("%s %s to upload", count, count == 1 ? "change" : "changes");
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
                str += " (offline)";
            }
            this.progressText.setText(str);
            uploadButton.setSubText("Upload Scheduled");
        }
    }

    /**
     * Subscribes this window to app events and upload progress, and registers a close listener on
     * the stage that removes both again.
     */
    private void setupEventBus() {
        Callback<AppEvent> busListener = (event) -> {
            // Update status
            updateUploadStatus();

            // Only penalty and run-result changes lead to an upload. Other event types pass
            // through the switch with no further action.
            switch (event.type) {
                case AddPenalty:
                case EditPenalty:
                case DeletePenalty:
                case AddRunResult:
                case DeleteRunResult:
                case EditRunResult:
                    // Trigger upload (if online)
                    if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        // Schedule upload in a second if new changes are made
                        new Timer(true).schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Platform.runLater(() -> doUpload(false));
                            }
                        }, 1000);
                    }
                    break;
            }
        };
        GlobalState.getInstance().eventBus.subscribe(busListener);
        // AppStateUploadRequest.observers is static and shared, so every open MainWindow adds its
        // own observer and receives every request's updates.
        AppRequestCallback uploadObserver = new AppRequestCallback() {
            @Override
            public void setProgress(float p) {
                // Forwards the reported progress to this window's bar before any reset is
                // scheduled.
                MainWindow.this.setProgress(p);
                // Once progress reaches 100, the bar is reset to 0 on the FX thread after 2.5
                // seconds (2500 ms).
                if (p >= 100) {
                    // Reset after a 2.5s delay
                    new Timer(true).schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Platform.runLater(() -> MainWindow.this.setProgress(0.0f));
                        }
                    }, 2500);
                }
            }

            @Override
            public void sendMessage(String message) {
                // The message text itself is not shown. The observer only refreshes the status
                // line.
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
        // Registered after the bus subscription. The close listener below removes exactly these
        // two instances.
        AppStateUploadRequest.observers.add(uploadObserver);

        // Only this window's listeners go; other open windows keep theirs.
        StageCloseManager.addCloseListener(stage, s -> {
            GlobalState.getInstance().eventBus.unsubscribe(busListener);
            AppStateUploadRequest.observers.remove(uploadObserver);
        });
    }

    /**
     * Disables the previous table's shortcuts and enables the new table's. It puts the table and
     * the shared loading indicator in a fresh StackPane as the centre, then rebuilds the bottom
     * bar from the table's toolbar (if any), a spacer and the progress area.
     */
    private void set(BaseTable table) {
        if (this.currentTable != null) {
            // Deactivate shortcuts
            this.currentTable.setShortcutsEnabled(false);
        }

        // Runs after the disable step, so setting the table already shown leaves its shortcuts
        // enabled.
        table.setShortcutsEnabled(true);
        StackPane stackPane = new StackPane(table);
        // The indicator is added after the table, so it draws on top when setLoading(true) makes
        // it visible.
        stackPane.getChildren().add(loadingIndicator);
        this.root.setCenter(stackPane);

        Pane toolbar = table.getToolbar();

        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        // A table without a toolbar gets only the spacer and the right-hand progress area.
        if (toolbar != null) {
            toolbar.setPadding(new Insets(5));
            this.bottom.getChildren().clear();
            this.bottom.getChildren().addAll(toolbar, grow, bottomRightButtons);
            StackPane.setAlignment(toolbar, Pos.CENTER_LEFT);
            StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
        } else {
            this.bottom.getChildren().clear();
            this.bottom.getChildren().addAll(grow, bottomRightButtons);
            StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
        }

        // Remembered so that the next set() can turn off this table's shortcuts.
        this.currentTable = table;
    }

    /**
     * Shows or hides the overlay above whichever table is currently in the centre.
     */
    public void setLoading(boolean isLoading) {
        loadingIndicator.setVisible(isLoading);
    }

    /**
     * Shows the download window and turns on the loading overlay. When the download calls back, it
     * turns the overlay off and refreshes every table already built, whether or not the download
     * succeeded.
     */
    public void doDownload() {
        // Load everything from the server
        DownloadWindow downloadWindow = new DownloadWindow(eventState);
        downloadWindow.showWindow();
        setLoading(true);
        downloadWindow.download((success) -> {
            setLoading(false);
            populateTables();
        }, true);
    }

    /**
     * show=false is used for timer and event-driven uploads, so they run without popping up the
     * window. The manual Upload button passes true.
     */
    public void doUpload(boolean show) {
        if (uploadWindow == null) {
            uploadWindow = new UploadWindow(eventState);
        }

        if (show) {
            uploadWindow.showWindow();
        }

        // Hands upload() a text and the window's own close method.
        uploadWindow.upload("Upload Success - Close", uploadWindow::close);
    }

    /**
     * Builds the table without filling it. Callers that display it call update() themselves.
     */
    private EntriesTable getEntriesTable() {
        if (this.entriesTable == null) {
            this.entriesTable = new EntriesTable(scene, eventState);
        }
        return this.entriesTable;
    }

    /**
     * Calls update() only when it first creates the table. An existing table is returned as it is,
     * with the rows from its last refresh.
     */
    private EntriesTable getEntriesTablePopulated() {
        if (this.entriesTable == null) {
            this.entriesTable = new EntriesTable(scene, eventState);
            this.entriesTable.update(eventState);
        }
        return this.entriesTable;
    }

    private TimesTable getTimesTable() {
        if (this.timesTable == null) {
            this.timesTable = new TimesTable(this.timingManager, scene, eventState);
        }
        return this.timesTable;
    }

    /**
     * Used by the times export and by switchToRunResultSelected, so the times table is filled even
     * if Times was never opened.
     */
    private TimesTable getTimesTablePopulated() {
        if (this.timesTable == null) {
            this.timesTable = new TimesTable(this.timingManager, scene, eventState);
            this.timesTable.update(eventState);
        }
        return this.timesTable;
    }

    /**
     * Unlike the other two tables, the results table is built from this window rather than from
     * the scene and event state.
     */
    private ResultsTable getResultsTable() {
        if (this.resultsTable == null) {
            this.resultsTable = new ResultsTable(this);
        }
        return this.resultsTable;
    }

    private ResultsTable getResultsTablePopulated() {
        if (this.resultsTable == null) {
            this.resultsTable = new ResultsTable(this);
            this.resultsTable.update(eventState);
        }
        return this.resultsTable;
    }

    /**
     * Refreshes only the tables that exist. A table created later is filled by whichever getter or
     * button builds it.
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
     * Uses the base title when there is no state or event, and otherwise appends " - " plus the
     * event's toString.
     */
    private void setTitle(Stage stage) {
        if (this.eventState == null || this.eventState.event == null) {
            stage.setTitle("Sideways Data");
        } else {
            stage.setTitle("Sideways Data - " + this.eventState.event.toString());
        }
    }

    /**
     * Sets the bottom bar's value directly. The upload observer calls this with each reported
     * progress, and its delayed reset calls it with 0.
     */
    public void setProgress(float p) {
        progressBar.setProgress(p);
    }
}
