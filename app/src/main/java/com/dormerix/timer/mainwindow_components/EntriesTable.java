/*
 * Shows an event's entries in an editable JavaFX table in which each column reads a value from a
 * UIEventEntry, and most edits write back to that entry and report the change through
 * AppEvent.editEventEntry. The constructor builds every column, the row outline styling, a stat
 * bar above the table and a bottom toolbar whose buttons and keyboard shortcuts add, find and
 * check in entries. Rows appear only once update(EventState) is called, because the constructor
 * leaves the item list empty. update swaps in the new EventState, refills the rows while keeping
 * the user's sort order, and refreshes the class options, the vehicle column and the co-driver
 * column's visibility. Edits that change text shown in another cell re-render their row by setting
 * the entry back into the shared items list.
 */
package com.dormerix.timer.mainwindow_components;

import com.dormerix.model.QuestionSchema;
import com.dormerix.timer.mainwindow_components.cells.MultiSelectComboBoxTableCell;
import com.dormerix.timer.mainwindow_components.cells.TextCellFactory;
import com.dormerix.timer.mainwindow_components.cells.TextIntegerFieldCellFactory;
import com.dormerix.timer.mainwindow_components.columns.AttributeColumn;
import com.dormerix.timer.mainwindow_components.columns.DateColumn;
import com.dormerix.timer.mainwindow_components.columns.EventEntryPenaltiesColumn;
import com.dormerix.timer.mainwindow_components.columns.VehicleColumn;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.state.ServerAvailableChecker;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.CompClassOptionsProvider;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;
import com.dormerix.timer.ui.PaymentOptionsProvider;
import com.dormerix.timer.ui.SegmentOptionsProvider;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.StatBar;
import com.dormerix.timer.windows.AddEntryWindow;
import com.dormerix.timer.windows.BaseTable;
import com.dormerix.timer.windows.CheckInWindow;
import com.dormerix.timer.windows.EditAddOnsWindow;
import com.dormerix.timer.windows.EntryPromptDialog;
import com.dormerix.timer.windows.HistoryWindow;
import com.dormerix.timer.windows.PaymentLinkHelper;
import com.dormerix.timer.windows.PenaltiesWindow;
import com.dormerix.timer.windows.PenaltyWindowManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

/**
 * Extends BaseTable and hands its toolbar and shortcut switch to the host through getToolbar and
 * setShortcutsEnabled, since the toolbar is not placed inside this node.
 */
public class EntriesTable extends BaseTable {

    // main control
    public final TableView<UIEventEntry> tableView = new TableView<>();

    // display
    private final ObservableList<UIEventEntry> items = FXCollections.observableArrayList();
    /**
     * Kept as a field so update can show or hide co-driver names depending on whether the event
     * type allows a co-driver.
     */
    private final TableColumn<UIEventEntry, String> coDriverNameCol;
    /**
     * Kept as a field so update can pass each new EventState on to the vehicle column.
     */
    private final VehicleColumn vehicleColumn;
    /**
     * Shows the entry count above the table, keyed by StatBarItem.COUNT and rewritten on every
     * update.
     */
    private final StatBar<StatBarItem> statBar = new StatBar<>();

    // functionality
    private EventState eventState;
    /**
     * Not added to this node's children; the host gets it from getToolbar and places it itself.
     */
    private final VBox bottomToolbar;
    /**
     * Bound to the parent scene, so its shortcuts fire anywhere in that scene until
     * setShortcutsEnabled(false) turns them off.
     */
    private final ShortcutManager shortcutManager;

    // State management
    private final PenaltyWindowManager penaltyWindowManager = new PenaltyWindowManager();

    /**
     * Kept so the class column's edit commit can map chosen text back to an ID, and so update can
     * refresh the class choices.
     */
    private CompClassOptionsProvider compClassOptionsProvider;
    /**
     * Kept as a field only so getAddEntryButton can return it.
     */
    private ImageTextButton addButton;


