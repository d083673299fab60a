/*
 * Shows an event's run results in an editable JavaFX table, with a filter and status bar above it
 * and a toolbar of add and queue buttons and a message line below it. Each cell edit writes into
 * the UIRunResult, is saved through AppEvent with the event state, and the row is redrawn by
 * putting the same object back into the list. Auto-timed runs get a queueOrder and count as cars
 * on course until they have a duration; the TimingManager gets this table at construction and is
 * refreshed after queue reorders. The items list is shared with TimesFilter, and every change to
 * it refreshes the status counts.
 */
package com.dormerix.timer.mainwindow_components;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.mainwindow_components.cells.IntegerFieldCellFactory;
import com.dormerix.timer.mainwindow_components.cells.TextCellFactory;
import com.dormerix.timer.mainwindow_components.cells.UIEventEntryStringConverter;
import com.dormerix.timer.mainwindow_components.columns.DateColumn;
import com.dormerix.timer.mainwindow_components.columns.RunResultsPenaltiesColumn;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.Durations;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;
import com.dormerix.timer.ui.ParsedTime;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.StatBar;
import com.dormerix.timer.ui.TimesFilter;
import com.dormerix.timer.windows.AddTimeWindow;
import com.dormerix.timer.windows.AutoTimingConfigWindow;
import com.dormerix.timer.windows.BaseTable;
import com.dormerix.timer.windows.EntryPromptDialog;
import com.dormerix.timer.windows.PenaltyWindowManager;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.converter.DefaultStringConverter;

/**
 * Extends BaseTable, supplying shortcut toggling and the bottom toolbar through its two overrides.
 */
public class TimesTable extends BaseTable {

    public final TableView<UIRunResult> tableView = new TableView<>();
    /**
     * Backing list bound to the table at construction; the filter, the add and queue actions and
     * the change listener all work on this list.
     */
    private final ObservableList<UIRunResult> items = FXCollections.observableArrayList();
    private final TimesFilter timesFilter;
    /**
     * Status segments are keyed by StatBarItem, so setting a key again replaces that segment's
     * text.
     */
    private final StatBar<StatBarItem> statBar = new StatBar<>();
    /**
     * Not final because update swaps in a new state; the methods outside the constructor read this
     * field.
     */
    private EventState eventState;
    private final VBox bottomToolbar;
    /**
     * Choices offered by the Entry combo box; populateEntries replaces its contents in place so
     * the bound cells see the new list.
     */
    private final ObservableList<UIEventEntry> entriesList = FXCollections.observableArrayList();
    private final ShortcutManager shortcutManager;
    private final Label bottomMessageLabel;
    /**
     * Twelve-hour clock with an AM/PM marker, used only to stamp bottom messages.
     */
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("hh:mm:ss a");
    private final TimingManager timingManager;
    /**
     * One manager is shared by the penalties column and the P shortcut.
     */
    private final PenaltyWindowManager penaltyWindowManager = new PenaltyWindowManager();

    private enum StatBarItem {
        COUNT,
        LIVE_TIMING_STATUS,
        LIVE_TIMING_CAR_COUNT,
    }


