/*
 * Builds and runs the main window for one event: a menu bar, a toolbar, a centre area that
 * switches between the entries, times and results tables, and a bottom strip showing upload
 * progress and status. start() must be called once after construction. It creates the stage, wires
 * the handlers, and starts two daemon timers: one checks the server every 30 s and triggers
 * background uploads, and one checks for new entries every 5 min after a 5 s delay. It also
 * subscribes to the global event bus and the upload observers, and registers close listeners that
 * cancel or unsubscribe all of these. The three tables are created lazily and shared by the
 * toolbar buttons, the export menu and switchToRunResultSelected, and populateTables refreshes
 * only the ones that exist. Downloads go through a new DownloadWindow each time, and uploads go
 * through one lazily created, reused UploadWindow.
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
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The stage, scene, buttons, progress label and bottom strip are assigned only inside start(), so
 * switchToRunResultSelected and the status refresh need start() to have run first.
 */
public class MainWindow {

    /**
     * Assigned in start() before any table is built, because EntriesTable and TimesTable take the
     * scene in their constructors.
     */
    private Scene scene;
    private final BorderPane root = new BorderPane();
    private final MenuBar menuBar = new MenuBar();
    /**
     * One indicator per MainWindow. A JavaFX node has only one parent, so each set() call moves it
     * into the newest centre stack.
     */
    private final ProgressIndicator loadingIndicator = new ProgressIndicator();
    private final ProgressBar progressBar = new ProgressBar(0);
    /**
     * The table now shown in the centre. set() turns its shortcuts off before enabling the next
     * table's, so only the visible table has shortcuts enabled.
     */
    private BaseTable currentTable;
    /**
     * Each of the three tables stays null until its getter first runs, and populateTables skips
     * any that are still null.
     */
    private EntriesTable entriesTable;
    private TimesTable timesTable;
    private ResultsTable resultsTable;
    private Label progressText;
    /**
     * Sub-text shown on the upload button when the event state reports zero unsaved changes.
     */
    private static final String buttonNothingToUploadMessage = "No Changes";
    /**
     * Progress label text for zero unsaved changes while the server is not known to be offline.
     */
    private static final String progressBarNothingToUploadMessage = "Nothing to upload...";
    private final EventState eventState;
    private ImageTextButton uploadButton;
    /**
     * Built once in start() and re-added to the bottom strip by every set() call, after the
     * strip's children are cleared.
     */
    private VBox bottomRightButtons;
    private HBox bottom;
    /**
     * Created by the first upload or by the first click on Show Upload Status, then reused, so
     * background uploads and the user share one window.
     */
    private UploadWindow uploadWindow;
    /**
     * Highlights whichever of the entries, times or results buttons matches the table in the
     * centre.
     */
    private ButtonGroup buttonGroup;

    /**
     * Kept as a field so switchToRunResultSelected can mark the times view as active.
     */
    private ImageTextButton timesButton;
    private Stage stage;
    /**
     * Created in start() and shared by the times table and every TimesListWindow opened from this
     * window.
     */
    private TimingManager timingManager;

    /**
     * Only stores the event state. Nothing is built or shown until start().
     */
    public MainWindow(EventState eventState) {
        this.eventState = eventState;
    }

