package com.dormerix.timer.mainwindow_components.cells;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * A cell for a list of picks from fixed options. It shows the summary text of its list; editing
 * opens a drop-down of check boxes, and closing the drop-down commits a new list of the checked
 * options in option order. The cell's own list is never changed.
 */
public class MultiSelectComboBoxTableCell<S, T> extends TableCell<S, List<T>> {
    private final ObservableList<T> options;
    private final Function<List<T>, String> summary;

    public MultiSelectComboBoxTableCell(ObservableList<T> options, Function<List<T>, String> summary) {
        this.options = options;
        this.summary = summary;
    }

    static public <S, T> Callback<TableColumn<S, List<T>>, TableCell<S, List<T>>> forTableColumn(ObservableList<T> options, Function<List<T>, String> summary) {
        return column -> new MultiSelectComboBoxTableCell<>(options, summary);
    }

    @Override
    public void startEdit() {
        super.startEdit();
        if (!isEditing()) {
            return;
        }
        List<T> current = getItem();
        MenuButton menuButton = new MenuButton(summary.apply(current));
        List<CheckBox> checkBoxes = new ArrayList<>(options.size());
        for (T option : options) {
            CheckBox checkBox = new CheckBox(option.toString());
            checkBox.setSelected(current != null && current.contains(option));
            // The drop-down takes its colours from this cell; a selected row's text colour would
            // be white on the menu.
            checkBox.setStyle("-fx-text-fill: -fx-text-base-color;");
            checkBoxes.add(checkBox);
            CustomMenuItem item = new CustomMenuItem(checkBox);
            // Ticking a box keeps the drop-down open so several can be picked.
            item.setHideOnClick(false);
            menuButton.getItems().add(item);
        }
        menuButton.showingProperty().addListener((obs, wasShowing, isShowing) -> {
            if (!isShowing && isEditing()) {
                List<T> picked = new ArrayList<>();
                for (int i = 0; i < options.size(); i++) {
                    if (checkBoxes.get(i).isSelected()) {
                        picked.add(options.get(i));
                    }
                }
                commitEdit(picked);
            }
        });
        setText(null);
        setGraphic(menuButton);
        // Opened once the button has its skin (a show before that opens nothing) and is laid out
        // in the cell.
        menuButton.skinProperty().addListener((obs, oldSkin, newSkin) -> Platform.runLater(menuButton::show));
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setGraphic(null);
        setText(summary.apply(getItem()));
    }

    @Override
    protected void updateItem(List<T> item, boolean empty) {
        super.updateItem(item, empty);
        setGraphic(null);
        setText(empty ? null : summary.apply(item));
    }
}
