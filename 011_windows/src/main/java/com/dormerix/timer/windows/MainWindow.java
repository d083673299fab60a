/*
 * Runs the main window for one open event: a menu bar, a toolbar that swaps the center between
 * entries, times and results tables, and a bottom strip with upload progress and status text. The
 * EventState given to the constructor feeds every table, export, tool window, upload and download
 * started here. start() must run once before anything else, because it creates the stage, scene,
 * upload button and bottom bar that the other methods use. Two daemon timers poll server
 * availability: one uploads quietly every 30 seconds, and one looks for new server entries every 5
 * minutes. Event-bus and upload-observer subscriptions keep the status text current, and the
 * polling timers and subscriptions are cancelled or removed when the stage closes.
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
import com.dormerix.timer.ui.ButtonGroup;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.event.ActionEvent;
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
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Several instances can be open at once, because the Open Event flow can start another MainWindow
 * for a different EventState. Each instance has its own stage, polling timers and listeners.
 */
public class MainWindow {

    /**
     * Assigned in start() before any table is built. EntriesTable and TimesTable receive it in
     * their constructors, so a table created before start() would get null.
     */
    private Scene scene;
    private final BorderPane root = new BorderPane();
    private final MenuBar menuBar = new MenuBar();
    /**
     * One per MainWindow. JavaFX lets a node have only one parent, so each set() call moves it
     * into this window's current container.
     */
    private final ProgressIndicator loadingIndicator = new ProgressIndicator();
    /**
     * Starts at 0 and changes only through setProgress, which the upload observer calls.
     */
    private final ProgressBar progressBar = new ProgressBar(0);
    /**
     * The table now shown in the center, or null before the first set(). set() uses it to turn off
     * the previous table's keyboard shortcuts, so only the visible table responds to them.
     */
    private BaseTable currentTable;
    /**
     * The three tables are created lazily by their getters, and null means a table has not been
     * needed yet. populateTables skips null tables.
     */
    private EntriesTable entriesTable;
    private TimesTable timesTable;
    private ResultsTable resultsTable;
    /**
     * Drawn on top of progressBar. updateUploadStatus is the only method here that writes its
     * text.
     */
    private Label progressText;

    /**
     * Sub-text of the upload button when the pending change count is zero.
     */
    private static final String buttonNothingToUploadMessage = "No Changes";
    private static final String progressBarNothingToUploadMessage = "Nothing to upload...";

    /**
     * The one model that every table, export and tool window in this window reads and updates.
     */
    private final EventState eventState;

    private ImageTextButton uploadButton;
    /**
     * Built once in start(). set() re-adds it to bottom on every table switch, after clearing
     * bottom's children.
     */
    private VBox bottomRightButtons;
    /**
     * Its children are rebuilt by set() on each table switch and stay empty until the first
     * switch.
     */
    private HBox bottom;

    /**
     * Created on the first upload or on the first Show Upload Status click, then reused.
     * Background uploads and the user-visible window therefore share one instance.
     */
    private UploadWindow uploadWindow;
    private ButtonGroup buttonGroup;
    /**
     * Kept as a field so that switchToRunResultSelected can mark the Times button active.
     */
    private ImageTextButton timesButton;
    private Stage stage;


    /**
     * Only stores the model. The window is built and shown by start().
     */
    public MainWindow(EventState eventState) {
        this.eventState = eventState;
    }

    /**
     * Created in start() and handed to TimesTable and TimesListWindow, so every times view of this
     * window shares it.
     */
    private TimingManager timingManager;
    /**
     * Non-null exactly while an on-site server started from this window is running. The Server
     * menu item uses this to decide between starting and stopping.
     */
    private OnSiteServer onSiteServer;