    public void start() {

        this.stage = StageProvider.createStage();

        var timingInterface = GlobalState.getInstance().autoTimingConfig != null
                ? GlobalState.getInstance().autoTimingConfig.getTimingInterface() : null;

        Menu menuOptions = new Menu("Options");
        Menu menuExport = new Menu("Export");
        Menu menuExtras = new Menu("Extras");
        Menu menuHelp = new Menu("Help");

        // Options menu
        MenuItem menuTimingDeviceSetup = new MenuItem("Timing Device Setup");
        MenuItem menuLogout = new MenuItem("Reset & Logout");
        // Hands this window's stage to the logout routine.
        menuLogout.setOnAction(event -> Logout.resetAndLogout(stage));
        menuOptions.getItems().addAll(menuTimingDeviceSetup, menuLogout);

        // Export menu
        MenuItem menuExportEntries = new MenuItem("Export Entries");
        MenuItem menuExportTimes = new MenuItem("Export Times");
        MenuItem menuExportResults = new MenuItem("Export Results");
        // The file name is built from the event's toString(), for example "entries-<event>.csv".
        // The populated getter builds and fills a table that was never opened, so the export is
        // not empty.
        menuExportEntries.setOnAction(event -> Exporter.doExport(
                stage,
                "Save Entries",
                String.format("entries-%s.csv", eventState.event),
                eventState,
                List.of(this.getEntriesTablePopulated().tableView)));
        menuExportTimes.setOnAction(event -> Exporter.doExport(
                stage,
                "Save Times",
                String.format("times-%s.csv", eventState.event),
                eventState,
                List.of(this.getTimesTablePopulated().tableView)));
        // The results view may hold several table views; all of them are copied into a new list
        // for export.
        menuExportResults.setOnAction(event -> Exporter.doExport(
                stage,
                "Save Results",
                String.format("results-%s.csv", eventState.event),
                eventState,
                new ArrayList<>(this.getResultsTablePopulated().getTableViews())));
        menuExport.getItems().addAll(
                menuExportEntries,
                menuExportTimes,
                menuExportResults);

        // Extras menu
        MenuItem menuFunStats = new MenuItem("Fun Stats");
        menuFunStats.setOnAction(event -> new FunStatsWindow(eventState));
        menuExtras.getItems().addAll(menuFunStats);

        // Help menu
        MenuItem menuAbout = new MenuItem("About");
        menuAbout.setOnAction(event -> new AboutWindow());
        menuHelp.getItems().addAll(menuAbout);

        menuBar.getMenus().addAll(menuOptions, menuExport, menuExtras, menuHelp);

        // Must exist before the times table or any TimesListWindow is created, since both receive
        // it.
        timingManager = new TimingManager(eventState);

        menuTimingDeviceSetup.setOnAction(event -> {
            var timingSetupScreen = new AutoTimingConfigWindow();
            timingSetupScreen.show();
        });

        // A daemon timer, so it does not keep the JVM running. The first check runs immediately
        // and then every 30000 ms.
        var statusTimer = new Timer(true);
        statusTimer.scheduleAtFixedRate(new TimerTask() {
            // Each tick increments the counter, and the callback captures the value at request
            // time. A reply is acted on only if no later tick has started: if tick 3's reply
            // arrives after tick 4 began, 3 != 4 and the reply is dropped.
            int statusCounter = 0;
            @Override
            public void run() {
                statusCounter++;
                int statusCounterCopy = statusCounter;
                // The checker's callback and this timer thread are not the JavaFX thread, so all
                // UI work is passed to Platform.runLater.
                ServerAvailableChecker.checkIsServerAvailable(status -> {
                    if (statusCounterCopy == statusCounter) {
                        if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                            // When the server is available, a background upload runs without
                            // showing the upload window. Otherwise only the status text is
                            // refreshed so the offline state shows.
                            Platform.runLater(() -> MainWindow.this.doUpload(false));
                        } else {
                            Platform.runLater(() -> MainWindow.this.updateUploadStatus());
                        }
                    }
                });
            }
        }, 0, 30000);

        // Stops the status polling when this window's stage closes.
        StageCloseManager.addCloseListener(stage, stage -> {
            statusTimer.cancel();
        });