    /**
     * Builds the columns in display order, then the filter row, the table and the bottom toolbar,
     * and registers the table with the timing manager last.
     */
    public TimesTable(TimingManager timingManager, Scene currentScene, EventState eventState) {
        this.timingManager = timingManager;

        this.eventState = eventState;
        // The filter is handed the same table and list that the table displays.
        this.timesFilter = new TimesFilter(eventState, tableView, items);

        setAlignment(Pos.TOP_CENTER);
        setPadding(new Insets(5));

        tableView.setItems(items);
        tableView.setEditable(true);
        // Columns share the width and the last column absorbs the slack.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        this.bottomMessageLabel = new Label();
        this.bottomMessageLabel.setStyle("-fx-text-fill: red");

        // Sets the on-course count once, before any list change has fired.
        updateCarCountOnCourse();
        // Any add, remove or replace in items refreshes both counts, so the time count first
        // appears on the first change.
        items.addListener((ListChangeListener<UIRunResult>) c -> {
            updateCarCountOnCourse();
            updateTimeCount();
        });

        //region - column: entry
        populateEntries(eventState);
        TableColumn<UIRunResult, UIEventEntry> columnEntry = new TableColumn<>("Entry");
        populateEntries(eventState);
        // Editing opens a combo box over entriesList, with entries turned into text by the
        // event-state-aware converter.
        columnEntry.setCellFactory(ComboBoxTableCell.forTableColumn(new UIEventEntryStringConverter(eventState), entriesList));
        // The value is recomputed on each getValue and never fires a change event, so an edited
        // row only updates when reRenderResult replaces it.
        columnEntry.setCellValueFactory(runResult -> new ObservableValueBase<UIEventEntry>() {
            @Override
            public UIEventEntry getValue() {
                if (runResult.getValue() == null) return null;
                UIEventEntry entry = runResult.getValue().getEntry(eventState);
                return entry == null ? null : entry;
            }
        });
        // Applies a newly chosen entry to the run and carries the change over to that run's
        // penalties.
        columnEntry.setOnEditCommit(event -> {
            UIRunResult runResult = event.getRowValue();
            UIEventEntry entry = event.getNewValue();
            ID entryId = null;
            UIEventEntry selectedEntry = null;
            // Resolve the chosen entry against the entries held by the state
            if (entry != null) {
                for (UIEventEntry possibleEntry : eventState.entries) {
                    if (possibleEntry.getId().equals(entry.getId())) {
                        selectedEntry = possibleEntry;
                        entryId = possibleEntry.getId();
                        break;
                    }
                }
            }
            // A null choice, or an id the state no longer holds, leaves the run unchanged.
            if (entryId != null) {
                runResult.setEntryId(entryId);
                // A run number already present is kept; only a missing one is filled from the
                // entry's run count.
                if (runResult.getRunNumber() == null) {
                    runResult.setRunNumber(selectedEntry.getRunCount(eventState));
                }
                AppEvent.editRunResult(eventState, runResult);
                // Every penalty tied to this run gets the new entry id and is saved, so penalties
                // follow the run to its new entry.
                for (UIPenalty penalty : eventState.penalties) {
                    if (!Objects.equals(penalty.getRunResultId(), runResult.getId())) continue;
                    penalty.setEntryId(entryId);
                    AppEvent.editPenalty(eventState, penalty);
                }
                reRenderResult(runResult);
            }
        });
        // Sorts by vehicle number, with runs that have no entry first.
        columnEntry.setComparator(Comparator.nullsFirst(Comparator.comparingInt(UIEventEntry::getVehicleNumber)));
        tableView.getColumns().add(columnEntry);
        //endregion

        //region - column: vehicle
        TableColumn<UIRunResult, String> vehicleColumn = new TableColumn<>("Vehicle");
        // Shown as text but locked by setEditable(false); the value comes from the entry.
        vehicleColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
        vehicleColumn.setEditable(false);
        vehicleColumn.setCellValueFactory(runResult -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                // Rows without a run or without a resolvable entry show N/A.
                if (runResult.getValue() == null) return "N/A";
                UIEventEntry entry = runResult.getValue().getEntry(eventState);
                if (entry != null) {
                    return entry.getDisplayVehicle(eventState);
                } else {
                    return "N/A";
                }
            }
        });
        tableView.getColumns().add(vehicleColumn);
        //endregion

        //region -- column: run result

        TableColumn<UIRunResult, Integer> runResultColumn = new TableColumn<>(eventState.event.getType().getRunResultFormat().replace("[number]", ""));
        // Commits write the run number and save it, without the row redraw other columns do.
        runResultColumn.setCellFactory(col -> new IntegerFieldCellFactory<UIRunResult>((run, value) -> {
            run.setRunNumber(value);
            AppEvent.editRunResult(eventState, run);
        }));
        runResultColumn.setCellValueFactory(runResult -> new ObservableValueBase<Integer>() {
            @Override
            public Integer getValue() {
                if (runResult.getValue() == null) return null;
                return runResult.getValue().getRunNumber();
            }
        });
        tableView.getColumns().add(runResultColumn);

        //endregion

        //region -- column: Time

        TableColumn<UIRunResult, String> columnDuration = new TableColumn<>("Raw Time");
        columnDuration.setCellFactory(col -> new TextCellFactory<UIRunResult>((runResult, value) -> {
            // The placeholder is the text pending auto-timed rows display, so committing it
            // unchanged must not be parsed as a time.
            if (Objects.equals(value, "PENDING FROM TIMER")) return;
            // The typed text is parsed into milliseconds before being stored as the duration.
            ParsedTime parsedTime = new ParsedTime(value);
            parsedTime.parse();
            runResult.setDuration(parsedTime.getTimeMS());
            // A hand-typed time turns auto timing off, so the row stops counting as on course and
            // its Queued cell goes blank.
            runResult.isAutoTiming = false;
            // A time given to a run with no timestamp stamps it with the current moment; an
            // existing timestamp is kept.
            if (runResult.getWhen() == null) {
                runResult.setWhen(Dates.formatForServer(LocalDateTime.now()));
            }
            AppEvent.editRunResult(eventState, runResult);
            reRenderResult(runResult);

            // Needed because the edit may have given a pending auto-timed run its duration.
            updateCarCountOnCourse();
        }));
        columnDuration.setCellValueFactory(runResult -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                if (runResult.getValue() == null) return null;
                // An auto-timed run still waiting for its duration shows the placeholder rather
                // than a formatted time.
                if (runResult.getValue().isAutoTiming && runResult.getValue().getDurationMs() == null)
                    return "PENDING FROM TIMER";
                else
                    return runResult.getValue().humanReadableDuration(eventState, false, Durations.Format.SingleNumber);
            }
        });

        tableView.getColumns().add(columnDuration);

        //endregion

        //region --- column: Penalties
        RunResultsPenaltiesColumn columnPenalties = new RunResultsPenaltiesColumn(eventState, penaltyWindowManager);
        tableView.getColumns().add(columnPenalties);
        //endregion

        //region --- column: Note
        TableColumn<UIRunResult, String> columnNote = new TableColumn<>("Note");
        columnNote.setCellFactory(col -> new TextCellFactory<UIRunResult>((runResult, value) -> {
            runResult.setNote(value);
            AppEvent.editRunResult(eventState, runResult);
        }));
        columnNote.setCellValueFactory(cellData -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                // A missing note is shown as an empty cell.
                String note = cellData.getValue().getNote();
                return note == null ? "" : note;
            }
        });
        tableView.getColumns().add(columnNote);
        //endregion

        //region -- column: When

        DateColumn<UIRunResult> columnWhen = new DateColumn<>("When") {
            @Override
            public String getModelValue(UIRunResult runResult) {
                if (runResult == null) return null;
                return runResult.getWhen();
            }

            @Override
            public void setModelValue(UIRunResult runResult, String text) {
                runResult.setWhen(text);
                // The row is redrawn before the change is saved, the reverse of the Time column's
                // order.
                reRenderResult(runResult);
                AppEvent.editRunResult(eventState, runResult);
            }
        };
        tableView.getColumns().add(columnWhen);
        //endregion

        //region -- column: Queued
        TableColumn<UIRunResult, Integer> queuedCol = new TableColumn<>("Queued");
        // Only auto-timed runs with a queue position show a value; every other row is blank.
        queuedCol.setCellValueFactory(ur -> new ObservableValueBase<Integer>() {
            @Override
            public Integer getValue() {
                UIRunResult value = ur.getValue();
                if (value == null || !value.isAutoTiming)
                    return null;
                if (value.queueOrder == null)
                    return null;
                return value.queueOrder;
            }

        });
        tableView.getColumns().add(queuedCol);
        //endregion

        //region -- column: actions
        TableColumn<UIRunResult, Void> actionsCol = new TableColumn<>("Actions");

        // Each cell builds its own menu; which items are visible is decided per row in updateItem.
        actionsCol.setCellFactory(col -> new TableCell<>() {

            private final MenuButton menuButton = new MenuButton("Options");

            // Clears the pending flag, saves the run and redraws it, which also drops the row's
            // tomato border.
            private final MenuItem saveBtn = createMenuItem("Save", e -> {
                UIRunResult runResult = tableView.getItems().get(getIndex());
                runResult.isPendingCommit = false;
                AppEvent.editRunResult(eventState, runResult);
                reRenderResult(runResult);
            }, false);

            // Looks the run up by cell index; a null slot is removed directly, a real run only
            // after confirmation.
            private final MenuItem deleteBtn = createMenuItem("Delete", e -> {
                int index = getIndex();
                UIRunResult item = tableView.getItems().get(index);
                if (item != null) {
                    confirmAndDeleteRunResult(item);
                } else {
                    tableView.getItems().remove(index);
                }
            }, true);

            // Swaps with the auto-timed run whose queueOrder is the nearest below the target's,
            // searching all run results; for a target at 5 with others at 2 and 4, costs are 3 and
            // 1, so it swaps with 4 and the target becomes 4.
            private final MenuItem moveUpBtn = createMenuItem("Move Up in Queue", e -> {
                UIRunResult target = getTableRow().getItem();
                if (target == null) return;
                UIRunResult swap = null;
                int bestCost = Integer.MAX_VALUE;
                for (UIRunResult run : eventState.runResults) {
                    if (!run.isAutoTiming) continue;
                    if (run.queueOrder == null) continue;
                    int cost = target.queueOrder - run.queueOrder;
                    if (cost > 0 && cost < bestCost) {
                        bestCost = cost;
                        swap = run;
                    }
                }
                // The first queued run has nothing below it, so nothing changes.
                if (swap == null) return;
                int tmp = target.queueOrder;
                target.queueOrder = swap.queueOrder;
                swap.queueOrder = tmp;
                // The swap is persisted and the timing manager refreshed so its queue follows the
                // new order.
                eventState.save();
                timingManager.refresh();
            }, false);

            // Mirror of Move Up: swaps with the auto-timed run whose queueOrder is the nearest
            // above the target's; the last queued run stays put.
            private final MenuItem moveDownBtn = createMenuItem("Move Down in Queue", e -> {
                UIRunResult target = getTableRow().getItem();
                if (target == null) return;
                UIRunResult swap = null;
                int bestCost = Integer.MAX_VALUE;
                for (UIRunResult run : eventState.runResults) {
                    if (!run.isAutoTiming) continue;
                    if (run.queueOrder == null) continue;
                    int cost = run.queueOrder - target.queueOrder;
                    if (cost > 0 && cost < bestCost) {
                        bestCost = cost;
                        swap = run;
                    }
                }
                if (swap == null) return;
                int tmp = target.queueOrder;
                target.queueOrder = swap.queueOrder;
                swap.queueOrder = tmp;
                eventState.save();
                timingManager.refresh();
            }, false);

            // Save and the two move items start hidden and are revealed per row; Delete is always
            // visible.
            private MenuItem createMenuItem(String text, EventHandler<ActionEvent> event, boolean visible) {
                MenuItem menuItem = new MenuItem(text);
                menuItem.setOnAction(event);
                menuItem.setVisible(visible);
                return menuItem;
            }

            final HBox actionPane;

            {
                // Runs after the field initializers, so the menu items already exist when added.
                menuButton.getItems().addAll(saveBtn, deleteBtn, moveUpBtn, moveDownBtn);
                menuButton.getStyleClass().add("split-button");
                actionPane = new HBox(5, menuButton);
                actionPane.setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused across rows, so visibility is reset for every non-empty row:
                // Save only for pending runs, moves only for auto-timed runs.
                if (!empty && getIndex() > -1) {
                    UIRunResult selectedRunResult = tableView.getItems().get(getIndex());
                    if (selectedRunResult != null) {
                        saveBtn.setVisible(selectedRunResult.isPendingCommit);
                        moveUpBtn.setVisible(selectedRunResult.isAutoTiming);
                        moveDownBtn.setVisible(selectedRunResult.isAutoTiming);
                    }
                }
                setGraphic(empty ? null : actionPane);
            }
        });
        tableView.getColumns().add(actionsCol);
        //endregion

        tableView.setRowFactory(row -> new TableRow<>() {
            @Override
            protected void updateItem(UIRunResult item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setStyle("");
                } else if (item.isPendingCommit) {
                    setStyle("-fx-border-color: tomato;");
                } else {
                    setStyle("");
                }
            }
        });

        // Filter and stat bar share the row above the table, and the stat bar takes the spare
        // width.
        HBox hBoxFilters = new HBox(timesFilter, statBar);
        hBoxFilters.setAlignment(Pos.CENTER_LEFT);
        hBoxFilters.setPadding(new Insets(0, 0, 5, 0));

        statBar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(statBar, Priority.ALWAYS);

        getChildren().addAll(hBoxFilters, tableView);

        // The table takes all extra vertical space in this panel.
        setVgrow(tableView, Priority.ALWAYS);

        //region -- buttons
        KeyCombination ctrlT = new KeyCodeCombination(KeyCode.T, KeyCombination.CONTROL_DOWN);
        KeyCombination ctrlQ = new KeyCodeCombination(KeyCode.Q, KeyCombination.CONTROL_DOWN);
        // Button captions show the shortcut text taken from the key combinations.
        ImageTextButton btnAddTime = new ImageTextButton(ImageAssets.get("add"), "Add Time", ctrlT.getName(), false);
        ImageTextButton btnQueueNextCar = new ImageTextButton(ImageAssets.get("add"), "Queue Next Car", ctrlQ.getName(), false);
        btnAddTime.setOnAction(e -> addTime());
        btnQueueNextCar.setOnAction(e -> queueCar());
        shortcutManager = new ShortcutManager(currentScene);
        shortcutManager.add(new ShortcutManager.Shortcut(ctrlT, "Add Time", this::addTime));
        shortcutManager.add(new ShortcutManager.Shortcut(ctrlQ, "Queue Car", this::queueCar));
        // P opens penalties for the selected run and redraws it unless the window reports null;
        // with no selection it does nothing.
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.P), "Penalties", () -> {
            UIRunResult selectedItem = tableView.getSelectionModel().getSelectedItem();
            if (selectedItem == null) return;
            penaltyWindowManager.open(eventState, selectedItem, results -> {
                if (results == null) return;
                reRenderResult(selectedItem);
            });
        }));
        // D deletes the selected run after the same confirmation used by the Delete menu item.
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.D), "Delete", () -> {
            UIRunResult selectedItem = tableView.getSelectionModel().getSelectedItem();
            if (selectedItem == null) return;
            confirmAndDeleteRunResult(selectedItem);
        }));
        HBox addTimeBox = new HBox(10, btnAddTime, btnQueueNextCar);
        // The shortcut manager's status bar sits next to the red message label.
        HBox bottomMessageBox = new HBox(10, shortcutManager.createStatusBar(), bottomMessageLabel);

        bottomToolbar = new VBox(10, addTimeBox, bottomMessageBox);
        bottomMessageBox.setAlignment(Pos.CENTER);
        //endregion

        timingManager.addTable(this);
    }

    /**
     * Null or empty clears the label and tooltip; otherwise the label gets a time prefix such as
     * "10:05:03 AM: text" and the tooltip keeps the bare message.
     */
    public void setMessage(String message) {
        if (message == null || message.isEmpty()) {
            bottomMessageLabel.setText("");
            bottomMessageLabel.setTooltip(null);
        } else {
            String messageWithTime = String.format("%s: %s", LocalDateTime.now().format(timeFormatter), message);
            bottomMessageLabel.setText(messageWithTime);
            bottomMessageLabel.setTooltip(new Tooltip(message));
        }
    }

    /**
     * Two steps: pick an entry, then enter the time; cancelling either step returns null and stops
     * the chain.
     */
    private void addTime() {
        new EntryPromptDialog(eventState, uiEventEntry -> {
            if (uiEventEntry == null) return;
            new AddTimeWindow(eventState, uiEventEntry, (newRunResult) -> {
                if (newRunResult == null) return;
                // The new run is added to the displayed list here, and the table then scrolls to
                // it.
                items.add(newRunResult);
                // Scroll to newly seen item
                tableView.scrollTo(newRunResult);
            });
        });
    }

    public void scrollToAndSelect(UIRunResult result) {
        tableView.scrollTo(result);
        tableView.getSelectionModel().select(result);
    }

    public void scrollTo(UIRunResult result) {
        tableView.scrollTo(result);
    }

    public void scrollBottom() {
        // Scrolls to the last index of the table's current list.
        tableView.scrollTo(tableView.getItems().size() - 1);
    }

    /**
     * Queues an auto-timed run for a chosen entry, which waits for its time from the timing
     * hardware.
     */
    private void queueCar() {
        // Without a timing configuration nothing is queued; the user may open the setup window,
        // but the car is still not queued afterwards.
        if (GlobalState.getInstance().autoTimingConfig == null) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Timing Not Setup");
            alert.setHeaderText("Timing Not Setup");
            alert.setContentText("Timing device not setup. Setup now?");
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.OK) {
                AutoTimingConfigWindow autoTimingConfigWindow = new AutoTimingConfigWindow();
                autoTimingConfigWindow.show();
            }
            return;
        }

        new EntryPromptDialog(eventState, uiEventEntry -> {
            if (uiEventEntry == null) return;
            // Check the current runResults for existing items:
            for (UIRunResult result : eventState.runResults) {
                if (!result.isAutoTiming) continue;
                if (result.getDurationMs() != null) continue;
                if (Objects.equals(result.getEntryId(), uiEventEntry.getId())) {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Car Already Queued");
                    alert.setHeaderText("Car Already Queued");
                    alert.setContentText(String.format("Entry %s already queued. This is probably a mistake.\n\nAre you sure you want to queue this car up twice?", uiEventEntry.toReadable(eventState)));
                    Optional<ButtonType> result1 = alert.showAndWait();
                    if (result1.get() != ButtonType.OK) return;
                    break;
                }
            }

            // The run gets a locally created id and an empty create schema tied to this event.
            UIRunResult newRunResult = new UIRunResult(uiEventEntry.getId(), new CreateRunResultSchema().eventId(eventState.eventId), ID.createLocal());
            // New queued runs start pending, so they show the tomato border and the Save item
            // until saved.
            newRunResult.isPendingCommit = true;
            newRunResult.isAutoTiming = true;
            // Get latest queue order
            int latestQueueOrder = 0;
            for (UIRunResult result : eventState.runResults) {
                if (result.queueOrder != null && result.queueOrder > latestQueueOrder) {
                    latestQueueOrder = result.queueOrder;
                }
            }
            // Set results
            newRunResult.setRunNumber(uiEventEntry.getRunCount(eventState) + 1);
            newRunResult.queueOrder = latestQueueOrder + 1;
            newRunResult.setWhen(Dates.formatForServer(LocalDateTime.now()));
            // The run is registered with the state before the on-course count is refreshed and the
            // row is added.
            AppEvent.newRunResult(eventState, newRunResult);
            updateCarCountOnCourse();
            items.add(newRunResult);
            // Scroll to the bottom after a short delay so the table can update first.
            Timer timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(timingManager::scrollToBottom);
                    timer.cancel();
                }
            }, 100);
        });
    }

    /**
     * Replaces the state read by the methods, then refilters and refreshes the entry choices.
     */
    public void update(EventState eventState) {
        this.eventState = eventState;
        refresh();
    }

    public void refresh() {
        // Asks the filter to rebuild the visible rows from the current state.
        timesFilter.filterItems();
        FXCollections.observableArrayList(tableView.getSortOrder());
        populateEntries(eventState);
    }

    /**
     * Replaces the combo box choices with the state's entries sorted by number.
     */
    private void populateEntries(EventState eventState) {
        entriesList.setAll(eventState.getEntriesSortedByNumber());
    }

    /**
     * Deletes only on an explicit OK; closing the dialog or cancelling leaves the run in place.
     */
    private void confirmAndDeleteRunResult(UIRunResult result) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirm Delete");
        alert.setHeaderText("Delete Time: " + result.toReadable(eventState) + "?");
        alert.setContentText(String.format("Are you sure you want to delete \"%s\"?", result.toReadable(eventState)));
        Optional<ButtonType> optionalButtonType = alert.showAndWait();
        if (optionalButtonType.isPresent() && optionalButtonType.get() == ButtonType.OK) {
            // The run is removed from the state's list and from the table before the delete is
            // recorded, and then both counts are refreshed.
            eventState.runResults.remove(result);
            tableView.getItems().remove(result);
            AppEvent.deleteRunResult(eventState, result);
            updateCarCountOnCourse();
            updateTimeCount();
        }
    }

    @Override
    public void setShortcutsEnabled(boolean enabled) {
        this.shortcutManager.setEnabled(enabled);
    }

    @Override
    public Pane getToolbar() {
        return bottomToolbar;
    }

    /**
     * Blue when connected and red when not, shown in the status bar's timing slot.
     */
    public void setAutoTimingStatus(boolean isConnected) {
        String style = isConnected ? "blue" : "red";
        String status = String.format("Timing Hardware: %s", isConnected ? "Connected" : "Disconnected");
        statBar.set(StatBarItem.LIVE_TIMING_STATUS, status, style);
    }

    /**
     * Turns red whenever at least one car is waiting for a time, grey otherwise.
     */
    public void updateCarCountOnCourse() {
        int carCount = getCarCountOnCourse();
        String style = carCount > 0 ? "red" : "#333333";
        statBar.set(StatBarItem.LIVE_TIMING_CAR_COUNT, String.format("Cars on Course: %d", carCount), style);
    }

    private void updateTimeCount() {
        // Counts the rows in items, the list the table shows, not every run in the state.
        statBar.set(StatBarItem.COUNT, String.format("Times: %s", items.size()));        
    }

    /**
     * Counts auto-timed runs with no duration across all the state's runs; three queued runs with
     * one already timed give 2.
     */
    private int getCarCountOnCourse() {
        int carCount = 0;
        for (UIRunResult run : eventState.runResults) {
            if (run.isAutoTiming && run.getDurationMs() == null) {
                carCount++;
            }
        }
        return carCount;
    }

    /**
     * Putting the same object back at its index fires a replace change that redraws the row and
     * also triggers the count listener; a run that is not in the list is ignored.
     */
    public void reRenderResult(UIRunResult runResult) {
        // Replace the item in place so the table re-renders its row.
        ObservableList<UIRunResult> items = tableView.getItems();
        int index = items.indexOf(runResult);
        if (index >= 0) {
            items.set(index, runResult);
        }
    }

}