    /**
     * Most lambdas below capture the eventState parameter, while a few read the eventState field,
     * which update later replaces.
     */
    public EntriesTable(Scene parentScene, EventState eventState) {
        this.eventState = eventState;
        setAlignment(Pos.TOP_CENTER);
        setPadding(new Insets(5));

        // Data
        tableView.setItems(items);
        // Table-level editing must be on for any column's cells to enter edit mode.
        tableView.setEditable(true);
        // Columns keep their own preferred widths instead of being squeezed to fit, so a wide
        // table scrolls horizontally.
        tableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        var noCol = new TableColumn<UIEventEntry, String>("#");
        var driverCol = new TableColumn<UIEventEntry, String>("Driver");
        var classCol = new TableColumn<UIEventEntry, String>("Class");

        // Entry Number
        noCol.setMinWidth(70);
        noCol.setPrefWidth(70);
        // The cell hands back both the typed display text and its parsed number; a null number
        // means the text did not parse, so the edit is dropped without saving.
        noCol.setCellFactory(tc -> new TextIntegerFieldCellFactory<>((entry, vehicleNumberDisplay, vehicleNumber) -> {
            if (vehicleNumber == null) {
                return;
            }
            entry.setVehicleNumber(vehicleNumberDisplay, vehicleNumber);
            AppEvent.editEventEntry(eventState, entry);
        }));
        // This value never fires change events; it is recomputed only when the cell redraws, which
        // is why edits elsewhere call reRenderEntry or update.
        noCol.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                return cellData.getValue().getVehicleNumberDisplay();
            }
        });
        // Sorts by the parsed number rather than by text, so "9" comes before "10"; a row with no
        // number sorts as 0.
        noCol.setComparator(Comparator.comparingInt(number -> {
            if (number == null) {
                return 0;
            }
            return TextIntegerFieldCellFactory.parse(number);
        }));
        tableView.getColumns().add(noCol);

        // Driver Name
        driverCol.setMinWidth(120);
        driverCol.setPrefWidth(180);
        // Any accepted text becomes the driver name and is saved at once.
        driverCol.setCellFactory(tc -> new TextCellFactory<>((entry, newDriverName) -> {
            entry.setDriverName(newDriverName);
            AppEvent.editEventEntry(eventState, entry);
        }));
        driverCol.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                // Reads the field rather than the constructor parameter, so it uses the state most
                // recently passed to update.
                return cellData.getValue().getDriverName(EntriesTable.this.eventState);
            }
        });
        tableView.getColumns().add(driverCol);

        // Uses the stock text-field cell; the new name is saved by the edit-commit handler set
        // below.
        this.coDriverNameCol = new TableColumn<UIEventEntry, String>("Co Driver");
        this.coDriverNameCol.setMinWidth(120);
        this.coDriverNameCol.setPrefWidth(150);
        this.coDriverNameCol.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
        this.coDriverNameCol.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                return cellData.getValue().getCoDriverName(eventState);
            }
        });
        this.coDriverNameCol.setOnEditCommit(event -> {
            var entry = event.getRowValue();
            entry.setCoDriverName(event.getNewValue());
            AppEvent.editEventEntry(eventState, entry);
        });
        tableView.getColumns().add(this.coDriverNameCol);

        // Comp Class
        classCol.setMinWidth(80);
        classCol.setPrefWidth(130);
        this.compClassOptionsProvider = new CompClassOptionsProvider(eventState);
        // The combo box shows the provider's live class list, so the refresh in update changes the
        // offered choices.
        classCol.setCellFactory(ComboBoxTableCell.forTableColumn(new DefaultStringConverter(), compClassOptionsProvider.compClassesList));
        classCol.setCellValueFactory(c -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                // An entry whose class cannot be resolved shows "N/A".
                UICompClass value = c.getValue().getCompClass(eventState);
                if (value == null) {
                    return "N/A";
                }
                return value.toString();
            }
        });
        classCol.setOnEditCommit(event -> {
            var entry = event.getRowValue();
            String newClassText = event.getNewValue();
            // Text that matches no known class yields a null ID, leaving the entry unchanged and
            // unsaved; a valid change re-renders the row so dependent cells redraw.
            ID id = compClassOptionsProvider.getIdFromText(newClassText);
            if (id != null) {
                entry.setCompClassId(id);
                AppEvent.editEventEntry(eventState, entry);
                reRenderEntry(entry);
            }
        });
        tableView.getColumns().add(classCol);

        // Vehicle
        this.vehicleColumn = new VehicleColumn(eventState);
        tableView.getColumns().add(vehicleColumn);

        // Payment Option
        var paymentOptionCol = new TableColumn<UIEventEntry, String>("Payment Option");
        paymentOptionCol.setMinWidth(100);
        paymentOptionCol.setPrefWidth(200);
        // Payment choices come from the event given at construction; update does not touch this
        // provider.
        var paymentOptionProvider = new PaymentOptionsProvider(eventState.event);
        paymentOptionCol.setCellFactory(ComboBoxTableCell.forTableColumn(new DefaultStringConverter(), paymentOptionProvider.paymentOptions));
        paymentOptionCol.setCellValueFactory(c -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                // Looks up the display text by the entry's payment option ID; an unset ID or an ID
                // with no text shows "N/A".
                return Objects.requireNonNullElse(
                        paymentOptionProvider.paymentOptionText.get(c.getValue().getPaymentOptionId()),
                        "N/A"
                );
            }
        });
        paymentOptionCol.setOnEditCommit(event -> {
            var entry = event.getRowValue();
            String newPaymentOptionText = event.getNewValue();
            // Same pattern as the class column: unknown text is ignored, while a match is stored,
            // saved and re-rendered.
            Long id = paymentOptionProvider.getIdFromText(newPaymentOptionText);
            if (id != null) {
                entry.setPaymentOptionId(id);
                AppEvent.editEventEntry(eventState, entry);
                reRenderEntry(entry);
            }
        });
        tableView.getColumns().add(paymentOptionCol);

        // Is Paid
        var isPaidCol = new TableColumn<UIEventEntry, Boolean>("Paid");
        isPaidCol.setMinWidth(70);
        isPaidCol.setPrefWidth(70);
        // A custom cell shows one reusable CheckBox per cell instead of text.
        isPaidCol.setCellFactory(new Callback<>() {
            @Override
            public TableCell<UIEventEntry, Boolean> call(TableColumn<UIEventEntry, Boolean> arg) {
                return new TableCell<>() {
                    private final CheckBox checkBox = new CheckBox();

                    {
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        setAlignment(Pos.CENTER);

                        // Ticking the box writes straight to the row item and saves it; the index
                        // check skips clicks on a cell not bound to a row, where getIndex is -1 or
                        // past the end.
                        checkBox.setOnAction(e -> {
                            int index = getIndex();
                            if (index >= 0 && index < getTableView().getItems().size()) {
                                UIEventEntry rowItem = getTableView().getItems().get(index);
                                rowItem.setIsPaid(checkBox.isSelected());
                                AppEvent.editEventEntry(eventState, rowItem);
                            }
                        });
                    }

                    @Override
                    protected void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);

                        // Empty rows show no checkbox, so blank lines below the data stay blank.
                        if (empty || item == null) {
                            setGraphic(null);
                        } else {
                            checkBox.setSelected(item);
                            setGraphic(checkBox);
                        }
                    }
                };
            }
        });
        // A fresh property holding the current paid flag; it is not bound to the entry, so the
        // checkbox's action is what keeps the two in step.
        isPaidCol.setCellValueFactory(c -> new SimpleBooleanProperty(c.getValue().isPaid()));
        tableView.getColumns().add(isPaidCol);

        // Additional Items
        var additionalItemsCol = new TableColumn<UIEventEntry, String>("Additional Items");
        additionalItemsCol.setMinWidth(100);
        additionalItemsCol.setPrefWidth(150);
        additionalItemsCol.setCellValueFactory(cellData -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                UIEventEntry entry = cellData.getValue();
                // Entries without a stored ID show nothing, since their add-ons cannot be looked
                // up yet.
                if (entry.getId() == null || entry.getId().id == null) {
                    return "";
                }
                return eventState.getEntryAdditionalItems(entry);
            }
        });
        additionalItemsCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                // Cells are reused for other rows, so text, style and click handler are all
                // cleared here; otherwise a stale handler could open another row's entry.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                    setGraphic(null);
                    setOnMouseClicked(null);
                    setStyle("");
                } else {
                    setText(item);

                    // Add visual cues for clickable items
                    UIEventEntry entry = getTableRow().getItem();
                    // Only entries that have an ID are styled as links and open the add-ons
                    // editor.
                    if (entry.getId() != null) {
                        setStyle("-fx-cursor: hand; -fx-text-fill: #0066cc;");
                        setOnMouseClicked(event -> {
                            // Find or create registration for this entry
                            UIRegistration registration = EntriesTable.this.eventState.getOwningRegistrationForEntry(entry);
                            if (registration == null) {
                                // Create a new registration if one doesn't exist
                                registration = UIRegistration.createNew(entry.getDriverId(), List.of(entry.getId()));
                                AppEvent.newRegistration(EntriesTable.this.eventState, registration);
                            }

                            // Create the dialog and configure it
                            final UIRegistration finalRegistration = registration;
                            var entryText = entry.toReadable(EntriesTable.this.eventState, false);
                            new EditAddOnsWindow(
                                    EntriesTable.this.eventState,
                                    finalRegistration,
                                    entry.getId(),
                                    entryText,
                                    r -> {
                                        // On a true result, defaults are reset and the whole table
                                        // reloads so the add-on text reflects the change.
                                        if (r) {
                                            EntriesTable.this.eventState.setDefaults();
                                            EntriesTable.this.update(EntriesTable.this.eventState);
                                        }
                                    });
                        });
                    } else {
                        setStyle("");
                        setOnMouseClicked(null);
                    }
                }
            }
        });
        tableView.getColumns().add(additionalItemsCol);

        TableColumn<UIEventEntry, List<UIEventSegment>> segmentsCol = new TableColumn<>("Present Segments");
        segmentsCol.setMinWidth(120);
        segmentsCol.setPrefWidth(150);
        // Summary text: no segments gives "None", one gives its name, and three give "3 Selected
        // Segments".
        segmentsCol.setCellFactory(
                MultiSelectComboBoxTableCell.forTableColumn(
                        new SegmentOptionsProvider(eventState).segmentOptionsList,
                        segments -> {
                            if (segments == null || segments.isEmpty()) {
                                return "None";
                            }
                            int count = segments.size();
                            if (count == 1) {
                                return segments.get(0).toString();
                            }
                            return count + " Selected Segments";
                        }
                )
        );
        segmentsCol.setCellValueFactory(cellData -> {
            List<UIEventSegment> segments = cellData.getValue().getSegments(eventState);
            // Wraps the entry's segments in a new list for each call, so the cell edits a copy
            // rather than the entry's own data.
            return new SimpleObjectProperty<>(FXCollections.observableArrayList(segments));
        });
        segmentsCol.setOnEditCommit(event -> {
            var entry = event.getRowValue();
            var newSelectedSegments = event.getNewValue();
            // Only the chosen segments' IDs are stored on the entry before saving.
            entry.setSegmentIds(newSelectedSegments.stream().map(UIEventSegment::getId).collect(Collectors.toList()));
            AppEvent.editEventEntry(eventState, entry);
        });
        tableView.getColumns().add(segmentsCol);

        // Note
        var noteCol = new TableColumn<UIEventEntry, String>("Note");
        noteCol.setMinWidth(100);
        noteCol.setPrefWidth(120);
        // Any accepted text replaces the note and is saved.
        noteCol.setCellFactory(tc -> new TextCellFactory<>((entry, newNote) -> {
            entry.setNote(newNote);
            AppEvent.editEventEntry(eventState, entry);
        }));
        noteCol.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                String note = cellData.getValue().getNote();
                // A missing note shows as an empty string rather than "null".
                if (note == null) {
                    return "";
                }
                return note;
            }
        });
        tableView.getColumns().add(noteCol);

        // Date
        var dateCol = new DateColumn<UIEventEntry>("Date") {

            @Override
            public String getModelValue(UIEventEntry entry) {
                if (entry == null) {
                    return null;
                }
                return entry.getRegisteredAt();
            }

            @Override
            public void setModelValue(UIEventEntry entry, String date) {
                // The row re-renders before the change is saved, so the table shows the new date
                // whatever the save does.
                entry.setRegisteredAt(date);
                reRenderEntry(entry);
                AppEvent.editEventEntry(eventState, entry);
            }
        };
        dateCol.setMinWidth(100);
        dateCol.setPrefWidth(150);
        tableView.getColumns().add(dateCol);

        // Questions
        for (QuestionSchema question : eventState.event.getType().getDefaultQuestions()) {
            tableView.getColumns().add(new AttributeColumn(eventState, question));
        }

        // Runs
        TableColumn<UIEventEntry, Integer> runsCountCol = new TableColumn<>("Runs");
        runsCountCol.setMinWidth(70);
        runsCountCol.setPrefWidth(70);
        runsCountCol.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public Integer getValue() {
                // Recomputed from the state on each redraw rather than stored on the entry.
                return cellData.getValue().getRunCount(eventState);
            }
        });
        tableView.getColumns().add(runsCountCol);

        // Penalties
        EventEntryPenaltiesColumn penaltiesCol = new EventEntryPenaltiesColumn(eventState, penaltyWindowManager);
        tableView.getColumns().add(penaltiesCol);

        // Actions
        var actionsCol = new TableColumn<UIEventEntry, Void>("Actions");
        actionsCol.setMinWidth(180);
        actionsCol.setPrefWidth(200);

        actionsCol.setCellFactory(col -> new TableCell<>() {
            private final Button deleteBtn = new Button("Delete");
            private final Button viewHistoryBtn = new Button("View History");
            // One pair of buttons per cell, built once in the initializer and reused as the cell
            // shows different rows.
            final HBox actionPane;

            {
                deleteBtn.setOnAction(e -> {
                    // The row comes from this cell's index in the table's current items, so the
                    // sorted view decides which entry is deleted.
                    var vehicle = tableView.getItems().get(getIndex());
                    var alert = AlertHelper.createAlert(
                            Alert.AlertType.CONFIRMATION,
                            "Confirm Delete",
                            "Delete Entry: #" + (vehicle.getVehicleNumberDisplay() != null ? vehicle.getVehicleNumberDisplay() : "(no number assigned)?"),
                            String.format("Are you sure you want to delete \"%s\"?", vehicle.toReadable(eventState))
                    );

                    var result = alert.showAndWait();

                    // Only OK deletes; Cancel or closing the dialog leaves everything as it is.
                    // The entry is removed from the state and from the visible rows, then the
                    // deletion is reported.
                    if (result.isPresent() && result.get() == ButtonType.OK) {
                        eventState.entries.remove(vehicle);
                        getTableView().getItems().remove(vehicle);
                        AppEvent.deleteEventEntry(eventState, vehicle);
                    }
                });

                viewHistoryBtn.setOnAction(e -> {
                    UIEventEntry entry = tableView.getItems().get(getIndex());

                    if (entry != null) {
                        // Opens the history window titled with the entry's readable name and
                        // scoped to that entry.
                        HistoryWindow window = new HistoryWindow(eventState, "History for Entry " + entry.toReadable(eventState));
                        window.showForEntry(entry);
                    }
                });

                actionPane = new HBox(5, deleteBtn, viewHistoryBtn);
                actionPane.setAlignment(Pos.CENTER);

                // Sets the minimum width once the buttons exist, and again on each update, so the
                // column never clips them.
                sizeColumn();
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : actionPane);
                sizeColumn();
            }

            // Adds up the buttons' preferred widths to get the pane's minimum width; two buttons
            // of 60 and 90 give 150, and the 5-pixel gap is not included.
            private void sizeColumn() {
                var width = 0;
                var children = actionPane.getChildren();
                for (var child : children) {
                    width += (int) ((Button) child).prefWidth(-1);
                }
                actionPane.setMinWidth(width);
            }
        });

        tableView.getColumns().add(actionsCol);

        // Outline rows that have outstanding action items
        tableView.setRowFactory(tv -> new TableRow<>() {
            @Override
            protected void updateItem(UIEventEntry item, boolean empty) {
                super.updateItem(item, empty);

                // Reset style
                if (item == null || empty) {
                    // Reused rows must drop the border, or an empty row could keep an earlier
                    // row's outline.
                    setStyle("");
                } else {
                    // Apply a tomato border if entry has action items
                    if (item.hasActionItems()) {
                        // A tomato border marks an entry that still has action items.
                        setStyle("-fx-border-color: tomato;");
                    } else {
                        setStyle("");
                    }
                }
            }
        });

        // Layout
        getChildren().addAll(statBar, tableView);
        // The table takes all spare vertical space below the stat bar.
        VBox.setVgrow(tableView, Priority.ALWAYS);

        // Bottom Toolbar
        HBox bottomButtonsToolbar;
        {
            // Add Button
            KeyCombination addEntryCombo = new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN);
            // The shortcut's name is printed on the button, so the label always matches the key
            // that is registered below.
            addButton = new ImageTextButton(ImageAssets.get("add"), "Add Entry", addEntryCombo.getName(), false);
            addButton.setOnAction(e -> addEntry());

            // Find Entry Button
            KeyCombination findEntryCombo = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);
            ImageTextButton findButton = new ImageTextButton(ImageAssets.get("magnifying-glass"), "Find", findEntryCombo.getName(), false);
            findButton.setOnAction(e -> findEntry());

            // Check In Button
            KeyCombination checkInCombo = new KeyCodeCombination(KeyCode.I, KeyCombination.CONTROL_DOWN);
            ImageTextButton checkInButton = new ImageTextButton(ImageAssets.get("racer"), "Check In", checkInCombo.getName(), false);
            // A fixed ID lets stylesheets or scene lookups find the check-in button.
            checkInButton.setId("checkin-button");
            checkInButton.setOnAction(e -> checkIn());

            bottomButtonsToolbar = new HBox(10, addButton, findButton, checkInButton);

            // Shortcut Manager
            shortcutManager = new ShortcutManager(parentScene);
            // Each shortcut runs the same method as its button, so both paths behave the same way.
            shortcutManager.add(new ShortcutManager.Shortcut(addEntryCombo, "Add Entry", this::addEntry));
            shortcutManager.add(new ShortcutManager.Shortcut(findEntryCombo, "Find", this::findEntry));
            shortcutManager.add(new ShortcutManager.Shortcut(checkInCombo, "Check In", this::checkIn));

            // Penalties
            shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.P), "Penalties", () -> {
                UIEventEntry selectedItem = tableView.getSelectionModel().getSelectedItem();
                if (selectedItem != null) {
                    var penaltyManager = new PenaltyManager(eventState, false, selectedItem.getId(), null, selectedItem.getPenalties(eventState, true));
                    new PenaltiesWindow(penaltyManager, b -> {
                        if (b) {
                            penaltyManager.apply();
                            reRenderEntry(selectedItem);
                        }
                    });
                }
            }));

            // The toolbar stacks the button row above the shortcut manager's status bar.
            this.bottomToolbar = new VBox(10);
            this.bottomToolbar.getChildren().add(bottomButtonsToolbar);
            this.bottomToolbar.getChildren().add(this.shortcutManager.createStatusBar());
        }
    }

    /**
     * Setting the same object back at its index fires a replace change, which makes that row's
     * cells recompute their values; an entry not in the list gives index -1, and set then throws.
     */
    private void reRenderEntry(UIEventEntry entry) {
        int index = items.indexOf(entry);
        items.set(index, entry); // force a re-render
    }

    /**
     * A null result means the dialog was cancelled. Otherwise a new vehicle is recorded first,
     * then the entry is shown and reported, and the scroll is deferred two turns of the FX queue
     * so it runs after the new row has been handled.
     */
    private void addEntry() {
        new AddEntryWindow(eventState, value -> {
            if (value == null) {
                return;
            }

            if (value.isNewVehicle) {
                AppEvent.addVehicle(eventState, value.newVehicle);
            }

            items.add(value.newEntry);
            AppEvent.newEventEntry(eventState, value.newEntry);
            
            Platform.runLater(() -> Platform.runLater(() -> {
                tableView.scrollTo(tableView.getItems().size() - 1);
            }));

            // Create payment link if needed
            var hasPaymentLink = value.hasPaymentLink();
            if (hasPaymentLink) {
                PaymentLinkHelper.createPaymentLink(eventState, value.newEntry, value.paymentLinkEmail, value.paymentLinkPhone);

                // Only the offline case gets an error alert; either way the alert is non-modal, so
                // it does not block the table.
                var alertKind = ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE
                        ? Alert.AlertType.ERROR
                        : Alert.AlertType.INFORMATION;
                var alert = new Alert(alertKind);
                alert.setTitle("Payment Link");
                alert.setHeaderText(null);
                alert.setContentText(ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE
                        ? "The device is offline. The payment link will be sent when the device is back online."
                        : "Payment link will be sent to the driver."
                );
                alert.initModality(Modality.NONE);
                alert.show();
            }
        });
    }

    /**
     * A chosen entry is selected and scrolled into view; a null result leaves the selection as it
     * was.
     */
    private void findEntry() {
        new EntryPromptDialog(eventState, entry -> {
            if (entry == null) {
                return;
            }
            tableView.getSelectionModel().select(entry);
            tableView.scrollTo(entry);
        });
    }

    /**
     * The selected row, which may be null, is passed to the check-in window; after a check-in the
     * table reloads so changes made by the window appear.
     */
    private void checkIn() {
        UIEventEntry selectedItem = tableView.getSelectionModel().getSelectedItem();
        new CheckInWindow(eventState, selectedItem, entry -> {
            if (entry == null) {
                return;
            }
            tableView.getSelectionModel().select(entry);
            tableView.scrollTo(entry);
            update(eventState);
        });
    }

    /**
     * Replaces the state and all rows. A null entry list is treated as empty, giving a count of 0;
     * the sort order is copied before the rows are replaced and restored afterwards, and sort()
     * reapplies it to the new rows.
     */
    public void update(EventState eventState) {
        this.eventState = eventState;
        List<UIEventEntry> entries = eventState.entries != null ? eventState.entries : new ArrayList<>(0);
        this.statBar.set(StatBarItem.COUNT, String.format("Entries: %s", entries.size()));
        var sortOrderCopy = new ArrayList<>(this.tableView.getSortOrder());
        items.setAll(entries);
        if (compClassOptionsProvider != null) {
            compClassOptionsProvider.refresh();
        }
        this.tableView.getSortOrder().setAll(sortOrderCopy);
        tableView.sort();
        this.vehicleColumn.update(eventState);

        // Co-driver visibility changes only when an event is present; otherwise the column keeps
        // its previous setting.
        if (eventState.event != null) {
            var allowsCoDriver = eventState.event.getType().getAllowsCoDriver();
            this.coDriverNameCol.setVisible(allowsCoDriver);
        }
    }

    /**
     * Turns the scene-level shortcuts on or off, for example while another view has focus.
     */
    @Override
    public void setShortcutsEnabled(boolean enabled) {
        this.shortcutManager.setEnabled(enabled);
    }

    /**
     * Returns the button and status toolbar, which the host places outside this table.
     */
    @Override
    public Pane getToolbar() {
        return this.bottomToolbar;
    }

    /**
     * Exposes the add button so callers can reach it from outside this table.
     */
    public ImageTextButton getAddEntryButton() {
        return this.addButton;
    }

    /**
     * Keys for the stat bar cells; only the entry count is shown.
     */
    private enum StatBarItem {
        COUNT
    }
}
