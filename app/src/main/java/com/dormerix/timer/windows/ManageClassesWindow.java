/*
 * Shows an editable table of the event's competition classes. The table is bound to its own list,
 * which refresh() copies from eventState.compClasses. Each of the three text columns comes from
 * textColumn, and a cell commit passes the new value together with the class's current other
 * values to edit. edit rejects blank names, skips unchanged values, updates the class object and
 * records the change. Add opens AddClassWindow and selects the new class, and Delete warns how
 * many entries use the class. The window is built first and appears only when showWindow is
 * called.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.UpdateCompClassSchema;
import com.dormerix.timer.Callback2P;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.Objects;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Lists the event's competition classes. Classes are added through AddClassWindow, edited in the
 * table's cells and deleted after a confirmation; every change is recorded through AppEvent.
 */
public class ManageClassesWindow {
    private final EventState eventState;
    private final Stage stage;
    /**
     * This is a copy of the state's class list, not the list itself, so changes to the state show
     * only after refresh().
     */
    private final ObservableList<UICompClass> items = FXCollections.observableArrayList();
    private final TableView<UICompClass> tableView = new TableView<>(items);

    public ManageClassesWindow(EventState eventState) {
        this.eventState = eventState;
        stage = StageProvider.createStage();
        stage.setTitle("Manage Classes - " + eventState.event.toString());

        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));
        Scene scene = new Scene(root, 600, 450);
        ShortcutManager shortcutManager = new ShortcutManager(scene);

        tableView.setEditable(true);
        // Each column's commit puts the typed value in its own argument slot and the class's
        // current values in the other two, so edit always receives a full set.
        tableView.getColumns().add(textColumn("Short Name", UICompClass::getNameShort, (c, v) -> edit(c, v, c.getName(), c.getAlt2wdName())));
        tableView.getColumns().add(textColumn("Name", UICompClass::getName, (c, v) -> edit(c, c.getNameShort(), v, c.getAlt2wdName())));
        // Clearing the 2WD cell stores null, which removes the 2WD name. A blank short name or
        // name is instead rejected.
        tableView.getColumns().add(textColumn("2WD Name", UICompClass::getAlt2wdName, (c, v) -> edit(c, c.getNameShort(), c.getName(), v.isBlank() ? null : v)));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        VBox.setVgrow(tableView, Priority.ALWAYS);

        // The callback gets null when nothing was added. Only a non-null class triggers a refresh
        // and is selected; the refresh must come first so the class is in the list.
        Button addButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN), "Add Class", () ->
                new AddClassWindow(eventState, compClass -> {
                    if (compClass != null) {
                        refresh();
                        tableView.getSelectionModel().select(compClass);
                    }
                }).showWindow());
        // The Delete key deletes the selected class.
        Button deleteButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.DELETE), "Delete Class", this::deleteSelected);
        Button closeButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.ESCAPE), "Close", () -> StageCloseManager.close(stage), false);

        HBox buttons = new HBox(10, addButton, deleteButton, closeButton);
        buttons.setAlignment(Pos.CENTER);
        root.setCenter(new VBox(10, tableView));
        root.setBottom(new VBox(10, buttons, shortcutManager.createStatusBar()));
        stage.setScene(scene);
        // Fills the table while it is being built, so it has rows before showWindow.
        refresh();
    }

    public void showWindow() {
        stage.show();
        Platform.runLater(stage::centerOnScreen);
    }

    private void refresh() {
        // setAll replaces the whole contents, so deleted classes drop out and added ones appear in
        // the state's order.
        items.setAll(eventState.compClasses);
    }

    /**
     * A blank short name or name is not taken; the cell shows the old text again.
     */
    private void edit(UICompClass compClass, String nameShort, String name, String alt2wdName) {
        // Blankness is checked before trimming, so a name of only spaces is rejected.
        // tableView.refresh() redraws the cell from the unchanged class.
        if (nameShort.isBlank() || name.isBlank()) {
            tableView.refresh();
            return;
        }
        // Compares the untrimmed values, so " A" against "A" counts as a change and is saved
        // trimmed. A commit with identical text records nothing.
        if (Objects.equals(nameShort, compClass.getNameShort()) && Objects.equals(name, compClass.getName())
                && Objects.equals(alt2wdName, compClass.getAlt2wdName())) {
            return;
        }
        // The short name and name are trimmed, but the 2WD name is stored as given.
        compClass.updateFrom(new UpdateCompClassSchema().nameShort(nameShort.trim()).name(name.trim()).alt2wdName(alt2wdName));
        AppEvent.editClass(eventState, compClass);
        // Redraws the cells so they show the trimmed values that were stored.
        tableView.refresh();
    }

    private void deleteSelected() {
        UICompClass compClass = tableView.getSelectionModel().getSelectedItem();
        if (compClass == null) {
            return;
        }
        // Counts the entries that hold this class id. Entries with no class never match.
        long used = eventState.entries.stream().map(UIEventEntry::getCompClassId).filter(compClass.getId()::equals).count();
        String content = "Delete class " + compClass + "?"
                + (used > 0 ? " " + used + (used == 1 ? " entry is" : " entries are") + " in this class and will show no class." : "");
        // Declining the dialog returns without any change.
        if (!AlertHelper.confirm("Delete Class", null, content, stage)) {
            return;
        }
        AppEvent.deleteClass(eventState, compClass);
        refresh();
    }

    private static TableColumn<UICompClass, String> textColumn(String title, Function<UICompClass, String> value, Callback2P<UICompClass, String> commit) {
        TableColumn<UICompClass, String> column = new TableColumn<>(title);
        column.setCellValueFactory(c -> new SimpleStringProperty(value.apply(c.getValue())));
        column.setCellFactory(TextFieldTableCell.forTableColumn());
        // A null edit value becomes "", so edit rejects it for the short name and name and stores
        // null for the 2WD name.
        column.setOnEditCommit(e -> commit.call(e.getRowValue(), e.getNewValue() != null ? e.getNewValue() : ""));
        return column;
    }
}