    /**
     * The order of steps matters here. Menus and timers come first, then the toolbar and the
     * scene, then the bottom bar, then showing the stage. After that it installs the default
     * table, fills the tables, sets the status text and finally subscribes to the event bus.
     * updateUploadStatus needs progressText and uploadButton to exist, so it can only run near the
     * end.
     */
    public void start() {
        stage = StageProvider.createStage();

        if (GlobalState.getInstance().autoTimingConfig != null) {
            GlobalState.getInstance().autoTimingConfig.getTimingInterface();
        }

        // initialize menu
        var optionsMenu = new Menu("Options");
        var exportMenu = new Menu("Export");
        var extrasMenu = new Menu("Extras");
        var toolsMenu = new Menu("Tools");
        var serverMenu = new Menu("Server");
        var helpMenu = new Menu("Help");
        var timingSetupMenu = new MenuItem("Timing Device Setup");

        // Delegates to Logout with this window's stage.
        var resetAndLogoutMenu = new MenuItem("Reset & Logout");
        resetAndLogoutMenu.setOnAction(e -> {
            Logout.resetAndLogout(stage);
        });

        optionsMenu.getItems().addAll(
                timingSetupMenu,
                resetAndLogoutMenu);

        var exportEntriesMenu = new MenuItem("Export Entries");
        var exportTimesMenu = new MenuItem("Export Times");
        var exportResultsMenu = new MenuItem("Export Results");
        // Each export uses a *Populated getter, so a table the user never opened is created and
        // filled before its rows are written. For example, an event whose toString is "Round 3"
        // gives the file name "entries-Round 3.csv".
        exportEntriesMenu.setOnAction((e) -> {
            Exporter.doExport(
                    stage,
                    "Save Entries",
                    String.format("entries-%s.csv", eventState.event),
                    eventState,
                    List.of(getEntriesTablePopulated().tableView));
        });
        exportTimesMenu.setOnAction((e) -> {
            Exporter.doExport(
                    stage,
                    "Save Times",
                    String.format("times-%s.csv", eventState.event),
                    eventState,
                    List.of(getTimesTablePopulated().tableView));
        });
        // Results can span several table views, so all of them are copied into one list for the
        // exporter.
        exportResultsMenu.setOnAction((e) -> {
            Exporter.doExport(
                    stage,
                    "Save Results",
                    String.format("results-%s.csv", eventState.event),
                    eventState,
                    new ArrayList<>(getResultsTablePopulated().getTableViews()));
        });
        exportMenu.getItems().addAll(exportEntriesMenu, exportTimesMenu, exportResultsMenu);

        var runExtrasMenu = new MenuItem("Fun Stats");
        runExtrasMenu.setOnAction(e -> {
            // Each tool window is opened with the same EventState and keeps no reference in this
            // class.
            new FunStatsWindow(eventState);
        });
        extrasMenu.getItems().add(runExtrasMenu);

        var entryCountsMenu = new MenuItem("Entry Counts");
        entryCountsMenu.setOnAction(e -> {
            new EntryCountsWindow(eventState);
        });

        var runGroupsMenu = new MenuItem("Run Group Creator");
        runGroupsMenu.setOnAction(e -> {
            new RunGroupsWindow(eventState);
        });

        toolsMenu.getItems().addAll(entryCountsMenu, runGroupsMenu);

        // Checked once, in start(). If the scoring mode changes later, the item is neither added
        // nor removed.
        if (eventState.isScoringCumulative()) {
            var addMissingDNFsMenu = new MenuItem("Finalize Results (add missing DNFs)");
            addMissingDNFsMenu.setOnAction(e -> {
                var alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Add Missing DNFs");
                alert.setHeaderText("Finalize Results?");
                alert.setContentText("This will add missing DNFs based on the most common run count per class. Continue?");

                var result = alert.showAndWait();
                if (result.get() == ButtonType.OK) {
                    // DNFFiller changes the model directly. populateTables then refreshes only the
                    // tables already created, and the filled result is passed to the summary
                    // window.
                    var filled = DNFFiller.fill(eventState);
                    populateTables();

                    new DNFSummaryWindow(eventState, filled);
                }
            });

            toolsMenu.getItems().add(addMissingDNFsMenu);
        }

        // The start item's text switches between these two labels to show which action the next
        // click will perform.
        final String startServerText = "Start On-Site Server";
        final String stopServerText = "Stop Server";

        // This item is put at the top of the Server menu only while a server is running, and it is
        // removed again on stop.
        var serverStatus = new MenuItem("Server Status");
        serverStatus.setOnAction(e -> {
            new ServerStatusWindow(onSiteServer);
        });

        var startServer = new MenuItem(startServerText);
        // When no server is running, the user is asked to confirm and then ServerManager.create is
        // called. A null return means the start failed: an error is shown and the menu stays as it
        // was. When a server is running, the click stops it and restores the menu.
        startServer.setOnAction(e -> {
            if (onSiteServer == null) {
                var alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Confirm Server Start");
                alert.setHeaderText("Confirm");
                alert.setContentText("""
                        The on-site server is only for when you want to run live timing on a local network, where a public internet is not available.
                        
                        Otherwise, competitors can find the live timing directly via live-timing.example/results
                        
                        Continue to start server?""");

                var result = alert.showAndWait();
                if (result.get() == ButtonType.OK) {
                    onSiteServer = ServerManager.create(eventState);
                    if (onSiteServer != null) {
                        new ServerStartedWindow(onSiteServer.getURL());
                        startServer.setText(stopServerText);
                        serverMenu.getItems().add(0, serverStatus);
                    }else {
                        ErrorDialog.showAndWait("Failed to Start Server", "Failure", "The server failed to start. Please contact support.");
                    }
                }
            } else {
                onSiteServer.stop();
                onSiteServer = null;
                startServer.setText(startServerText);
                serverMenu.getItems().remove(serverStatus);
            }
        });

        serverMenu.getItems().add(startServer);

        var aboutMenu = new MenuItem("About");
        aboutMenu.setOnAction(e -> {
            new AboutWindow();
        });
        helpMenu.getItems().add(aboutMenu);

        menuBar.getMenus().addAll(
                optionsMenu,
                exportMenu,
                extrasMenu,
                toolsMenu,
                serverMenu,
                helpMenu);

        // Must be created before the toolbar handlers and the times table that use it.
        timingManager = new TimingManager(eventState);

        timingSetupMenu.setOnAction(e -> {
            new AutoTimingConfigWindow()
                    .show();
        });

        {
            // periodically check if the server is running
            var timer = new java.util.Timer(true);

            var task = new TimerTask() {
                // Each run increments this counter and captures a snapshot of it. A callback
                // returns early when the counter has moved on, so only the newest check acts. For
                // example, run 1 takes snapshot 1; run 2 raises the counter to 2 before run 1's
                // callback arrives; that callback then sees 1 != 2 and does nothing.
                int statusCounter = 0;

                @Override
                public void run() {
                    statusCounter++;
                    var statusCounterSnapshot = statusCounter;
                    ServerAvailableChecker.checkIsServerAvailable(status -> {
                        if (statusCounterSnapshot != statusCounter) return;
                        // When the server is available, a quiet upload (show=false) is started on
                        // every tick, whether or not changes are pending. Otherwise only the
                        // status text is refreshed, so it can show OFFLINE. Both paths go through
                        // runLater because the callback is not on the FX thread.
                        if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                            Platform.runLater(() -> doUpload(false));
                        } else {
                            Platform.runLater(MainWindow.this::updateUploadStatus);
                        }
                    });
                }
            };

            // run every 30 seconds
            timer.scheduleAtFixedRate(task, 0, 30000);
            // Without this listener, the timer would keep polling after this window closes.
            StageCloseManager.addCloseListener(stage, s -> {
                timer.cancel();
            });
        }

