/*
 * Builds an editable JavaFX table of an event's run results, with a filter and a status bar above
 * it and a toolbar of timing buttons below. Each editable column writes its change into the
 * UIRunResult, records it through AppEvent, redraws the row with reRenderResult, and pushes an
 * undo closure onto eventState that puts back the values captured before the edit. The visible
 * items list is separate from eventState.runResults: the filter fills it, and refresh re-filters
 * it, rebuilds the entry and class options and the split columns, and then restores the sort
 * order. Cars are queued for auto timing through queueCar with an increasing queue order, and the
 * table registers itself with the TimingManager as the last step of construction.
 */
package com.dormerix.timer.mainwindow_components;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.model.SplitTimeSchema;
import com.dormerix.timer.auto_timing.AutoTimingConfig;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.auto_timing.TimingStats;
import com.dormerix.timer.mainwindow_components.cells.IntegerFieldCellFactory;
import com.dormerix.timer.mainwindow_components.cells.TextCellFactory;
import com.dormerix.timer.mainwindow_components.cells.UIEventEntryStringConverter;
import com.dormerix.timer.mainwindow_components.columns.DateColumn;
import com.dormerix.timer.mainwindow_components.columns.RunResultsPenaltiesColumn;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.CompClassOptionsProvider;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.Durations;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;
import com.dormerix.timer.ui.ParsedDistance;
import com.dormerix.timer.ui.ParsedTime;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.StatBar;
import com.dormerix.timer.ui.TimesFilter;
import com.dormerix.timer.windows.AddTimeWindow;
import com.dormerix.timer.windows.AutoTimingConfigWindow;
import com.dormerix.timer.windows.BaseTable;
import com.dormerix.timer.windows.EntryPromptDialog;
import com.dormerix.timer.windows.HistoryWindow;
import com.dormerix.timer.windows.PenaltyWindowManager;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.IndexedCell;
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
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.converter.DefaultStringConverter;

public class TimesTable extends BaseTable {
    /**
     * Given this table and its items list in the constructor; refresh calls its filterItems to
     * decide which run results appear in items.
     */
    private final TimesFilter timesFilter;
    public final TableView<UIRunResult> tableView = new TableView<>();
    /**
     * Rows actually shown, a filtered subset of eventState.runResults; a listener added in the
     * constructor refreshes the queued-car and time counts on every change to it.
     */
    private final ObservableList<UIRunResult> items = FXCollections.observableArrayList();
    private final StatBar<StatBarItem> statBar = new StatBar<>();
    /**
     * Not final because update swaps in a new state; the lambdas built in the constructor keep
     * using the constructor's eventState parameter.
     */
    private EventState eventState;
    private final VBox bottomToolbar;
    /**
     * Choices for the Entry combo box; populateEntries refills it in place and always puts null
     * first so a time can be set to unassigned.
     */
    private final ObservableList<UIEventEntry> entriesList = FXCollections.observableArrayList();
    private final ShortcutManager shortcutManager;
    private final Label bottomMessageLabel;
    /**
     * Twelve-hour clock with an AM/PM marker used to stamp status messages, giving a prefix such
     * as "03:07:45 PM: ".
     */
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("hh:mm:ss a");
    private final TimingManager timingManager;

    private final PenaltyWindowManager penaltyWindowManager = new PenaltyWindowManager();
    private final ImageTextButton undoLastStartButton;
    private final ImageTextButton undoLastFinishButton;
    private final ImageTextButton clearAllStartsButton;
    private final ImageTextButton triggerStartButton;
    private final ImageTextButton triggerFinishButton;
    private final HBox timingButtons;

    private ImageTextButton queueButton;
    /**
     * When true, addTime and queueCar scroll the table to the newly added row.
     */
    public boolean enableAutoScroll = true;
    private CompClassOptionsProvider compClassOptionsProvider;

    /**
     * Largest split-time count seen across all run results; refresh rebuilds the split columns
     * only when this number changes.
     */
    private int currentMaxSplitCount = 0;
    /**
     * Columns created by rebuildSplitColumns, kept so exactly these can be removed before a
     * rebuild.
     */
    private final List<TableColumn<UIRunResult, String>> splitColumns = new ArrayList<>();

