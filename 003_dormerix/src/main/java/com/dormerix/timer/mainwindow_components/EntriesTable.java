/*
 * Builds an editable JavaFX table of event entries, with a fixed set of entry columns, one text
 * column per default question of the event type, a penalties column and an actions column. Edit
 * handlers write the new value into the row's UIEventEntry and then report it through
 * AppEvent.editEventEntry, while adding and deleting go through AppEvent.newEventEntry and
 * AppEvent.deleteEventEntry. Cell values are read from the entry each time a cell renders, so the
 * code re-sets a row in the items list to refresh it after an in-place change. update swaps in the
 * entries of a new EventState, keeping the sort order, and refreshes the count, the vehicle column
 * and the co-driver column's visibility. Keyboard shortcuts are registered on the given scene and
 * switched on or off through setShortcutsEnabled.
 */
package com.dormerix.timer.mainwindow_components;

import com.dormerix.model.CreateEventEntrySchema;
import com.dormerix.model.EntryAttributeSchema;
import com.dormerix.model.QuestionSchema;
import com.dormerix.timer.mainwindow_components.cells.TextCellFactory;
import com.dormerix.timer.mainwindow_components.cells.TextIntegerFieldCellFactory;
import com.dormerix.timer.mainwindow_components.columns.DateColumn;
import com.dormerix.timer.mainwindow_components.columns.EventEntryPenaltiesColumn;
import com.dormerix.timer.mainwindow_components.columns.VehicleColumn;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.StatBar;
import com.dormerix.timer.windows.BaseTable;
import com.dormerix.timer.windows.EntryPromptDialog;
import com.dormerix.timer.windows.PenaltiesWindow;
import com.dormerix.timer.windows.PenaltyWindowManager;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.SimpleBooleanProperty;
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
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

/**
 * Displays a list of entries and all their information
 */
public class EntriesTable extends BaseTable {

    // State
    private EventState eventState;

    public final TableView<UIEventEntry> tableView = new TableView<>();
    /**
     * Backing list shown by the table; addEntry appends to it and update replaces its whole
     * content.
     */
    private final ObservableList<UIEventEntry> items = FXCollections.observableArrayList();
    /**
     * Kept as a field so update can show or hide it depending on whether the event type allows a
     * co-driver.
     */
    private final TableColumn<UIEventEntry, String> coDriverNameCol;
    /**
     * Kept as a field so update can pass each new EventState on to it.
     */
    private final VehicleColumn vehicleColumn;
    /**
     * Shows the entry count, keyed by the StatBarItem enum at the bottom of the class.
     */
    private final StatBar<StatBarItem> statBar = new StatBar<>();

    /**
     * Built at the end of the constructor and handed out by getToolbar.
     */
    private final VBox bottomToolbar;

    private final ShortcutManager shortcutManager;

    /**
     * Shared with the penalties column.
     */
    private final PenaltyWindowManager penaltyWindowManager = new PenaltyWindowManager();