        // check for new entries and prompt to download them
        {
            var timer = new java.util.Timer(true);
            var task = new TimerTask() {
                int statusCounter = 0;
                // Set when new entries are found and cleared after the prompt closes. While it is
                // set, ticks still increment statusCounter but return before checking, so at most
                // one download prompt is open at a time.
                boolean isPromptOpen = false;

                @Override
                public void run() {
                    statusCounter++;
                    var statusCounterSnapshot = statusCounter;
                    if (isPromptOpen) return;

                    ServerAvailableChecker.checkIsServerAvailable(status -> {
                        if (statusCounterSnapshot != statusCounter) return;
                        if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                            Platform.runLater(() -> {
                                // Becomes the highest server id among the loaded entries. For ids
                                // 4, 9 and 7 it ends at 9; with no entries it stays at -1, so the
                                // server is asked for entries after -1.
                                Long lastEntryId = -1L;
                                for (var entry : eventState.entries) {
                                    // The return leaves only this runLater lambda, so this round's
                                    // request is skipped and the next tick tries again.
                                    if (entry.getId().id == null) {
                                        // skip the check while there are entries not yet saved on the server
                                        return;
                                    }
                                    if (lastEntryId == null || lastEntryId < entry.getId().id) {
                                        lastEntryId = entry.getId().id;
                                    }
                                }
                                try {
                                    // Authenticates with the device code and token held in
                                    // GlobalState. The callbacks may arrive off the FX thread, so
                                    // the UI work inside them is wrapped in runLater.
                                    API.instance.dormerixApiEntryApiGetEventEntriesAfterEntryAsync(
                                            GlobalState.getInstance().deviceCode,
                                            GlobalState.getInstance().token,
                                            eventState.eventId,
                                            lastEntryId,
                                            new ApiCallback<>() {
                                                @Override
                                                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                                                    Logger.log("MainWindow", "Failed to check for latest entries.");
                                                    e.printStackTrace();
                                                }

                                                @Override
                                                public void onSuccess(List<GetEventEntrySchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
                                                    Logger.log("MainWindow", "Checked for latest entries. Found: " + result.size());
                                                    if (!result.isEmpty()) {
                                                        // Set before the prompt is queued, so that a tick
                                                        // arriving in between already sees the prompt as
                                                        // open.
                                                        isPromptOpen = true;
                                                        // prompt user to download new entries
                                                        Platform.runLater(() -> {
                                                            var alert = new Alert(Alert.AlertType.CONFIRMATION);
                                                            var eventNameString = eventState.event.toString();
                                                            alert.setTitle("New Entries to Download For " + eventNameString);
                                                            alert.setHeaderText("Download New Entries?");
                                                            alert.setContentText(String.format("There are new registered entries for %s. Download them now?", eventNameString));
                                                            var alertResult = alert.showAndWait();
                                                            // The Optional is empty when the dialog closes
                                                            // without a button. In that case no download
                                                            // happens, but isPromptOpen is still cleared below.
                                                            if (alertResult.isPresent()) {
                                                                if (alertResult.get() == ButtonType.OK) {
                                                                    doDownload();
                                                                }
                                                            }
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
                                            });
                                } catch (ApiException e) {
                                    Logger.log("MainWindow", "Failed to check for latest entries.");
                                    e.printStackTrace();
                                }
                            });
                        }
                    });
                }
            };
            // First check 5000 ms after start, then every 300000 ms (5 minutes).
            timer.scheduleAtFixedRate(
                    task,
                    Duration.ofSeconds(5).toMillis(),
                    Duration.ofMinutes(5).toMillis()
            );
            StageCloseManager.addCloseListener(stage, s -> {
                timer.cancel();
            });
        }

        // Stacks the menu bar above the toolbar in the top region of the BorderPane.
        var topBox = new VBox();

        var toolbar = new ToolBar();
        toolbar.paddingProperty().set(new Insets(10));

        var eventSelectBtn = new ImageTextButton(ImageAssets.get("event"), "Open Event");
        var downloadBtn = new ImageTextButton(ImageAssets.get("download"), "Download");
        // The third argument is the initial sub-text, which updateUploadStatus later replaces.
        uploadButton = new ImageTextButton(ImageAssets.get("upload"), "Upload", buttonNothingToUploadMessage);
        var entriesBtn = new ImageTextButton(ImageAssets.get("racer"), "Entries");
        timesButton = new ImageTextButton(ImageAssets.get("chronometer"), "Times");
        var resultsBtn = new ImageTextButton(ImageAssets.get("racing-flag"), "Results");
        var openTimesWindowBtn = new ImageTextButton(ImageAssets.get("open-window-with-timer"), "New Last Time Window");
        var openAllTimesWindowBtn = new ImageTextButton(ImageAssets.get("open-window-with-timer-table"), "New Times Window");
        var openResultsWindowBtn = new ImageTextButton(ImageAssets.get("table-column"), "New Results Window");

        // Highlights whichever of the three table buttons is active, using the two colors given
        // here.
        buttonGroup = new ButtonGroup(
                List.of(entriesBtn, timesButton, resultsBtn),
                "lightgray", "darkgray"
        );

        // Grows to fill free space, pushing the three window buttons to the right end of the
        // toolbar.
        var spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        toolbar.getItems().addAll(
                eventSelectBtn, downloadBtn, uploadButton,
                entriesBtn, timesButton, resultsBtn,
                spacer,
                openTimesWindowBtn, openAllTimesWindowBtn, openResultsWindowBtn
        );

        topBox.getChildren().addAll(menuBar, toolbar);
        root.setTop(topBox);

        // Matches the entries table that start() installs as the default near its end.
        buttonGroup.setActive(entriesBtn);

        // A cached AVAILABLE status downloads at once. Any other status triggers a fresh check,
        // and its result is handled on the FX thread, where the download starts or an error dialog
        // is shown.
        downloadBtn.setOnAction((ActionEvent event) -> {
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                doDownload();
            } else {
                ServerAvailableChecker.checkIsServerAvailable(status -> {
                    if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        Platform.runLater(this::doDownload);
                    } else {
                        Platform.runLater(() -> {
                            // Not online
                            ErrorDialog.showAndWait(
                                    "Server Not Available",
                                    "Server Not Available",
                                    "The server is not available. Please check your connection and try again.");
                        });
                    }
                });
            }
        });