    /**
     * Columns are added in display order, and the order matters: split columns are inserted before
     * the Penalties column, and timingButtons must exist before renderTimingButtons is first
     * called near the end.
     */
    public TimesTable(TimingManager timingManager, Scene scene, EventState eventState) {
        this.timingManager = timingManager;
        this.eventState = eventState;
        // The filter receives the items list and this table, so filtering writes straight into
        // what the TableView displays.
        this.timesFilter = new TimesFilter(eventState, this.tableView, this.items, this);

        this.setAlignment(Pos.TOP_CENTER);
        this.setPadding(new Insets(5, 5, 5, 5));

        this.tableView.setItems(this.items);
        this.tableView.setEditable(true);
        this.tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        this.bottomMessageLabel = new Label();
        this.bottomMessageLabel.setStyle("-fx-text-fill: red");

        // Re-renders the timing buttons whenever a new timing configuration is published on the
        // global bus.
        GlobalState.getInstance().timingConfigEventBus.subscribe(this::renderTimingButtons);

        // Sets the queued-car count once up front, because the listener below only fires on later
        // changes to items.
        this.updateCarCountOnCourse();
        this.items.addListener((ListChangeListener<UIRunResult>) change -> {
            this.updateCarCountOnCourse();
            this.updateTimeCount();
        });

        this.populateEntries(eventState);
        TableColumn<UIRunResult, UIEventEntry> entryColumn = new TableColumn<>("Entry");
        this.populateEntries(eventState);
        // The combo box shares entriesList, so each populateEntries call updates its options
        // without recreating the cell factory.
        entryColumn.setCellFactory(ComboBoxTableCell.forTableColumn(new UIEventEntryStringConverter(eventState), this.entriesList));
        // The entry is looked up through eventState from the row's entry id; an empty row yields
        // null.
        entryColumn.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public UIEventEntry getValue() {
                if (cellData.getValue() == null) {
                    return null;
                }
                return cellData.getValue().getEntry(eventState);
            }
        });
        // Resolves the chosen entry to an id from eventState.entries; if nothing matches, or the
        // null option was picked, newEntryId stays null and the time becomes unassigned.
        entryColumn.setOnEditCommit(event -> {
            UIRunResult rowValue = event.getRowValue();
            UIEventEntry newValue = event.getNewValue();

            ID oldEntryId = rowValue.getEntryId();
            ID newEntryId = null;
            if (newValue != null) {
                for (UIEventEntry entry : eventState.entries) {
                    if (entry.getId().equals(newValue.getId())) {
                        newEntryId = entry.getId();
                        break;
                    }
                }
            }

            // An unchanged selection does nothing, so no event is recorded and no undo step is
            // pushed.
            if (Objects.equals(newEntryId, oldEntryId)) {
                return;
            }

            // Run numbers of every run under either the old or the new entry are snapshotted
            // before any change, so undo can restore each one by run id.
            List<ID> modifiedPenalties = new ArrayList<>(0);
            Map<ID, Integer> modifiedRunNumbers = new HashMap<>();
            for (UIRunResult runResult : eventState.runResults) {
                if (Objects.equals(runResult.getEntryId(), oldEntryId) || Objects.equals(runResult.getEntryId(), newEntryId)) {
                    modifiedRunNumbers.put(runResult.getId(), runResult.getRunNumber());
                }
            }

            // The entry id must be switched before renumbering so the moved row drops out of the
            // old entry's group and joins the new one.
            rowValue.setEntryId(newEntryId);
            if (oldEntryId != null) {
                // The old entry's remaining runs are renumbered, and each changed run is recorded
                // and redrawn.
                List<UIRunResult> modifiedItems = new ArrayList<>();
                for (UIRunResult runResult : eventState.runResults) {
                    if (Objects.equals(runResult.getEntryId(), oldEntryId) && !Objects.equals(runResult.getId(), rowValue.getId())) {
                        modifiedItems.add(runResult);
                    }
                }
                UIRunResult.recalculateRunNumbers(modifiedItems);
                for (UIRunResult runResult : modifiedItems) {
                    AppEvent.editRunResult(eventState, runResult, "recalculated run number after entry change");
                    this.reRenderResult(runResult);
                }
            }
            if (newEntryId != null) {
                // The new entry's runs, now including the moved row, are renumbered together.
                List<UIRunResult> modifiedItems = new ArrayList<>();
                for (UIRunResult runResult : eventState.runResults) {
                    if (Objects.equals(runResult.getEntryId(), newEntryId)) {
                        modifiedItems.add(runResult);
                    }
                }
                UIRunResult.recalculateRunNumbers(modifiedItems);
                for (UIRunResult runResult : modifiedItems) {
                    AppEvent.editRunResult(eventState, runResult, "recalculated run number after entry change");
                    this.reRenderResult(runResult);
                }
            }
            // Penalties attached to this run follow it to the new entry; their ids are kept so
            // undo can move them back.
            for (UIPenalty penalty : eventState.penalties) {
                if (Objects.equals(penalty.getRunResultId(), rowValue.getId())) {
                    penalty.setEntryId(newEntryId);
                    AppEvent.editPenalty(eventState, penalty, "updated penalty entry");
                    modifiedPenalties.add(penalty.getId());
                }
            }
            AppEvent.editRunResult(eventState, rowValue, "changed entry assignment");
            this.reRenderResult(rowValue);

            // Undo reads the row description before restoring anything, then restores the entry
            // id, each snapshotted run number and each moved penalty.
            eventState.addUndoableTimingAction(() -> {
                String rowDescription = rowValue.toReadable(eventState);
                rowValue.setEntryId(oldEntryId);
                for (Map.Entry<ID, Integer> entry : modifiedRunNumbers.entrySet()) {
                    for (UIRunResult run : eventState.runResults) {
                        if (!run.getId().equals(entry.getKey())) {
                            continue;
                        }
                        run.setRunNumber(entry.getValue());
                        AppEvent.editRunResult(eventState, run, "undo run number change");
                        this.reRenderResult(run);
                        break;
                    }
                }
                for (ID penaltyId : modifiedPenalties) {
                    // A penalty deleted since the edit no longer matches by id and is skipped.
                    UIPenalty penalty = UIPenalty.findMatchById(eventState.penalties, penaltyId);
                    if (penalty == null) {
                        continue;
                    }
                    penalty.setEntryId(oldEntryId);
                    AppEvent.editPenalty(eventState, penalty, "undo updated penalty entry");
                }

                AppEvent.editRunResult(eventState, rowValue, "undo entry assignment change");

                this.reRenderResult(rowValue);
                // The message depends on whether the old entry still exists; a null old entry
                // means the time was unassigned.
                UIEventEntry entry = eventState.getEntry(oldEntryId);
                if (entry != null) {
                    this.setMessage("Moved time " + rowDescription + " back to " + entry.toReadable(eventState));
                } else {
                    this.setMessage("Restored time " + rowDescription + " to unassigned");
                }
            });
        });
        // Sorts by vehicle number, with unassigned rows, whose value is null, placed first.
        entryColumn.setComparator(Comparator.nullsFirst(Comparator.comparingInt(UIEventEntry::getVehicleNumber)));
        this.tableView.getColumns().add(entryColumn);

        TableColumn<UIRunResult, String> classColumn = new TableColumn<>("Class");
        classColumn.setMaxWidth(60);
        this.compClassOptionsProvider = new CompClassOptionsProvider(eventState);
        classColumn.setCellFactory(ComboBoxTableCell.forTableColumn(new DefaultStringConverter(), this.compClassOptionsProvider.compClassesList));
        // Shows the run's own class override when set and found, otherwise the entry's class,
        // otherwise "N/A".
        classColumn.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                UIRunResult runResult = cellData.getValue();
                if (runResult == null) {
                    return "N/A";
                }
                ID compClassId = runResult.getCompClassId();
                if (compClassId != null) {
                    UICompClass compClass = eventState.getCompClass(compClassId);
                    if (compClass != null) {
                        return compClass.getNameShort();
                    }
                }
                UIEventEntry entry = runResult.getEntry(eventState);
                if (entry != null) {
                    UICompClass compClass = entry.getCompClass(eventState);
                    if (compClass != null) {
                        return compClass.getNameShort();
                    }
                }
                return "N/A";
            }
        });
        classColumn.setOnEditCommit(event -> {
            UIRunResult rowValue = event.getRowValue();
            // The combo text is mapped back to a class id; text that maps to no id leaves the row
            // unchanged and pushes no undo step.
            ID compClassId = this.compClassOptionsProvider.getIdFromText(event.getNewValue());
            if (compClassId != null) {
                ID oldCompClassId = rowValue.getCompClassId();
                rowValue.setCompClassId(compClassId);
                AppEvent.editRunResult(eventState, rowValue, "changed class");

                this.reRenderResult(rowValue);
                eventState.addUndoableTimingAction(() -> {
                    rowValue.setCompClassId(oldCompClassId);
                    AppEvent.editRunResult(eventState, rowValue, "undo changed class");

                    this.reRenderResult(rowValue);
                    setMessage("Reverted class change for " + rowValue.toReadable(eventState));
                });
            }
        });
        this.tableView.getColumns().add(classColumn);

        TableColumn<UIRunResult, String> vehicleColumn = new TableColumn<>("Vehicle");
        // Vehicle text comes from the entry and cannot be edited here; it changes only when the
        // entry assignment changes.
        vehicleColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
        vehicleColumn.setEditable(false);
        vehicleColumn.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                UIRunResult runResult = cellData.getValue();
                if (runResult == null) {
                    return "N/A";
                }
                UIEventEntry entry = runResult.getEntry(eventState);
                if (entry != null) {
                    return entry.getDisplayVehicle(eventState);
                }
                return "N/A";
            }
        });
        this.tableView.getColumns().add(vehicleColumn);

        // The header is the event type's run-result format with the "[number]" placeholder
        // removed, so a format of "Run [number]" gives the header "Run ".
        TableColumn<UIRunResult, Integer> runNumberColumn = new TableColumn<>(eventState.event.getType().getRunResultFormat().replace("[number]", ""));
        runNumberColumn.setMaxWidth(60);
        // The cell factory calls back with the row and the parsed integer; the old number is
        // captured first for undo.
        runNumberColumn.setCellFactory(column -> new IntegerFieldCellFactory<>((runResult, value) -> {
            Integer oldValue = runResult.getRunNumber();
            runResult.setRunNumber(value);
            AppEvent.editRunResult(eventState, runResult, "updated run number");

            this.reRenderResult(runResult);
            eventState.addUndoableTimingAction(() -> {
                String rowDescription = runResult.toReadable(eventState);
                runResult.setRunNumber(oldValue);
                AppEvent.editRunResult(eventState, runResult, "from undo");

                this.reRenderResult(runResult);
                this.setMessage("Changed run number for " + rowDescription + " back to " + oldValue);
            });
        }));
        runNumberColumn.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public Integer getValue() {
                UIRunResult runResult = cellData.getValue();
                if (runResult == null) {
                    return null;
                }
                return runResult.getRunNumber();
            }
        });
        this.tableView.getColumns().add(runNumberColumn);

        TableColumn<UIRunResult, String> rawTimeColumn = new TableColumn<>("Raw Time");
        rawTimeColumn.setCellFactory(column -> new TextCellFactory<>((runResult, value) -> {
            // These are the status strings the value factory below shows for auto-timed rows
            // without a duration; committing one unchanged is ignored rather than parsed as a
            // time.
            if (Objects.equals(value, "PENDING FROM TIMER") || Objects.equals(value, "STARTED")) {
                return;
            }
            // Every field the commit below may change is captured so undo can restore the row
            // exactly, including its queued or started state.
            Integer oldDurationMS = runResult.getDurationMs();
            String oldState = runResult.getState();
            boolean oldIsPendingCommit = runResult.isPendingCommit;
            Integer oldQueueOrder = runResult.getQueueOrder();
            String oldWhen = runResult.getWhen();
            ParsedTime parsedTime = new ParsedTime(value);
            parsedTime.parse();

            // A DNF entry adds a "dnf" penalty only if the run has none yet and leaves the
            // duration untouched; any other text sets the duration in milliseconds from the parsed
            // time.
            if (parsedTime.isDNF()) {
                boolean foundExisting = false;
                List<UIPenalty> penalties = runResult.getPenalties(eventState);
                for (UIPenalty penalty : penalties) {
                    if ("dnf".equals(penalty.getType())) {
                        foundExisting = true;
                        break;
                    }
                }
                if (!foundExisting) {
                    PenaltyManager penaltyManager = new PenaltyManager(eventState, false, runResult.getEntryId(), runResult, penalties);
                    penaltyManager.addDNF("Manual DNF entry");
                    penaltyManager.apply();
                }
            } else {
                Integer newDurationMS = parsedTime.getTimeMS();
                runResult.setDuration(newDurationMS);
            }
            // A manual time finishes the row: its state, pending-commit flag and queue order are
            // cleared, which takes it out of the auto-timing queue.
            runResult.setState(null);
            runResult.isPendingCommit = false;
            runResult.setQueueOrder(null);
            // An existing timestamp is kept; only a row with none is stamped with the current
            // time.
            if (runResult.getWhen() == null) {
                runResult.setWhen(Dates.formatForServer(LocalDateTime.now()));
            }
            AppEvent.editRunResult(eventState, runResult, "updated raw time");

            this.reRenderResult(runResult);
            // The queued-car count depends on a null duration and the queue order was just
            // cleared, so both the count and the queue positions are recalculated.
            this.updateCarCountOnCourse();
            this.recalculateQueuedCounts();

            eventState.addUndoableTimingAction(() -> {
                runResult.setDuration(oldDurationMS);
                runResult.setState(oldState);
                runResult.setQueueOrder(oldQueueOrder);
                runResult.setWhen(oldWhen);
                runResult.isPendingCommit = oldIsPendingCommit;
                AppEvent.editRunResult(eventState, runResult, "undo");

                this.reRenderResult(runResult);
                this.updateCarCountOnCourse();
                this.setMessage("Reverted setting manual time for " + runResult.toReadable(eventState));
                this.recalculateQueuedCounts();
            });
        }));
        rawTimeColumn.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                UIRunResult runResult = cellData.getValue();
                if (runResult == null) {
                    return null;
                }
                // An auto-timed run with no duration yet shows "STARTED" when its state is "S" and
                // "PENDING FROM TIMER" otherwise.
                if (runResult.getDurationMs() == null && runResult.isAutoTiming()) {
                    if (Objects.equals(runResult.getState(), "S")) {
                        return "STARTED";
                    }
                    return "PENDING FROM TIMER";
                }
                return cellData.getValue().humanReadableDuration(eventState, false, Durations.Format.SingleNumber);
            }
        });
        // Sorting parses the displayed text back to milliseconds; a null text or a null parse
        // result counts as 0.
        rawTimeColumn.setComparator((left, right) -> {
            Integer leftMS = left != null ? new ParsedTime(left).parse().getTimeMS() : null;
            Integer rightMS = right != null ? new ParsedTime(right).parse().getTimeMS() : null;
            return Integer.compare(leftMS != null ? leftMS : 0, rightMS != null ? rightMS : 0);
        });
        this.tableView.getColumns().add(rawTimeColumn);

        // The column exists only when the event type explicitly enables distance scoring; a null
        // flag counts as disabled.
        if (eventState.event.getType().getEnableDistanceScoring() != null && eventState.event.getType().getEnableDistanceScoring()) {
            TableColumn<UIRunResult, String> distanceColumn = new TableColumn<>("Distance");
            distanceColumn.setCellFactory(column -> new TextCellFactory<>((runResult, value) -> {
                BigDecimal oldDistance = runResult.getDistance();
                String oldDistanceUnit = runResult.getDistanceUnit();
                ParsedDistance parsedDistance = new ParsedDistance(value);
                parsedDistance.parse();
                // Valid input stores the primary distance and unit; invalid text clears both, so
                // unparseable input erases the distance.
                if (parsedDistance.isValid()) {
                    runResult.setDistance(BigDecimal.valueOf(parsedDistance.getPrimaryDistance().doubleValue()));
                    runResult.setDistanceUnit(parsedDistance.getPrimaryUnit());
                } else {
                    runResult.setDistance(null);
                    runResult.setDistanceUnit(null);
                }
                AppEvent.editRunResult(eventState, runResult, "updated distance");

                this.reRenderResult(runResult);
                eventState.addUndoableTimingAction(() -> {
                    runResult.setDistance(oldDistance);
                    runResult.setDistanceUnit(oldDistanceUnit);
                    AppEvent.editRunResult(eventState, runResult, "undo distance update");

                    this.reRenderResult(runResult);
                    this.setMessage("Reverted distance for " + runResult.toReadable(eventState));
                });
            }));
            distanceColumn.setCellValueFactory(cellData -> new ObservableValueBase<>() {
                @Override
                public String getValue() {
                    UIRunResult runResult = cellData.getValue();
                    if (runResult == null) {
                        return "";
                    }
                    BigDecimal distance = runResult.getDistance();
                    String unit = runResult.getDistanceUnit();
                    if (distance == null || unit == null) {
                        return "";
                    }
                    // Two decimal places with the unit, so 12.5 with unit "ft" shows as "12.50
                    // ft".
                    return String.format("%.2f %s", distance.doubleValue(), unit);
                }
            });
            this.tableView.getColumns().add(distanceColumn);
        }

        // Split columns are built before the Penalties column is added, so rebuildSplitColumns
        // finds no Penalties column and appends at the end, which puts them just before Penalties
        // once it is added next.
        this.currentMaxSplitCount = this.computeMaxSplitCount();
        this.rebuildSplitColumns(this.currentMaxSplitCount);

        // The penalties column is given this table's message and redraw callbacks so its own edits
        // report and refresh the same way as the other columns.
        RunResultsPenaltiesColumn penaltiesColumn = new RunResultsPenaltiesColumn(eventState, this.penaltyWindowManager, this::setMessage, this::reRenderResult);
        this.tableView.getColumns().add(penaltiesColumn);

        TableColumn<UIRunResult, String> noteColumn = new TableColumn<>("Note");
        noteColumn.setCellFactory(column -> new TextCellFactory<>((runResult, value) -> {
            String oldValue = runResult.getNote();
            runResult.setNote(value);
            this.reRenderResult(runResult);
            AppEvent.editRunResult(eventState, runResult, "set note");

            eventState.addUndoableTimingAction(() -> {
                runResult.setNote(oldValue);
                AppEvent.editRunResult(eventState, runResult, "undo set note");

                this.reRenderResult(runResult);
                this.setMessage("Reverted note for " + runResult.toReadable(eventState));
            });
        }));
        noteColumn.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                String note = cellData.getValue().getNote();
                if (note == null) {
                    return "";
                }
                return note;
            }
        });
        this.tableView.getColumns().add(noteColumn);

        // Date edits go through getModelValue and setModelValue on the run's "when" string, with
        // the same record, redraw and undo steps as the other columns.
        DateColumn<UIRunResult> whenColumn = new DateColumn<>("When") {
            @Override
            public String getModelValue(UIRunResult model) {
                if (model == null) {
                    return null;
                }
                return model.getWhen();
            }

            @Override
            public void setModelValue(UIRunResult model, String value) {
                String oldValue = model.getWhen();
                model.setWhen(value);
                TimesTable.this.reRenderResult(model);
                AppEvent.editRunResult(eventState, model, "changed date");
                eventState.addUndoableTimingAction(() -> {
                    model.setWhen(oldValue);
                    AppEvent.editRunResult(eventState, model, "undo change datetime");
                    TimesTable.this.reRenderResult(model);
                    TimesTable.this.setMessage("Reverted datetime for " + model.toReadable(eventState));
                });
            }
        };
        this.tableView.getColumns().add(whenColumn);
        // "When" is the default ascending sort key; refresh restores whatever sort order is active
        // at the time it runs.
        this.tableView.getSortOrder().add(whenColumn);
        whenColumn.setSortType(TableColumn.SortType.ASCENDING);

        // Read-only position in the auto-timing queue; rows not queued show an empty cell because
        // the value is null.
        TableColumn<UIRunResult, Integer> queuedColumn = new TableColumn<>("Queued");
        queuedColumn.setMaxWidth(60);
        queuedColumn.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public Integer getValue() {
                return cellData.getValue().getQueueOrder();
            }
        });
        this.tableView.getColumns().add(queuedColumn);

        TableColumn<UIRunResult, Void> buttonsColumn = new TableColumn<>("Actions");
        // Cells are recycled across rows, so every action reads its row from the cell's current
        // index when clicked, and updateItem resets labels and visibility for the current row.
        buttonsColumn.setCellFactory(column -> new TableCell<>() {
            private final MenuButton menuButton = new MenuButton("Options");

            private MenuItem createMenuItem(String label, EventHandler<ActionEvent> event, boolean visible) {
                MenuItem item = new MenuItem(label);
                item.setOnAction(event);
                item.setVisible(visible);
                return item;
            }

            // Its "-" label is replaced in updateItem with "Toss Out" or "Restore"; tossing sets
            // state "T", restoring clears the state, and the whole table refreshes afterwards.
            private final MenuItem tossOutBtn = createMenuItem("-", event -> {
                UIRunResult runResult = TimesTable.this.tableView.getItems().get(this.getIndex());
                if (runResult.isTossed()) {
                    runResult.setState(null);
                    AppEvent.editRunResult(eventState, runResult, "Restored");
                } else {
                    runResult.setState("T");
                    AppEvent.editRunResult(eventState, runResult, "Tossed");
                }
                TimesTable.this.refresh();
            }, true);
            // Swaps queue positions with the auto-timed run that has the nearest smaller queue
            // order. With orders 2, 5 and 7, moving the 7 finds offsets 5 and 2, picks the 5, and
            // the two swap. This is saved directly and pushes no undo step.
            private final MenuItem moveUpBtn = createMenuItem("Move Up in Queue", event -> {
                UIRunResult runResult = getTableRow().getItem();
                if (runResult != null && runResult.getQueueOrder() != null) {
                    UIRunResult neighbor = null;
                    int closestOffset = Integer.MAX_VALUE;
                    for (UIRunResult it : eventState.runResults) {
                        if (!it.isAutoTiming() || it.getQueueOrder() == null) {
                            continue;
                        }
                        int offset = runResult.getQueueOrder() - it.getQueueOrder();
                        if (offset > 0 && offset < closestOffset) {
                            neighbor = it;
                            closestOffset = offset;
                        }
                    }
                    if (neighbor != null) {
                        Integer tmp = runResult.getQueueOrder();
                        runResult.setQueueOrder(neighbor.getQueueOrder());
                        neighbor.setQueueOrder(tmp);
                        eventState.save();
                        timingManager.refresh();
                    }
                }
            }, false);
            // Mirror of move up: swaps with the nearest larger queue order, and does nothing when
            // the row is already last.
            private final MenuItem moveDownBtn = createMenuItem("Move Down in Queue", event -> {
                UIRunResult runResult = this.getTableRow().getItem();
                if (runResult != null && runResult.getQueueOrder() != null) {
                    UIRunResult neighbor = null;
                    int closestOffset = Integer.MAX_VALUE;
                    for (UIRunResult it : eventState.runResults) {
                        if (!it.isAutoTiming() || it.getQueueOrder() == null) {
                            continue;
                        }
                        int offset = it.getQueueOrder() - runResult.getQueueOrder();
                        if (offset > 0 && offset < closestOffset) {
                            neighbor = it;
                            closestOffset = offset;
                        }
                    }
                    if (neighbor != null) {
                        Integer tmp = runResult.getQueueOrder();
                        runResult.setQueueOrder(neighbor.getQueueOrder());
                        neighbor.setQueueOrder(tmp);
                        eventState.save();
                        timingManager.refresh();
                    }
                }
            }, false);

            private final HBox actionPane;

            {
                // A null row at the clicked index is removed from the view directly; a real run
                // goes through the confirm-and-delete path with undo.
                menuButton.getItems().addAll(tossOutBtn, createMenuItem("Delete", event -> {
                    int rowNum = this.getIndex();
                    UIRunResult runResult = TimesTable.this.tableView.getItems().get(rowNum);
                    if (runResult != null) {
                        TimesTable.this.confirmAndDeleteRunResult(runResult, false);
                    } else {
                        TimesTable.this.tableView.getItems().remove(rowNum);
                    }
                }, true), createMenuItem("View History", event -> {
                    UIRunResult runResult = TimesTable.this.tableView.getItems().get(this.getIndex());
                    if (runResult != null) {
                        new HistoryWindow(eventState, "History for " + runResult.toReadable(eventState)).showForRunResult(runResult);
                    }
                }, true), moveUpBtn, moveDownBtn);
                menuButton.getStyleClass().add("split-button");
                actionPane = new HBox(5, menuButton);
                actionPane.setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // The index is checked because a cell may briefly hold index -1 while it is not
                // attached to a row.
                if (!empty && this.getIndex() > -1) {
                    UIRunResult runResult = TimesTable.this.tableView.getItems().get(this.getIndex());
                    if (runResult != null) {
                        if (runResult.isTossed()) {
                            tossOutBtn.setText("Restore");
                        } else {
                            tossOutBtn.setText("Toss Out");
                        }
                        boolean autoTiming = runResult.isAutoTiming();
                        // Queue moves only apply to auto-timed runs, so the menu shows them only
                        // for those rows.
                        moveUpBtn.setVisible(autoTiming);
                        moveDownBtn.setVisible(autoTiming);
                    }
                }
                setGraphic(empty ? null : actionPane);
            }
        });
        this.tableView.getColumns().add(buttonsColumn);

        // Pending-commit rows get a red border ahead of the tossed styling; the style is cleared
        // otherwise because recycled rows would keep the previous row's look.
        this.tableView.setRowFactory(tableView -> new TableRow<>() {
            @Override
            protected void updateItem(UIRunResult runResult, boolean empty) {
                super.updateItem(runResult, empty);
                if (runResult != null && !empty) {
                    if (runResult.isPendingCommit) {
                        this.setStyle("-fx-border-color: tomato;");
                    } else if (runResult.isTossed()) {
                        this.setStyle("-fx-border-color: purple; -fx-background-color: #e6ccff;");
                    } else {
                        this.setStyle("");
                    }
                } else {
                    this.setStyle("");
                }
            }
        });

        // The filter and the stat bar share the top line, with the stat bar taking the spare
        // width.
        HBox topArea = new HBox(timesFilter, statBar);
        topArea.setAlignment(Pos.CENTER_LEFT);
        topArea.setPadding(new Insets(0, 0, 5, 0));
        statBar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(statBar, Priority.ALWAYS);

        this.getChildren().addAll(topArea, this.tableView);
        this.setVgrow(this.tableView, Priority.ALWAYS);

        // Each key combination is used twice: its name is shown as button subtext and it is
        // registered as a scene shortcut below.
        KeyCombination addTimeKC = new KeyCodeCombination(KeyCode.T, KeyCombination.CONTROL_DOWN);
        KeyCombination queueCarKC = new KeyCodeCombination(KeyCode.Q, KeyCombination.CONTROL_DOWN);
        KeyCombination triggerStartKC = new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN);
        KeyCombination triggerFinishKC = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);

        ImageTextButton addTimeBtn = new ImageTextButton(ImageAssets.get("add"), "Add Time", addTimeKC.getName(), false);
        this.queueButton = new ImageTextButton(ImageAssets.get("add"), "Queue Next Car", queueCarKC.getName(), false);
        this.triggerStartButton = new ImageTextButton(ImageAssets.get("add"), "Trigger Start", triggerStartKC.getName(), false);
        this.triggerFinishButton = new ImageTextButton(ImageAssets.get("add"), "Trigger Finish", triggerFinishKC.getName(), false);
        this.undoLastStartButton = new ImageTextButton(ImageAssets.get("undo"), "Ignore Start", false);
        this.undoLastFinishButton = new ImageTextButton(ImageAssets.get("undo"), "Ignore Finish", false);
        this.clearAllStartsButton = new ImageTextButton(ImageAssets.get("broom"), "Clear All Starts", "0 started", false);


        addTimeBtn.setOnAction(e -> this.addTime());
        this.queueButton.setOnAction(e -> this.queueCar());
        this.triggerStartButton.setOnAction(e -> timingManager.requestManualStart());
        this.triggerFinishButton.setOnAction(e -> timingManager.requestManualFinish());
        this.undoLastStartButton.setOnAction(e -> timingManager.requestIgnorePrevStart());
        this.undoLastFinishButton.setOnAction(e -> timingManager.requestIgnorePrevFinish());
        this.clearAllStartsButton.setOnAction(e -> {
            if (AlertHelper.confirm("Confirm Reset", "Reset All Starts", "Will reset all starts in progress. Continue?")) {
                timingManager.requestClearAllStarts();
            }
        });

        this.shortcutManager = new ShortcutManager(scene);
        this.shortcutManager.add(new ShortcutManager.Shortcut(addTimeKC, "Add Time", this::addTime));
        this.shortcutManager.add(new ShortcutManager.Shortcut(queueCarKC, "Queue Car", this::queueCar));
        this.shortcutManager.add(new ShortcutManager.Shortcut(triggerStartKC, "Trigger Start", timingManager::requestManualStart, false));
        this.shortcutManager.add(new ShortcutManager.Shortcut(triggerFinishKC, "Trigger Finish", timingManager::requestManualFinish, false));
        // P and D have no modifier and act on the selected row; with no selection they do nothing.
        this.shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.P), "Penalties", () -> {
            UIRunResult sel = tableView.getSelectionModel().getSelectedItem();
            if (sel != null) {
                // The row is redrawn only when the penalty window reports a saved result.
                this.penaltyWindowManager.open(eventState, sel, saved -> {
                    if (saved != null) {
                        this.reRenderResult(sel);
                    }
                });
            }
        }));
        this.shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.D), "Delete", () -> {
            UIRunResult sel = tableView.getSelectionModel().getSelectedItem();
            if (sel != null) {
                this.confirmAndDeleteRunResult(sel, false);
            }
        }));
        // Ctrl+Z pops the most recent undoable timing action pushed by any of the edits above.
        this.shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN), "Undo", () -> {
            if (!eventState.undoLastTimingAction()) {
                this.setMessage("Nothing to undo.");
            }
        }));

        // Created before renderTimingButtons so it has a container to fill; the bottom buttons
        // hold this box, so later re-renders change only its children.
        this.timingButtons = new HBox(10);
        HBox bottomButtons = new HBox(10, addTimeBtn, this.queueButton, this.timingButtons);
        renderTimingButtons(timingManager.getTimingConfig());
        HBox bottomBar = new HBox(10, this.shortcutManager.createStatusBar(), this.bottomMessageLabel);
        this.bottomToolbar = new VBox(10, bottomButtons, bottomBar);
        bottomBar.setAlignment(Pos.CENTER);

        // Registration comes last, after every field the timing manager might use through this
        // table has been set.
        timingManager.addTable(this);
    }

    /**
     * The timing manager recomputes queue positions and calls reRenderResult for each run it needs
     * redrawn.
     */
    private void recalculateQueuedCounts() {
        this.timingManager.recalculateQueuedCounts(this::reRenderResult);
    }

    /**
     * The buttons are cleared and re-added, so any call fully replaces the previous set; a null
     * config leaves no timing buttons at all.
     */
    private void renderTimingButtons(AutoTimingConfig timingConfig) {
        this.timingButtons.getChildren().clear();

        if (timingConfig == null) {
            return;
        }

        // Hardware reporting start and finish events gets ignore-start, ignore-finish and
        // clear-starts, plus manual triggers when supported; any other config gets only Ignore
        // Finish.
        if (timingConfig.supportsStartFinishEvents()) {
            this.timingButtons.getChildren().addAll(this.undoLastStartButton, this.undoLastFinishButton, this.clearAllStartsButton);
            if (timingConfig.supportsManualStartStop()) {
                this.timingButtons.getChildren().addAll(this.triggerStartButton, this.triggerFinishButton);
            }
        } else {
            this.timingButtons.getChildren().add(this.undoLastFinishButton);
        }
    }

    /**
     * The started count is shown in two places: as the clear-starts button subtext and in the stat
     * bar.
     */
    public void setTimingStats(TimingStats stats) {
        if (this.clearAllStartsButton != null) {
            this.clearAllStartsButton.setSubText(String.format("%s Cars Started", stats.carsStarted()));
        }
        this.updateCarsStarted(stats.carsStarted());
    }

    /**
     * An empty or null message clears the label; otherwise the time-stamped text is shown and the
     * full message goes in a tooltip for when the label is cut off.
     */
    public void setMessage(String message) {
        if (message == null || message.isEmpty()) {
            this.bottomMessageLabel.setText("");
            this.bottomMessageLabel.setTooltip(null);
        } else {
            this.bottomMessageLabel.setText(String.format("%s: %s", LocalDateTime.now().format(this.timeFormatter), message));
            this.bottomMessageLabel.setTooltip(new Tooltip(message));
        }
    }

    /**
     * Two dialogs run in turn: choose an entry, then enter the time; cancelling either one adds
     * nothing.
     */
    private void addTime() {
        new EntryPromptDialog(eventState, (entry, compClass) -> {
            if (entry == null) {
                return;
            }
            new AddTimeWindow(eventState, entry, compClass, result -> {
                if (result != null) {
                    this.items.add(result);
                    if (this.enableAutoScroll) {
                        // The nested runLater defers the scroll by two turns of the FX thread,
                        // after the handling of the item addition has run.
                        Platform.runLater(() -> Platform.runLater(() -> tableView.scrollTo(result)));
                    }
                    // Undo deletes the added time with calledByUndo true, which still asks for
                    // confirmation but pushes no further undo step.
                    eventState.addUndoableTimingAction(() -> {
                        this.confirmAndDeleteRunResult(result, true);
                        this.setMessage("Deleted time " + result.toReadable(eventState));
                    });
                }
            });
        });
    }

    /**
     * Always scrolls, then selects the row; unlike scrollTo, it does not first check whether the
     * row is already visible.
     */
    public void scrollToAndSelect(UIRunResult runResult) {
        tableView.scrollTo(runResult);
        tableView.getSelectionModel().select(runResult);
    }

    /**
     * Scrolls only when the row is outside the visible range, so a visible row does not jump; a
     * row not in items is ignored, and without a VirtualFlow it always scrolls.
     */
    public void scrollTo(UIRunResult runResult) {
        int index = tableView.getItems().indexOf(runResult);
        if (index >= 0) {
            VirtualFlow<?> vf = (VirtualFlow<?>) tableView.lookup("VirtualFlow");
            if (vf != null) {
                IndexedCell<?> first = vf.getFirstVisibleCell();
                IndexedCell<?> last = vf.getLastVisibleCell();
                if (first != null && last != null) {
                    int start = first.getIndex();
                    int end = last.getIndex();
                    if (index < start || index > end) {
                        tableView.scrollTo(runResult);
                    }
                }
            } else {
                tableView.scrollTo(runResult);
            }
        }
    }

    public void scrollBottom() {
        // The last index is read now, so rows added before the deferred scroll runs are not
        // included; an empty table does nothing.
        int lastIndex = tableView.getItems().size() - 1;
        if (lastIndex < 0) {
            return;
        }
        Platform.runLater(() -> Platform.runLater(() -> {
            tableView.scrollTo(lastIndex);
        }));
    }

    /**
     * Queuing needs a timing device configuration; without one the user is offered the setup
     * window and nothing is queued.
     */
    private void queueCar() {
        if (GlobalState.getInstance().autoTimingConfig == null) {
            if (AlertHelper.confirm("Timing Not Setup", "Timing device not setup. Setup now?")) {
                new AutoTimingConfigWindow().show();
            }
            return;
        }
        new EntryPromptDialog(eventState, (entry, compClass) -> {
            if (entry == null) {
                return;
            }
            // Any auto-timed run for the same entry that still has no duration counts as already
            // queued; one confirmation covers all matches, and declining cancels the queue.
            for (UIRunResult runResult : eventState.runResults) {
                if (!runResult.isAutoTiming() || runResult.getDurationMs() != null || !Objects.equals(runResult.getEntryId(), entry.getId())) {
                    continue;
                }
                if (!AlertHelper.confirm("Car Already Queued", String.format("Entry %s already queued. This is probably a mistake.\n\nAre you sure you want to queue this car up twice?", entry.toReadable(eventState)))) {
                    return;
                }
                break;
            }
            // The new run gets a local id, is marked pending commit and auto-timed, and is given
            // state "Q".
            UIRunResult runResult = new UIRunResult(entry.getId(), new CreateRunResultSchema().eventId(eventState.eventId), ID.createLocal());
            runResult.isPendingCommit = true;
            runResult.isAutoTiming = true;
            runResult.setState("Q");
            if (compClass != null) {
                runResult.setCompClassId(compClass.getId());
            }

            // The queue order is one past the highest order among all runs, so with highest 4 the
            // new car gets 5, and with none queued it gets 1.
            int highestQueuePosition = 0;
            for (UIRunResult rr : eventState.runResults) {
                Integer pos = rr.getQueueOrder();
                if (pos != null && pos > highestQueuePosition) {
                    highestQueuePosition = pos;
                }
            }

            // The run number is one more than the entry's run count for today.
            runResult.setRunNumber(entry.getRunCount(eventState, LocalDate.now()) + 1);
            runResult.setQueueOrder(highestQueuePosition + 1);
            runResult.setWhen(Dates.formatForServer(LocalDateTime.now()));
            AppEvent.newRunResult(eventState, runResult, "from queued");

            this.updateCarCountOnCourse();
            this.items.add(runResult);

            if (this.enableAutoScroll) {
                // A daemon timer waits 100 ms, hands the scroll to the FX thread, and cancels
                // itself so its thread does not linger.
                Timer timer = new Timer(true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Platform.runLater(timingManager::scrollToBottom);
                        timer.cancel();
                    }
                }, 100);
            }
        });
    }

    /**
     * Later refreshes and lookups use the new state, while the column lambdas keep the state
     * captured at construction.
     */
    public void update(EventState eventState) {
        this.eventState = eventState;
        this.refresh();
    }

    public void refresh() {
        this.timesFilter.filterItems();
        // The sort order is copied before options and columns change, then set back and
        // re-applied, so the user's chosen sort survives a refresh.
        ObservableList<TableColumn<UIRunResult, ?>> oldSortOrder = FXCollections.observableArrayList(this.tableView.getSortOrder());
        this.populateEntries(this.eventState);
        if (this.compClassOptionsProvider != null) {
            this.compClassOptionsProvider.refresh();
        }
        // Split columns are rebuilt only when the largest split count changes, which avoids
        // recreating columns on every refresh.
        int newMaxSplitCount = this.computeMaxSplitCount();
        if (newMaxSplitCount != this.currentMaxSplitCount) {
            this.currentMaxSplitCount = newMaxSplitCount;
            this.rebuildSplitColumns(this.currentMaxSplitCount);
        }
        this.tableView.getSortOrder().setAll(oldSortOrder);
        this.tableView.sort();
    }

    private void populateEntries(EventState eventState) {
        // Entries are listed by number, with null put first as the unassigned choice.
        this.entriesList.setAll(eventState.getEntriesSortedByNumber());
        this.entriesList.addFirst(null);
    }

    /**
     * Nothing happens unless the user confirms; the run is removed from both the event state and
     * the visible items before the deletion is recorded.
     */
    private void confirmAndDeleteRunResult(UIRunResult runResult, boolean calledByUndo) {
        boolean result = AlertHelper.confirm(
                "Confirm Delete",
                "Delete Time: " + runResult.toReadable(eventState) + "?",
                String.format("Are you sure you want to delete \"%s\"?", runResult.toReadable(eventState)));
        if (result) {
            this.eventState.runResults.remove(runResult);
            this.tableView.getItems().remove(runResult);
            AppEvent.deleteRunResult(eventState, runResult, calledByUndo ? "from undo" : null);
            this.updateCarCountOnCourse();
            this.recalculateQueuedCounts();
            this.updateTimeCount();
            if (!calledByUndo) {
                // Undo records the run as new again and re-adds it to the visible items; a delete
                // made by undo pushes no step of its own.
                this.eventState.addUndoableTimingAction(() -> {
                    AppEvent.newRunResult(eventState, runResult, "from undo");
                    this.updateCarCountOnCourse();
                    this.updateTimeCount();
                    this.items.add(runResult);
                    this.setMessage("Restored time " + runResult.toReadable(eventState));
                    this.recalculateQueuedCounts();
                });
            }
        }
    }

    @Override
    public void setShortcutsEnabled(boolean enabled) {
        this.shortcutManager.setEnabled(enabled);
    }

    @Override
    public Pane getToolbar() {
        return this.bottomToolbar;
    }

    public void setAutoTimingStatus(boolean connected) {
        // Connection status is shown in blue when connected and red when not.
        String color = connected ? "blue" : "red";
        this.statBar.set(StatBarItem.LIVE_TIMING_STATUS, String.format("Timing Hardware: %s", connected ? "Connected" : "Disconnected"), color);
    }

    /**
     * Red when at least one car is on course, dark grey when none.
     */
    public void updateCarCountOnCourse() {
        int c = this.getCarCountOnCourse();
        String color = c > 0 ? "red" : "#333333";
        this.statBar.set(StatBarItem.LIVE_TIMING_CAR_COUNT, String.format("Cars Queued: %d", c), color);
    }

    public void updateCarsStarted(int c) {
        String color = c > 0 ? "red" : "#333333";
        this.statBar.set(StatBarItem.CARS_STARTED, String.format("Cars Started: %d", c), color);
    }

    private void updateTimeCount() {
        this.statBar.set(StatBarItem.COUNT, String.format("Times: %s", this.items.size()));
    }

    /**
     * Counts every auto-timed run still without a duration across all run results, not just the
     * filtered rows.
     */
    private int getCarCountOnCourse() {
        int carCount = 0;
        for (UIRunResult runResult : this.eventState.runResults) {
            if (runResult.isAutoTiming() && runResult.getDurationMs() == null) {
                carCount += 1;
            }
        }
        return carCount;
    }

    /**
     * Setting the same element back fires a replace change so the table redraws that row. A row
     * not in the current items, such as one the filter hides, has nothing to redraw.
     */
    public void reRenderResult(UIRunResult runResult) {
        ObservableList<UIRunResult> list = this.tableView.getItems();
        int index = list.indexOf(runResult);
        if (index >= 0) {
            list.set(index, runResult);
        }
    }

    /**
     * Scans every run result, not just the visible ones, so hidden rows still determine how many
     * split columns exist.
     */
    private int computeMaxSplitCount() {
        int max = 0;
        for (UIRunResult runResult : this.eventState.runResults) {
            List<SplitTimeSchema> splits = runResult.getSplitTimes();
            if (splits != null && splits.size() > max) {
                max = splits.size();
            }
        }
        return max;
    }

    /**
     * Builds splitCount plus one columns, S1 to Sn and then "To Finish". Each cell shows the gap
     * between consecutive cumulative split times. With splits 10000 and 25000 and a duration of
     * 40000, the cells show 10000, 15000 and 15000 ms.
     */
    private void rebuildSplitColumns(int splitCount) {
        this.tableView.getColumns().removeAll(this.splitColumns);
        this.splitColumns.clear();
        if (splitCount <= 0) {
            return;
        }
        // Columns go just before Penalties when it exists, otherwise at the end.
        int insertAt = this.tableView.getColumns().size();
        for (int i = 0; i < this.tableView.getColumns().size(); i++) {
            if ("Penalties".equals(this.tableView.getColumns().get(i).getText())) {
                insertAt = i;
                break;
            }
        }
        for (int s = 0; s <= splitCount; s++) {
            final int segIdx = s;
            String header = (s < splitCount) ? ("S" + (s + 1)) : "To Finish";
            TableColumn<UIRunResult, String> col = new TableColumn<>(header);
            col.setEditable(false);
            col.setCellValueFactory(cellData -> new ObservableValueBase<>() {
                @Override
                public String getValue() {
                    UIRunResult row = cellData.getValue();
                    if (row == null) {
                        return "";
                    }
                    List<SplitTimeSchema> splits = row.getSplitTimes();
                    if (splits == null || splits.isEmpty()) {
                        return "";
                    }
                    int n = splits.size();
                    // A run with fewer splits than the column count shows its to-finish time in
                    // the column after its last split. A run with one split at 10000 and a
                    // duration of 30000, in a two-split table, shows S1 10000, S2 20000 and leaves
                    // "To Finish" empty.
                    if (segIdx < n) {
                        int startMs = (segIdx > 0) ? splits.get(segIdx - 1).getMs() : 0;
                        int endMs = splits.get(segIdx).getMs();
                        int deltaMs = endMs - startMs;
                        return Durations.humanReadableFormat(deltaMs, Durations.Format.SingleNumber);
                    } else if (segIdx == n) {
                        Integer durationMs = row.getDurationMs();
                        // A run with splits but no final time has no to-finish segment yet.
                        if (durationMs == null) {
                            return "";
                        }
                        int lastSplitMs = splits.get(n - 1).getMs();
                        int toFinishMs = durationMs - lastSplitMs;
                        return Durations.humanReadableFormat(toFinishMs, Durations.Format.SingleNumber);
                    } else {
                        return "";
                    }
                }
            });
            this.splitColumns.add(col);
            // Adding s to insertAt keeps the new columns in segment order ahead of Penalties.
            this.tableView.getColumns().add(insertAt + s, col);
        }
    }

    public ImageTextButton getQueueButton() {
        return this.queueButton;
    }

    public ImageTextButton getTriggerStartButton() {
        return this.triggerStartButton;
    }

    public ImageTextButton getTriggerFinishButton() {
        return this.triggerFinishButton;
    }

    public ImageTextButton getUndoLastStartButton() {
        return this.undoLastStartButton;
    }

    /**
     * Keys for the four stat-bar slots that this table writes to.
     */
    private enum StatBarItem {
        COUNT, LIVE_TIMING_STATUS, LIVE_TIMING_CAR_COUNT, CARS_STARTED
    }
}