        // Check for new entries that haven't been downloaded to the device yet.
        var promptTimer = new Timer(true);
        promptTimer.scheduleAtFixedRate(new TimerTask() {
            // Uses the same stale-reply counter as the status timer.
            int statusCounter = 0;
            // Set just before the confirmation dialog is queued and cleared after it closes, so no
            // new check starts while the user is being asked.
            boolean isPromptOpen = false;
            @Override
            public void run() {
                statusCounter++;
                int statusCounterCopy = statusCounter;
                if (isPromptOpen) return;

                ServerAvailableChecker.checkIsServerAvailable(status -> {
                    // A stale reply or an unavailable server ends this tick without contacting the
                    // entries API.
                    if (statusCounterCopy != statusCounter || status != ServerAvailableChecker.ServerStatus.AVAILABLE) return;

                    Platform.runLater(() -> {
                        // Finds the highest entry id held locally, starting from -1. With ids 4, 9
                        // and 7 the result is 9. With no entries, the request asks for everything
                        // after -1. If any entry has no id yet, the return skips the check for
                        // this tick.
                        Long latestId = -1L;
                        for (var entry : eventState.entries) {
                            if (entry.getId().id == null) return;
                            if (latestId != null && latestId >= entry.getId().id) continue;

                            latestId = entry.getId().id;
                        }

                        try {
                            // Asks the server for this event's entries registered after latestId,
                            // using the global device code and token.
                            API.instance.dormerixApiEntryApiGetEventEntriesAfterEntryAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, eventState.eventId, latestId, new ApiCallback<List<GetEventEntrySchema>>() {
                                @Override
                                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                                    Logger.log("MainWindow", "Failed to check for latest entries.");
                                    e.printStackTrace();
                                }

                                @Override
                                public void onSuccess(List<GetEventEntrySchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
                                    Logger.log("MainWindow", "Checked for latest entries. Found: " + result.size());

                                    // An empty result means nothing new, so no prompt is shown.
                                    if (result.isEmpty()) return;
                                    isPromptOpen = true;

                                    // The dialog must run on the JavaFX thread. showAndWait blocks
                                    // until the user answers, and only OK starts a download.
                                    Platform.runLater(() -> {
                                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                                        var eventName = eventState.event.toString();
                                        alert.setTitle("New Entries to Download For " + eventName);
                                        alert.setHeaderText("Download New Entries?");
                                        alert.setContentText(String.format("There are new registered entries for %s. Download them now?", eventName));
                                        var response = alert.showAndWait();
                                        if (response.isPresent() && response.get() == ButtonType.OK) {
                                            MainWindow.this.doDownload();
                                        }

                                        isPromptOpen = false;
                                    });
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
                });
            }
        }, Duration.ofSeconds(5).toMillis(), Duration.ofMinutes(5).toMillis());

        StageCloseManager.addCloseListener(stage, stage -> {
            promptTimer.cancel();
        });

        VBox menuAndToolBar = new VBox();

        ToolBar toolBar = new ToolBar();
        toolBar.paddingProperty().set(new Insets(10));

        final var openEventButton = new ImageTextButton(ImageAssets.get("event"), "Open Event");
        final var downloadButton = new ImageTextButton(ImageAssets.get("download"), "Download");
        // The third argument is the initial sub-text, which matches the no-changes state until the
        // first status refresh.
        this.uploadButton = new ImageTextButton(ImageAssets.get("upload"), "Upload", buttonNothingToUploadMessage);
        final var entriesButton = new ImageTextButton(ImageAssets.get("racer"), "Entries");
        this.timesButton = new ImageTextButton(ImageAssets.get("chronometer"), "Times");
        final var resultsButton = new ImageTextButton(ImageAssets.get("racing-flag"), "Results");
        final var openLastTimeWindowButton = new ImageTextButton(ImageAssets.get("open-window-with-timer"), "New Last Time Window");
        final var openTimesWindowButton = new ImageTextButton(ImageAssets.get("open-window-with-timer-table"), "New Times Window");
        final var openResultsWindowButton = new ImageTextButton(ImageAssets.get("table-column"), "New Results Window");

        // Only these three view buttons take part in the highlight group. The window-opening
        // buttons do not.
        buttonGroup = new ButtonGroup(List.of(entriesButton, timesButton, resultsButton), "lightgray", "darkgray");

        // Grows to fill the free toolbar width, pushing the three "New ... Window" buttons to the
        // right edge.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        toolBar.getItems().addAll(
                openEventButton,
                downloadButton,
                uploadButton,
                entriesButton,
                timesButton,
                resultsButton,
                spacer,
                openLastTimeWindowButton,
                openTimesWindowButton,
                openResultsWindowButton
        );

        menuAndToolBar.getChildren().addAll(menuBar, toolBar);

        root.setTop(menuAndToolBar);

        // Entries is marked active to match the entries table that start() places in the centre
        // further down.
        buttonGroup.setActive(entriesButton);

        // If the last known status is AVAILABLE, the download runs at once. Otherwise a fresh
        // check decides between downloading and an error dialog.
        downloadButton.setOnAction(event -> {
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                MainWindow.this.doDownload();
            } else {
                ServerAvailableChecker.checkIsServerAvailable(status -> {
                    if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        Platform.runLater(MainWindow.this::doDownload);
                    } else {
                        Platform.runLater(() -> {
                            ErrorDialog.showAndWait("Server Not Available",
                                    "Server Not Available",
                                    "The server is not available. Please check your connection and try again.");
                        });
                    }
                });
            }
        });
        // Same flow as download, but the upload window is shown to the user.
        uploadButton.setOnAction(event -> {
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                MainWindow.this.doUpload(true);
            } else {
                ServerAvailableChecker.checkIsServerAvailable(status -> {
                    if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        Platform.runLater(() -> MainWindow.this.doUpload(true));
                    } else {
                        Platform.runLater(() -> {
                            ErrorDialog.showAndWait("Server Not Available",
                                    "Server Not Available",
                                    "The server is not available. Please check your connection and try again.");
                        });
                    }
                });
            }
        });
        openLastTimeWindowButton.setOnAction(event -> {
           new LastTimeWindow(eventState);
        });
        openTimesWindowButton.setOnAction(event -> {
           new TimesListWindow(this.timingManager, eventState);
        });
        openResultsWindowButton.setOnAction(event -> {
           new ResultsWindow(this, eventState);
        });

        setTitle(stage);

        openEventButton.setOnAction(event -> {
            // The callback receives the EventState chosen in the event selector.
            final var selectEventWindow = new SelectEventWindow(selected -> {
                // If we already have an event open, ask the user if they want to open this in a new window or to close this one.
                Dialog dialog = new Dialog();
                dialog.setTitle("Open Event");
                dialog.setHeaderText("Open in new window?");

                ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.OTHER);
                ButtonType closeExistingButton = new ButtonType("Close Existing", ButtonBar.ButtonData.OTHER);
                ButtonType openNewWindowButton = new ButtonType("Open in New Window", ButtonBar.ButtonData.OTHER);

                // The default button types are cleared so only the three custom choices appear.
                dialog.getDialogPane().getButtonTypes().clear();
                dialog.getDialogPane().getButtonTypes().addAll(cancelButton, closeExistingButton, openNewWindowButton);

                VBox dialogVerticalLayout = new VBox();
                dialogVerticalLayout.setSpacing(10);
                dialogVerticalLayout.getChildren().add(new Label(String.format("You already have an event open.\nHow do you want to open %s?", selected.event.toString())));

                dialog.getDialogPane().setContent(dialogVerticalLayout);

                // Maps each custom button to a string. Any other way of closing yields null, so
                // the Optional is empty and nothing happens.
                dialog.setResultConverter((buttonType) -> {
                    if (buttonType == openNewWindowButton)
                        return "New Window";
                    else if (buttonType == closeExistingButton)
                        return "Replace";
                    else if (buttonType == cancelButton)
                        return "Cancel";
                    else
                        return null;
                });

                dialog.showAndWait().ifPresent((result) -> {
                    if (result.equals("Cancel")) {
                        dialog.close();
                        return;
                    }

                    if (result.equals("Replace")) {
                        // Closes this window through StageCloseManager, the same manager its close
                        // listeners are registered with, before the new window opens.
                        StageCloseManager.close(stage);
                    }

                    // Both "Replace" and "New Window" start a fresh MainWindow for the selected
                    // event.
                    MainWindow mainWindow = new MainWindow(selected);
                    mainWindow.start();
                });
            });
            selectEventWindow.showWindow();
        });

        // Each view button swaps the centre table, moves the highlight, and refreshes that table
        // from the event state every time it is clicked.
        entriesButton.setOnAction((event) -> {
            set(getEntriesTable());
            buttonGroup.setActive(entriesButton);
            entriesTable.update(eventState);
        });
        timesButton.setOnAction((event) -> {
            set(getTimesTable());
            buttonGroup.setActive(timesButton);
            timesTable.update(eventState);
        });
        resultsButton.setOnAction((event) -> {
            set(getResultsTable());
            buttonGroup.setActive(resultsButton);
            resultsTable.update(eventState);
        });

        // Hidden until setLoading(true), which doDownload calls while a download is running.
        loadingIndicator.setVisible(false);

        scene = new Scene(root);
        stage.setScene(scene);

        // Created after the scene exists. updateUploadStatus writes into this label, so it must
        // exist before the first status refresh.
        progressText = new Label("");

        progressBar.setPadding(new Insets(5));
        progressBar.setMinWidth(200);
        progressText.setStyle("-fx-font-size: 10px;");

        var showUploadStatusButton = new Button("Show Upload Status");
        showUploadStatusButton.setStyle("-fx-font-size: 12px;");
        showUploadStatusButton.setPadding(new Insets(6));
        // Uses the same shared upload window as doUpload, creating it on first use.
        showUploadStatusButton.setOnAction(event -> {
            if (uploadWindow == null) {
                uploadWindow = new UploadWindow(eventState);
            }
            uploadWindow.showWindow();
        });

        // Overlays the status text on the progress bar.
        var progressStack = new StackPane(progressBar, progressText);
        StackPane.setAlignment(progressBar, Pos.CENTER);
        StackPane.setAlignment(progressText, Pos.CENTER);
        progressStack.setAlignment(Pos.BASELINE_RIGHT);

        bottomRightButtons = new VBox(5, progressStack, showUploadStatusButton);
        bottomRightButtons.setPadding(new Insets(10));
        HBox.setHgrow(showUploadStatusButton, Priority.NEVER);
        HBox.setHgrow(progressStack, Priority.NEVER);
        bottomRightButtons.setAlignment(Pos.CENTER);

        // Starts empty. set() fills it with the current table's toolbar, a spacer and the status
        // controls.
        bottom = new HBox();
        bottom.setPadding(new Insets(0, 10, 5, 10));
        root.setBottom(bottom);
        // The stage is shown first and then maximized.
        stage.show();
        stage.setMaximized(true);

        set(getEntriesTable());
        // At this point only the entries table has been created, so only it is filled.
        populateTables();
        // Sets the initial status text before any timer or bus event can change it.
        updateUploadStatus();

        // Subscribed last, once every control the listeners touch already exists.
        setupEventBus();
    }

    /**
     * Used to jump to a run result: brings the stage forward, shows the times table, and selects
     * the row. The table is refreshed before scrolling so the row is present.
     */
    public void switchToRunResultSelected(UIRunResult result) {
        stage.toFront();
        TimesTable table = getTimesTablePopulated();
        set(table);
        buttonGroup.setActive(timesButton);
        table.update(eventState);
        table.scrollToAndSelect(result);
    }

    /**
     * Builds the status text from the unsaved count. With 0 changes the label shows "OFFLINE" only
     * when the status is NOT_AVAILABLE; any other status shows the nothing-to-upload text. With 1
     * change it shows "1 change to upload", and with 3 changes offline it shows "3 changes to
     * upload (offline)". Throws NullPointerException if the event state is null.
     */
    private void updateUploadStatus() {
        int changes = Objects.requireNonNull(eventState).getUnsavedDataEventCount();
        if (changes == 0) {
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
                progressText.setText("OFFLINE");
            } else {
                progressText.setText(progressBarNothingToUploadMessage);
            }
            uploadButton.setSubText(buttonNothingToUploadMessage);
        } else {
            String message = String.format("%s %s to upload", changes, (changes == 1) ? "change" : "changes");
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
                message += " (offline)";
            }
            progressText.setText(message);
            uploadButton.setSubText("Upload Scheduled");
        }
    }

    private void setupEventBus() {
        // Every bus event refreshes the status text. Penalty and run-result changes also schedule
        // a background upload 1000 ms later, but only if the last known status is AVAILABLE. Each
        // such event gets its own one-shot daemon timer.
        Callback<AppEvent> busListener = event -> {
            updateUploadStatus();
            switch (event.type) {
                case AddPenalty, EditPenalty, DeletePenalty,
                        AddRunResult, DeleteRunResult, EditRunResult -> {
                    if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        new Timer(true).schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Platform.runLater(() -> {
                                    MainWindow.this.doUpload(false);
                                });
                            }
                        }, 1000);
                    }
                }
            }
        };
        GlobalState.getInstance().eventBus.subscribe(busListener);

        AppRequestCallback uploadObserver = new AppRequestCallback() {
            @Override
            public void setProgress(float progress) {
                // The value is passed to the progress bar as-is.
                MainWindow.this.setProgress(progress);
                // At 100 or more the bar is reset to empty on the FX thread 2.5 s later.
                if (progress >= 100) {
                    // A one-shot daemon timer drives the reset, and the reset itself is applied on
                    // the JavaFX thread.
                    new Timer(true).schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Platform.runLater(() -> MainWindow.this.setProgress(0.0f));
                        }
                    }, 2500);
                }
            }

            @Override
            public void sendMessage(String s) {
                // Messages, failures and successes all only refresh the status text from the event
                // state.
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
        // The observer list is static and shared by all windows, which is why each window removes
        // its own observer on close.
        AppStateUploadRequest.observers.add(uploadObserver);

        // Only this window's listeners go; other open windows keep theirs.
        StageCloseManager.addCloseListener(stage, s -> {
            GlobalState.getInstance().eventBus.unsubscribe(busListener);
            AppStateUploadRequest.observers.remove(uploadObserver);
        });
    }

    /**
     * Shows a table in the centre and rebuilds the bottom strip around the table's own toolbar,
     * when it has one.
     */
    private void set(BaseTable table) {
        if (currentTable != null) {
            currentTable.setShortcutsEnabled(false);
        }
        table.setShortcutsEnabled(true);
        // The table sits under the window's loading indicator in a fresh stack.
        StackPane stack = new StackPane(table);
        stack.getChildren().add(loadingIndicator);
        root.setCenter(stack);
        // A spacer between the table's toolbar and the status controls pushes the status controls
        // to the right. Without a toolbar, only the spacer and the status controls are added.
        var toolbar = table.getToolbar();
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        if (toolbar != null) {
            toolbar.setPadding(new Insets(5));
            bottom.getChildren().clear();
            bottom.getChildren().addAll(toolbar, spacer, bottomRightButtons);
            StackPane.setAlignment(toolbar, Pos.CENTER_LEFT);
            StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
        } else {
            bottom.getChildren().clear();
            bottom.getChildren().addAll(spacer, bottomRightButtons);
            StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
        }
        currentTable = table;
    }

    /**
     * Toggles visibility of the single loading indicator that set() places over the current table.
     */
    public void setLoading(boolean loading) {
        loadingIndicator.setVisible(loading);
    }

    /**
     * Shows a new download window and the loading indicator. When the download callback fires, the
     * indicator is hidden and every table created so far is refreshed, whatever the success flag.
     */
    public void doDownload() {
        final var downloadWindow = new DownloadWindow(eventState);
        downloadWindow.showWindow();
        MainWindow.this.setLoading(true);
        downloadWindow.download((success) -> {
            MainWindow.this.setLoading(false);
            MainWindow.this.populateTables();
        }, true);
    }

    /**
     * Background callers pass false: the upload window is created if needed but not shown, and the
     * upload still starts. The success label and the window's own close method are passed along
     * with it.
     */
    public void doUpload(boolean showToUser) {
        if (uploadWindow == null) {
            uploadWindow = new UploadWindow(eventState);
        }
        if (showToUser) {
            uploadWindow.showWindow();
        }
        uploadWindow.upload("Upload Success - Close", uploadWindow::close);
    }

    /**
     * Creates the table empty on first use. Callers that show it call update() themselves.
     */
    private EntriesTable getEntriesTable() {
        if (entriesTable == null) {
            entriesTable = new EntriesTable(scene, eventState);
        }
        return entriesTable;
    }

    /**
     * Fills the table only when it is first created. An existing table is returned without a
     * refresh.
     */
    private EntriesTable getEntriesTablePopulated() {
        if (entriesTable == null) {
            entriesTable = new EntriesTable(scene, eventState);
            entriesTable.update(eventState);
        }
        return entriesTable;
    }

    /**
     * Creates the times table empty on first use, with the shared timing manager.
     */
    private TimesTable getTimesTable() {
        if (timesTable == null) {
            timesTable = new TimesTable(timingManager, scene, eventState);
        }
        return timesTable;
    }

    /**
     * Like getEntriesTablePopulated: fills only on creation and returns an existing table as it
     * stands.
     */
    private TimesTable getTimesTablePopulated() {
        if (timesTable == null) {
            timesTable = new TimesTable(timingManager, scene, eventState);
            timesTable.update(eventState);
        }
        return timesTable;
    }

    /**
     * Creates the results table empty on first use. It receives this window rather than the scene.
     */
    private ResultsTable getResultsTable() {
        if (resultsTable == null) {
            resultsTable = new ResultsTable(this);
        }
        return resultsTable;
    }

    /**
     * Fills the results table only on creation, for export callers that may never have opened the
     * view.
     */
    private ResultsTable getResultsTablePopulated() {
        if (resultsTable == null) {
            resultsTable = new ResultsTable(this);
            resultsTable.update(eventState);
        }
        return resultsTable;
    }

    /**
     * Refreshes only the tables already created. The others are filled when first created.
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
     * Adds the event's text to the title when an event is present, and falls back to the plain
     * title when the event state or its event is null.
     */
    private void setTitle(Stage stage) {
        if (eventState != null && eventState.event != null) {
            stage.setTitle("Sideways Data - " + eventState.event.toString());
        } else {
            stage.setTitle("Sideways Data");
        }
    }

    /**
     * Public so the upload observer, and anything holding this window, can set the bar's value
     * directly.
     */
    public void setProgress(float v) {
        progressBar.setProgress(v);
    }

}