        // Works like Download but calls doUpload(true), so the upload window is shown.
        uploadButton.setOnAction((ActionEvent event) -> {
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                doUpload(true);
            } else {
                ServerAvailableChecker.checkIsServerAvailable(status -> {
                    if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        Platform.runLater(() -> {
                            doUpload(true);
                        });
                    } else {
                        Platform.runLater(() -> {
                            // Not online
                            ErrorDialog.showAndWait(
                                    "Server Not Available",
                                    "Server Not Available",
                                    "The server is not available. Please check your connection and try again.");
                        });
                    }
                });
            }
        });

        openTimesWindowBtn.setOnAction(e -> {
            new LastTimeWindow(eventState);
        });
        openAllTimesWindowBtn.setOnAction(e -> {
            new TimesListWindow(timingManager, eventState);
        });
        openResultsWindowBtn.setOnAction(e -> {
            new ResultsWindow(this, eventState);
        });

        // Sets the title from this window's event.
        setTitle(stage);

        // Inside this callback the parameter named eventState is the event just picked, and it
        // hides the field. So the new MainWindow below is opened for the selected event, not for
        // the current one.
        eventSelectBtn.setOnAction(e -> {
            var selector = new SelectEventWindow(eventState -> {
                // ask how to open the event, since one is already open
                var prompt = new Dialog();
                prompt.setTitle("Open Event");
                prompt.setHeaderText("Open in new window?");

                var cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.OTHER);
                var replaceButton = new ButtonType("Close Existing", ButtonBar.ButtonData.OTHER);
                var newWindowButton = new ButtonType("Open in New Window", ButtonBar.ButtonData.OTHER);

                prompt.getDialogPane().getButtonTypes().clear();
                prompt.getDialogPane().getButtonTypes().addAll(cancelButton, replaceButton, newWindowButton);

                var vbox = new VBox();
                vbox.setSpacing(10);
                vbox.getChildren().add(new Label(String.format(
                        "You already have an event open.\nHow do you want to open %s?",
                        eventState.event.toString())));
                prompt.getDialogPane().setContent(vbox);

                // Maps each custom button to a string that is compared below. Any other close
                // gives null, which ifPresent ignores.
                prompt.setResultConverter(dialogButton -> {
                    if (dialogButton == newWindowButton) {
                        return "New Window";
                    } else if (dialogButton == replaceButton) {
                        return "Replace";
                    } else if (dialogButton == cancelButton) {
                        return "Cancel";
                    }
                    return null;
                });

                prompt.showAndWait().ifPresent(result -> {
                    if (result.equals("Cancel")) {
                        prompt.close();
                    } else {
                        // Replace closes this stage first, which fires its close listeners and
                        // stops its timers and subscriptions. New Window keeps both windows open.
                        if (result.equals("Replace")) {
                            StageCloseManager.close(stage);
                        }
                        new MainWindow(eventState).start();
                    }
                });
            });
            selector.showWindow();
        });
        // Each table button shows its table, marks the button active and then reloads the table
        // from the model, so a table shown again also reflects changes made while it was hidden.
        entriesBtn.setOnAction(e -> {
            set(getEntriesTable());
            buttonGroup.setActive(entriesBtn);
            entriesTable.update(eventState);
        });
        timesButton.setOnAction(e -> {
            set(getTimesTable());
            buttonGroup.setActive(timesButton);
            timesTable.update(eventState);
        });
        resultsBtn.setOnAction(e -> {
            set(getResultsTable());
            buttonGroup.setActive(resultsBtn);
            resultsTable.update(eventState);
        });

        // Hidden until setLoading(true), for example during a download.
        loadingIndicator.setVisible(false);

        // The scene must exist before the first table is built, because the table constructors
        // take it.
        scene = new Scene(root);
        stage.setScene(scene);

        progressText = new Label("");
        progressBar.setPadding(new Insets(5));
        progressBar.setMinWidth(200);
        progressText.setStyle("-fx-font-size: 10px;");

        var showUploadStatusBtn = new Button("Show Upload Status");
        showUploadStatusBtn.setStyle("-fx-font-size: 12px;");
        showUploadStatusBtn.setPadding(new Insets(6));
        // Reuses the same UploadWindow that the background uploads use.
        showUploadStatusBtn.setOnAction(e -> {
            if (uploadWindow == null) {
                uploadWindow = new UploadWindow(eventState);
            }
            uploadWindow.showWindow();
        });

        // Puts the status text on top of the progress bar, both centered.
        var spinnerOverUploadProgressBar = new StackPane(progressBar, progressText);
        StackPane.setAlignment(progressBar, Pos.CENTER);
        StackPane.setAlignment(progressText, Pos.CENTER);
        spinnerOverUploadProgressBar.setAlignment(Pos.BASELINE_RIGHT);

        bottomRightButtons = new VBox(5, spinnerOverUploadProgressBar, showUploadStatusBtn);
        bottomRightButtons.setPadding(new Insets(10));
        HBox.setHgrow(showUploadStatusBtn, Priority.NEVER);
        HBox.setHgrow(spinnerOverUploadProgressBar, Priority.NEVER);
        bottomRightButtons.setAlignment(Pos.CENTER);

        // Padded 10 px on the left and right and 5 px at the bottom. It stays empty until set()
        // fills it.
        bottom = new HBox();
        bottom.setPadding(new Insets(0, 10, 5, 10));
        root.setBottom(bottom);

        stage.show();
        // Maximized after show(), once the stage is on screen.
        stage.setMaximized(true);

        // default table
        set(getEntriesTable());

        populateTables();
        updateUploadStatus();

        // Subscribing last means the bus listener's calls to updateUploadStatus find progressText
        // and uploadButton already built.
        setupEventBus();
    }

    /**
     * Brings the window forward, shows the times table and marks its button active. It reloads the
     * table from the model before scrolling, so the given run can be found in the current rows.
     */
    public void switchToRunResultSelected(UIRunResult run) {
        stage.toFront();
        var table = getTimesTablePopulated();
        set(table);
        buttonGroup.setActive(timesButton);
        table.update(eventState);
        table.scrollToAndSelect(run);
    }

    /**
     * With no pending changes, the text is "OFFLINE" only when the status is NOT_AVAILABLE; any
     * other status gives the nothing-to-upload message. With pending changes, 1 gives "1 change to
     * upload" and 3 while offline gives "3 changes to upload (offline)". requireNonNull throws
     * right away if the model is null.
     */
    private void updateUploadStatus() {
        int unsavedChanges = Objects.requireNonNull(eventState).getUnsavedDataEventCount();
        if (unsavedChanges == 0) {
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
                progressText.setText("OFFLINE");
            } else {
                progressText.setText(progressBarNothingToUploadMessage);
            }
            uploadButton.setSubText(buttonNothingToUploadMessage);
        } else {
            String labelStr = String.format("%s %s to upload", unsavedChanges, unsavedChanges == 1 ? "change" : "changes");
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
                labelStr += " (offline)";
            }

            progressText.setText(labelStr);
            uploadButton.setSubText("Upload Scheduled");
        }
    }

    /**
     * Every bus event refreshes the status text. Adding, editing or deleting a penalty or a run
     * result while the server is available also schedules a quiet upload one second later. Each
     * such event gets its own one-shot daemon timer, so a burst of edits schedules several
     * uploads.
     */
    private void setupEventBus() {
        Callback<AppEvent> busListener = e -> {
            updateUploadStatus();
            switch (e.type) {
                case AddPenalty:
                case EditPenalty:
                case DeletePenalty:
                case AddRunResult:
                case EditRunResult:
                case DeleteRunResult: {
                    if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        // Schedule a timer task for doUpload(false) after a delay of 1 second
                        new java.util.Timer(true).schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                        // The timer thread is not the FX thread, so the upload is
                                        // handed to runLater.
                                        Platform.runLater(() -> doUpload(false));
                                    }
                                },
                                1000 // Delay in milliseconds (1 second)
                        );
                    }
                    break;
                }
                default:
                    break;
            }
        };
        // Subscribed on the shared event bus in GlobalState. The close listener below is what
        // unsubscribes it.
        GlobalState.getInstance().eventBus.subscribe(busListener);
        // The observers list is reached through the class, not an instance, so every open window's
        // observer is notified of every upload. Message, failure and success callbacks all just
        // refresh the status text.
        AppRequestCallback uploadObserver = new AppRequestCallback() {

            @Override
            public void setProgress(float progress) {
                MainWindow.this.setProgress(progress);
                // Once progress reaches 100, the bar is reset to 0 on the FX thread after 2.5 s so
                // it does not stay full.
                if (progress >= 100.0f) {
                    // set progress to 0 after 2.5 seconds
                    new java.util.Timer(true).schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    Platform.runLater(() -> MainWindow.this.setProgress(0));
                                }
                            },
                            2500 // Delay in milliseconds
                    );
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
        // Removed again when the stage closes.
        AppStateUploadRequest.observers.add(uploadObserver);

        // Only this window's listeners go; other open windows keep theirs.
        StageCloseManager.addCloseListener(stage, s -> {
            GlobalState.getInstance().eventBus.unsubscribe(busListener);
            AppStateUploadRequest.observers.remove(uploadObserver);
        });
    }

    /**
     * If the given table is already current, its shortcuts are turned off and then back on, so
     * they end up enabled. The loading indicator is moved into the new container, because a node
     * can have only one parent.
     */
    private void set(BaseTable table) {
        if (currentTable != null) {
            currentTable.setShortcutsEnabled(false);
        }
        table.setShortcutsEnabled(true);

        // A new StackPane per switch puts the window's loading indicator over the table.
        var cont = new StackPane(table);
        cont.getChildren().add(loadingIndicator);
        root.setCenter(cont);

        // Tables may have no toolbar. In that case the spacer alone pushes the upload controls to
        // the right.
        var toolbar = table.getToolbar();

        var spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        if (toolbar != null) {
            toolbar.setPadding(new Insets(5));

            // Clearing first detaches bottomRightButtons, so it can be added again in the same
            // call.
            bottom.getChildren().clear();
            bottom.getChildren().addAll(toolbar, spacer, bottomRightButtons);

            StackPane.setAlignment(toolbar, Pos.CENTER_LEFT);
            StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
        } else {
            bottom.getChildren().clear();
            bottom.getChildren().addAll(spacer, bottomRightButtons);

            StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
        }

        // Recorded last, so the next call can turn off this table's shortcuts.
        currentTable = table;
    }

    /**
     * The indicator overlays whichever table is shown, because set() moves it into each new
     * container.
     */
    public void setLoading(boolean loading) {
        loadingIndicator.setVisible(loading);
    }

    /**
     * The loading indicator stays on from the start of the download until the download callback
     * runs. That callback clears it and refreshes the tables already created.
     */
    public void doDownload() {
        var dlWindow = new DownloadWindow(eventState);
        dlWindow.showWindow();
        setLoading(true);
        dlWindow.download(result -> {
            setLoading(false);
            populateTables();
        }, true);
    }

    /**
     * Pass false for background uploads, which then run without opening the window. The window's
     * text and its close method are passed to upload() as the completion action.
     */
    public void doUpload(boolean show) {
        if (uploadWindow == null) {
            uploadWindow = new UploadWindow(eventState);
        }
        if (show) uploadWindow.showWindow();
        uploadWindow.upload("Upload Success - Close", uploadWindow::close);
    }

    /**
     * Creates the table without filling it, because each caller that uses this getter calls update
     * right after.
     */
    private EntriesTable getEntriesTable() {
        if (entriesTable == null) {
            entriesTable = new EntriesTable(scene, eventState);
        }
        return entriesTable;
    }

    /**
     * Fills the table only when it is first created. An existing table is already kept current by
     * populateTables and the button handlers.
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
            // ResultsTable receives this window rather than the scene, which lets it call back
            // into MainWindow.
            resultsTable = new ResultsTable(this);
        }
        return resultsTable;
    }

    private ResultsTable getResultsTablePopulated() {
        if (resultsTable == null) {
            resultsTable = new ResultsTable(this);
            resultsTable.update(eventState);
        }
        return resultsTable;
    }

    /**
     * Refreshes only the tables that already exist. Tables created later are filled by their
     * button handlers or by the *Populated getters.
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
     * For an event whose toString is "Round 3", the title becomes "Trackside Timer - Round 3".
     * With no model or no event, only the base title is used.
     */
    private void setTitle(Stage stage) {
        if (eventState != null && eventState.event != null) {
            var eventName = eventState.event.toString();
            stage.setTitle("Trackside Timer - " + eventName);
        } else {
            stage.setTitle("Trackside Timer");
        }
    }


    /**
     * Passes the value straight to the bar. The upload observer also calls this with 0 to reset
     * it.
     */
    public void setProgress(float progress) {
        progressBar.setProgress(progress);
    }


}