    public EntriesTable(Scene scene,
                        EventState eventState) {

        this.eventState = eventState;

        // UI -----------

        setAlignment(Pos.TOP_CENTER);
        setPadding(new Insets(5));

        // Binding the table to this list means later additions, removals and replacements in it
        // show up in the table.
        tableView.setItems(items);
        tableView.setEditable(true);
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        var vehicleNumberCol = new TableColumn<UIEventEntry, String>("#");
        var driverNameCol = new TableColumn<UIEventEntry, String>("Driver");
        var classCol = new TableColumn<UIEventEntry, String>("Class");

        // The callback gets both the typed text and an Integer; when the Integer is null the edit
        // is dropped, so nothing is stored on the entry and no edit event is sent.
        vehicleNumberCol.setCellFactory(
                column -> new TextIntegerFieldCellFactory<>(
                        (obj, vehicleNumberString, vehicleNumberInt) -> {
                            if (vehicleNumberInt != null) {
                                obj.setVehicleNumber(vehicleNumberString, vehicleNumberInt);
                                AppEvent.editEventEntry(eventState, obj);
                            }
                        }
        ));

        // getValue reads the entry on every call, and this value never fires a change event, so
        // the cell only shows new data when its row is rendered again.
        vehicleNumberCol.setCellValueFactory(data -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                return data.getValue().getVehicleNumberDisplay();
            }
        });

        // This is for sorting
        vehicleNumberCol.setComparator(
                Comparator.comparingInt(number -> {
                    // A null display value compares as 0, so entries without a number sort
                    // together with entries whose number parses to 0.
                    if (number == null) {
                        return 0;
                    }
                    return TextIntegerFieldCellFactory.parse(number);
                })
        );

        tableView.getColumns().add(vehicleNumberCol);

        // Driver Name

        driverNameCol.setCellFactory(
                column -> new TextCellFactory<>((obj, s) -> {
                    obj.setDriverName(s);
                    AppEvent.editEventEntry(eventState, obj);
                }));

        driverNameCol.setCellValueFactory(data -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                // Reads the field rather than the constructor parameter, so names are resolved
                // against the state most recently passed to update.
                return data.getValue().getDriverName(EntriesTable.this.eventState);
            }
        });

        tableView.getColumns().add(driverNameCol);

        // Co Driver name

        coDriverNameCol = new TableColumn<>("Co Driver");
        // Uses the stock text field cell, so the edit is handled by the commit handler below
        // instead of a cell callback.
        coDriverNameCol.setCellFactory(
                TextFieldTableCell.forTableColumn(new DefaultStringConverter()));

        coDriverNameCol.setCellValueFactory(data -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                return data.getValue().getCoDriverName(eventState);
            }
        });

        coDriverNameCol.setOnEditCommit(event -> {
            UIEventEntry entry = event.getRowValue();
            entry.setCoDriverName(event.getNewValue());
            AppEvent.editEventEntry(eventState, entry);
        });

        tableView.getColumns().add(coDriverNameCol);

        // Class

        ObservableList<String> classOptions = FXCollections.observableArrayList();
        for (var uicc : eventState.event.getCompClasses()) {
            classOptions.add(uicc.toString());
        }

        classCol.setCellFactory(ComboBoxTableCell.forTableColumn(
                new DefaultStringConverter(), classOptions));

        classCol.setCellValueFactory(data -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                UICompClass compClass = data.getValue().getCompClass(eventState);
                // An entry with no class shows "N/A", which is not one of the combo box options.
                if (compClass == null) {
                    return "N/A";
                } else {
                    return compClass.toString();
                }
            }
        });

        classCol.setOnEditCommit(event -> {
            UIEventEntry entry = event.getRowValue();

            // Linear search by display string; the first class with a matching string wins, and no
            // match leaves the entry and the event state untouched.
            Long newCompClassId = null;
            for (var uicc : eventState.event.getCompClasses()) {
                if (uicc.toString().equals(event.getNewValue())) {
                    newCompClassId = uicc.getId();
                    break;
                }
            }
            if (newCompClassId != null) {
                entry.setCompClassId(newCompClassId);
                AppEvent.editEventEntry(eventState, entry);
            }
        });

        tableView.getColumns().add(classCol);


        // Vehicle
        vehicleColumn = new VehicleColumn(eventState);
        tableView.getColumns().add(vehicleColumn);

        // Payment Option
        TableColumn<UIEventEntry, String> paymentOptionCol = new TableColumn<>("Payment Option");
        // The list feeds the combo box, while the map links each payment option id to its label;
        // the label is also the key for the reverse lookup on commit.
        var paymentOptionsList = FXCollections.<String>observableArrayList();
        var paymentOptionsMap = new HashMap<Long, String>();
        for (var option : eventState.event.getPaymentOptions()) {

            // Type "CA" becomes "Cash" and "ON" becomes "Online"; any other type leaves the prefix
            // empty, so the label then starts with a space.
            String paymentOptionString = "";
            if (Objects.equals(option.getType(), "CA")) {
                paymentOptionString += "Cash";
            } else if (Objects.equals(option.getType(), "ON")) {
                paymentOptionString += "Online";
            }

            // For example type "CA", description "Entry fee" and cost 2550 give "Cash Entry fee
            // $25": the cents are cut off by integer division, and a null cost shows as $0.
            paymentOptionString += " " + option.getDescription();
            // Cost is stored in cents
            paymentOptionString += " $" + (option.getCost() != null ? option.getCost().intValue()/100 : 0);

            // Two options with the same label put two ids in the map but the same text twice in
            // the list, so a commit maps back to whichever id the stream finds first.
            paymentOptionsMap.put(option.getId(), paymentOptionString);
            paymentOptionsList.add(paymentOptionString);
        }

        paymentOptionCol.setCellFactory(ComboBoxTableCell.forTableColumn(
                new DefaultStringConverter(), paymentOptionsList));

        paymentOptionCol.setCellValueFactory(data -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                // An entry with no payment option, or with an id that is not in the map, shows
                // "N/A".
                return Objects.requireNonNullElse(
                        paymentOptionsMap.get(data.getValue().getPaymentOptionId()),
                        "N/A");
            }
        });


        paymentOptionCol.setOnEditCommit(event -> {
            UIEventEntry entry = event.getRowValue();

            // Reverse lookup from the chosen label to its option id; a label with no match leaves
            // the entry unchanged.
            Long newPaymentOptionId = paymentOptionsMap.entrySet().stream().filter(
                    entry_ -> entry_.getValue().equals(event.getNewValue()))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null);
            if (newPaymentOptionId != null) {
                entry.setPaymentOptionId(newPaymentOptionId);
                AppEvent.editEventEntry(eventState, entry);
            }
        });

        tableView.getColumns().add(paymentOptionCol);


        // Is Paid?
        TableColumn<UIEventEntry, Boolean> isPaidCol = new TableColumn<>("Paid");
        // Each cell keeps one CheckBox for its whole life, and the table reuses that cell for
        // different rows.
        isPaidCol.setCellFactory(new Callback<>() {
            @Override
            public TableCell<UIEventEntry, Boolean> call(TableColumn<UIEventEntry, Boolean> col) {
                return new TableCell<>() {
                    private final CheckBox checkBox = new CheckBox();

                    {
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        setAlignment(Pos.CENTER);

                        checkBox.setOnAction(event -> {
                            // The cell may be empty or between rows when the box is clicked, so
                            // the index is bounds-checked before the entry is looked up.
                            int index = getIndex();
                            if (index >= 0 && index < getTableView().getItems().size()) {
                                UIEventEntry entry = getTableView().getItems().get(index);
                                // The click writes straight to the entry, because this column has
                                // no edit commit of its own.
                                entry.setIsPaid(checkBox.isSelected());
                                AppEvent.editEventEntry(eventState, entry);
                            }
                        });
                    }

                    @Override
                    protected void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty rows show no check box, which keeps blank rows at the end of the
                        // table clear.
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

        // Wraps a snapshot of isPaid in a new property, so the box only shows a changed value
        // after the row renders again.
        isPaidCol.setCellValueFactory(features ->
                new SimpleBooleanProperty(features.getValue().isPaid()));

        tableView.getColumns().add(isPaidCol);

        // Note

        var noteCol = new TableColumn<UIEventEntry, String>("Note");
        noteCol.setCellFactory(
                column -> new TextCellFactory<>((obj, s) -> {
                    obj.setNote(s);
                    AppEvent.editEventEntry(eventState, obj);
                }));

        noteCol.setCellValueFactory(data -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                String note = data.getValue().getNote();
                // A null note shows as an empty string instead of the text "null".
                if (note == null) {
                    return "";
                }
                return note;
            }
        });

        tableView.getColumns().add(noteCol);

        // Registered At (date)

        DateColumn<UIEventEntry> dateCol = new DateColumn<UIEventEntry>("Date") {
            @Override
            public String getModelValue(UIEventEntry obj) {
                if (obj == null) {
                    return null;
                }
                return obj.getRegisteredAt();
            }

            @Override
            public void setModelValue(UIEventEntry obj, String value) {
                obj.setRegisteredAt(value);

                // Manually update the row to show the new date.
                reRenderEntry(obj);

                AppEvent.editEventEntry(eventState, obj);
            }
        };

        tableView.getColumns().add(dateCol);

        // Metadata questions

        List<QuestionSchema> questions = eventState.event.getType().getDefaultQuestions();
        for (var question : questions) {
            var col = new TableColumn<UIEventEntry, String>(question.getQuestion());

            col.setCellFactory(
                    column -> new TextCellFactory<>((obj, s) -> {

                        // Entries without any attributes yet get an empty list
                        if (obj.getAttributes() == null) {
                            // A list of size one is enough for the first answer, and it gives the
                            // loop below a list to search and add to.
                            obj.setAttributes(new ArrayList<>(1));
                        }

                        // Looks for the attribute that answers this question; an existing one is
                        // updated in place, otherwise a new one is created for this question id.
                        EntryAttributeSchema existingProp = null;
                        boolean isNew = true;
                        for (var prop : obj.getAttributes()) {
                            if (question.getId().equals(prop.getQuestionId())) {
                                existingProp = prop;
                                isNew = false;
                                break;
                            }
                        }
                        if (existingProp == null) {
                            existingProp = new EntryAttributeSchema();
                            existingProp.setQuestionId(question.getId());
                        }
                        existingProp.setValue(s);
                        // Only a newly created attribute is appended, so each question keeps at
                        // most one attribute on the entry.
                        if (isNew) {
                            obj.getAttributes().add(existingProp);
                        }
                        AppEvent.editEventEntry(eventState, obj);
                    }));

            col.setCellValueFactory(data -> new ObservableValueBase<>() {
                @Override
                public String getValue() {
                    // An entry with no attributes, or none for this question, shows an empty
                    // string.
                    if (data.getValue().getAttributes() != null) {
                        for (var prop : data.getValue().getAttributes()) {
                            if (question.getId().equals(prop.getQuestionId())) {
                                return prop.getValue();
                            }
                        }
                    }
                    return "";
                }
            });

            tableView.getColumns().add(col);
        }

        // Penalties

        EventEntryPenaltiesColumn penaltiesCol =
                new EventEntryPenaltiesColumn(eventState, penaltyWindowManager);
        tableView.getColumns().add(penaltiesCol);

        // Actions: Save, Delete

        var actionsCol = new TableColumn<UIEventEntry, Void>("Actions");
        // Each row has a Delete button, and a Save button that is shown only while the entry is
        // pending commit.
        actionsCol.setCellFactory(c -> new TableCell<>() {
            private final Button save = new Button("Save");
            private final Button deleteBtn = new Button("Delete");
            final HBox actionPane;
            {
                save.setOnAction(event -> {
                    // Resolves the row through the cell's current index, since the same cell is
                    // reused for different entries.
                    UIEventEntry entry = tableView.getItems().get(getIndex());

                    // The pending flag is cleared before the edit is sent, so the reported entry
                    // is no longer marked pending.
                    entry.isPendingCommit = false;
                    AppEvent.editEventEntry(eventState, entry);

                    // update table row UI to show the value that we saved
                    var items = tableView.getItems();
                    // Setting the same entry back at its index fires a replace change, which makes
                    // the row and this cell render again and drops the Save button and the red
                    // border.
                    int idx = items.indexOf(entry);
                    tableView.getItems().set(idx, entry);
                });

                deleteBtn.setOnAction(event -> {
                    UIEventEntry entry = tableView.getItems().get(getIndex());

                    // Confirm with the user before deleting
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Confirm Delete");
                    alert.setHeaderText(
                            "Delete Entry: #"
                                    + ((entry.getVehicleNumberDisplay() != null) ?
                                            entry.getVehicleNumberDisplay() :
                                            "(no number assigned)?"));
                    // The body text uses the entry's readable form for the state given to the
                    // constructor.
                    alert.setContentText(String.format("Are you sure you want to delete \"%s\"?",
                            entry.toReadable(eventState)));

                    Optional<ButtonType> result = alert.showAndWait();
                    // Only OK deletes; closing the dialog or pressing Cancel keeps the entry.
                    if (result.isPresent() && result.get() == ButtonType.OK) {
                        // Proceed with deletion
                        eventState.entries.remove(entry);
                        getTableView().getItems().remove(entry);
                        AppEvent.deleteEventEntry(eventState, entry);
                    }
                });

                // Starts with Delete only; updateItem inserts Save when the row's entry is
                // pending.
                actionPane = new HBox(5, deleteBtn);
                actionPane.setAlignment(Pos.CENTER);

                // Make action column sized appropriately
                sizeColumn();
            }

            @Override
            protected void updateItem(Void unused, boolean empty) {
                super.updateItem(unused, empty);

                // Do we need to show the Save button
                if (!empty && getIndex() > -1) {
                    // Looks the entry up by index because this column's cell value is Void.
                    UIEventEntry entry =
                            tableView.getItems().get(getIndex());

                    var children = actionPane.getChildren();

                    if (entry.isPendingCommit) {
                        // The contains check keeps Save from being added twice, since JavaFX
                        // rejects the same node appearing twice among a parent's children.
                        if (!children.contains(save)) {
                            children.add(save);
                        }
                    } else {
                        children.remove(save);
                    }
                }
                setGraphic(empty ? null : actionPane);

                // Make action column sized appropriately
                sizeColumn();
            }

            // Sets the pane's minimum width to the sum of its buttons' preferred widths so the
            // buttons are not squeezed; the cast holds because only buttons are ever added.
            private void sizeColumn() {
                int size = 0;
                for (var node : actionPane.getChildren()) {
                    var btn = (Button) node;
                    size += (int) btn.prefWidth(-1);
                }
                actionPane.setMinWidth(size);
            }
        });


        tableView.getColumns().add(actionsCol);

        // Rows whose entry is pending commit get a tomato border, and every other row, empty ones
        // included, has its style reset because rows are reused.
        tableView.setRowFactory(tv -> new TableRow<>() {
            @Override
            protected void updateItem(UIEventEntry item, boolean empty) {
                super.updateItem(item, empty);

                if (item == null || empty) {
                    setStyle(""); // Reset to default if row is empty
                } else if (item.isPendingCommit) {
                    setStyle("-fx-border-color: tomato;");
                } else {
                    setStyle(""); // Reset to default otherwise
                }
            }
        });

        // The stat bar sits above the table, and the table takes all the spare height.
        getChildren().addAll(statBar, tableView);

        VBox.setVgrow(tableView, Priority.ALWAYS);

        // Shortcuts --------------

        var addKeyCombo = new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN);
        var addBtn = new ImageTextButton(ImageAssets.get("add"), "Add Entry",
                addKeyCombo.getName(), false);
        addBtn.setOnAction(e -> addEntry());

        var findKeyCombo = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);
        var findBtn = new ImageTextButton(ImageAssets.get("magnifying-glass"), "Find",
                findKeyCombo.getName(), false);
        findBtn.setOnAction(e -> findEntry());

        shortcutManager = new ShortcutManager(scene);
        shortcutManager.add(new ShortcutManager.Shortcut(addKeyCombo, "Add Entry", this::addEntry));
        shortcutManager.add(new ShortcutManager.Shortcut(findKeyCombo, "Find", this::findEntry));
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.P), "Penalties", () -> {
            UIEventEntry entry = tableView.getSelectionModel().getSelectedItem();
            if (entry != null) {
                // The penalty manager starts from the selected entry's id and its current
                // penalties; with no selection the shortcut does nothing.
                var ppm = new PenaltyManager(
                        eventState, false,
                        entry.getId(),
                        null,
                        entry.getPenalties(eventState, true));
                new PenaltiesWindow(ppm, (apply) -> {
                    // Penalties are applied only when the window reports apply, and the row is
                    // then re-rendered to show them.
                    if (apply) {
                        ppm.apply();
                        reRenderEntry(entry);
                    }
                });
            }
        }));

        // Toolbar with the Add and Find buttons above the shortcut status bar.
        this.bottomToolbar = new VBox(10,
                new HBox(10, addBtn, findBtn),
                shortcutManager.createStatusBar());
    }

    /**
     * If the JavaFX TableView rendered data is different than underlying data in memory, then
     * a row must be manually set to refresh the UI.
     */
    private void reRenderEntry(UIEventEntry entry) {
        var items = tableView.getItems();
        int idx = items.indexOf(entry);
        tableView.getItems().set(idx, entry);
    }

    private void addEntry() {
        // A new entry gets a local id, the current event id, the current time as registration date
        // and an unpaid status, and is marked pending so its row shows Save and the red border.
        var model = new UIEventEntry(
                ID.createLocal(),
                new CreateEventEntrySchema().eventId(eventState.eventId),
                null);
        model.setRegisteredAt(Dates.formatForServer(LocalDateTime.now()));
        model.setIsPaid(false);
        model.isPendingCommit = true;
        // The entry is added to the table before the new-entry event is sent, and then the table
        // scrolls to the last row.
        items.add(model);
        AppEvent.newEventEntry(eventState, model);

        // Put the cursor at the bottom of the list ("end")
        tableView.scrollTo(tableView.getItems().size()-1);
    }

    /**
     * The dialog hands back the chosen entry, or null when nothing was chosen, and then the table
     * selects that entry and scrolls to it.
     */
    private void findEntry() {
        new EntryPromptDialog(eventState, (selectedEntry) -> {
            if (selectedEntry != null) {
                tableView.getSelectionModel().select(selectedEntry);
                tableView.scrollTo(selectedEntry);
            }
        });
    }

    /**
     * Stores the new state so later reads of the field use it, then rebuilds the rows, the count
     * and the column settings from it.
     */
    public void update(EventState eventState) {
        this.eventState = eventState;

        List<UIEventEntry> es;
        // Null entries are treated as an empty list, so the count shows "Entries: 0" and the table
        // is cleared.
        if (eventState.entries != null) {
            es = eventState.entries;
        } else {
            es = new ArrayList<>(0);
        }
        statBar.set(StatBarItem.COUNT, String.format("Entries: %s", es.size()));

        // Prevent the table from jumping around on a rerender. Store the current sort order
        // prior to setting the items -- which wipes out the table sort state
        ArrayList<TableColumn<UIEventEntry, ?>> sortedCols = new ArrayList<>(tableView.getSortOrder());
        // The columns sorted before the reset are copied first, restored after, and the table is
        // sorted again.
        items.setAll(es);
        tableView.getSortOrder().setAll(sortedCols);

        tableView.sort();

        // The vehicle column is refreshed with the same new state.
        vehicleColumn.update(eventState);

        // When the state has no event, the co-driver column keeps whatever visibility it had.
        if (eventState.event != null) {
            var eventType = eventState.event.getType();

            var allowsCoDriver = eventType.getAllowsCoDriver();
            coDriverNameCol.setVisible(allowsCoDriver);
        }
    }

    @Override
    public void setShortcutsEnabled(boolean isEnabled) {
        shortcutManager.setEnabled(isEnabled);
    }

    @Override
    public Pane getToolbar() {
        return bottomToolbar;
    }

    /**
     * Keys for the stat bar; COUNT holds the entry count text.
     */
    private enum StatBarItem {
        COUNT
    }
}
