/*
 * Shows a window-modal dialog that lists competitor classes, each with a checkbox, for choosing a
 * subset. The constructor builds the stage and wraps each class in a ClassItem whose selected flag
 * starts from the given ID list. Every visible cell binds its checkbox both ways to that flag, and
 * Select All, Select None and the per-row Only button change the flags directly. Nothing reaches
 * the caller until OK, which rebuilds the ID list from the flags and passes a copy to the
 * callback; Cancel just closes. show blocks until the dialog is closed.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Modal for selecting multiple competitor classes.
 */
public class ClassSelectionModal {

    /**
     * Invoked only from the OK button, with the IDs checked at that moment in list order.
     */
    public interface OnSelectionChange {
        void onSelectionChanged(List<ID> selectedClassIds);
    }

    private final Stage stage;
    private final ListView<ClassItem> classListView;
    private final List<UICompClass> allClasses;
    private final OnSelectionChange callback;
    /**
     * Working copy of the selection: it is seeded from currentSelection and rewritten by
     * updateSelectedIds, so this class never changes the caller's list.
     */
    private final List<ID> selectedClassIds;

    /**
     * Creates a class selection modal.
     *
     * @param parentStage The parent stage
     * @param allClasses All available classes
     * @param currentSelection Currently selected class IDs (null means none)
     * @param callback Callback when selection changes
     */
    public ClassSelectionModal(Stage parentStage, List<UICompClass> allClasses, List<ID> currentSelection, OnSelectionChange callback) {
        this.allClasses = allClasses;
        this.callback = callback;
        // A null currentSelection is treated as an empty selection.
        this.selectedClassIds = new ArrayList<>(currentSelection != null ? currentSelection : new ArrayList<>());

        // Create modal stage
        stage = new Stage();
        // With an owner set, WINDOW_MODAL blocks input to the parent window while the dialog is
        // open.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(parentStage);
        stage.initStyle(StageStyle.UTILITY);
        stage.setTitle("Select Classes");
        stage.setResizable(false);

        // Build UI
        VBox root = new VBox(10);
        root.setPadding(new Insets(15));

        // Header
        Label headerLabel = new Label("Select Classes");
        headerLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

        // List view with checkboxes
        classListView = new ListView<>();
        classListView.setPrefHeight(300);
        classListView.setPrefWidth(350);

        ObservableList<ClassItem> items = FXCollections.observableArrayList();
        for (UICompClass compClass : allClasses) {
            ClassItem item = new ClassItem(compClass);
            // Matching uses contains, which relies on ID equality. IDs in the incoming list that
            // match no class are lost when OK rebuilds the list from these items.
            item.setSelected(selectedClassIds.contains(compClass.getId()));
            items.add(item);
        }
        classListView.setItems(items);
        // The ListView creates cells for the visible rows and reuses them for other items, which
        // is why ClassSelectionCell must rebind on every updateItem.
        classListView.setCellFactory(lv -> new ClassSelectionCell());

        // Button bar
        HBox buttonBar = new HBox(10);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);

        Button selectAllButton = new Button("Select All");
        Button selectNoneButton = new Button("Select None");
        Button okButton = new Button("OK");
        Button cancelButton = new Button("Cancel");

        buttonBar.getChildren().addAll(selectAllButton, selectNoneButton, okButton, cancelButton);

        // Button handlers
        selectAllButton.setOnAction(e -> {
            for (ClassItem item : items) {
                item.setSelected(true);
            }
            // refresh makes the cells run updateItem again, so every checkbox shows the new flags.
            classListView.refresh();
        });

        selectNoneButton.setOnAction(e -> {
            for (ClassItem item : items) {
                item.setSelected(false);
            }
            classListView.refresh();
        });

        okButton.setOnAction(e -> {
            // The result is read from the flags, not from a record of clicks; for example, with
            // classes A, B and C and only B and C checked, the callback gets [idB, idC].
            updateSelectedIds();
            // The callback receives a fresh copy, so it cannot change the modal's working list.
            callback.onSelectionChanged(new ArrayList<>(selectedClassIds));
            stage.close();
        });

        // Cancel never calls the callback, so any flag changes made in the dialog are simply
        // discarded.
        cancelButton.setOnAction(e -> stage.close());

        root.getChildren().addAll(headerLabel, classListView, buttonBar);

        Scene scene = new Scene(root);
        stage.setScene(scene);
    }

    /**
     * Clears the working list and refills it from the flags in list order, so the order of the
     * original selection is not kept.
     */
    private void updateSelectedIds() {
        selectedClassIds.clear();
        for (ClassItem item : classListView.getItems()) {
            if (item.isSelected()) {
                selectedClassIds.add(item.getCompClass().getId());
            }
        }
    }

    public void show() {
        stage.showAndWait();
    }

    /**
     * Represents a class in the selection list.
     */
    private static class ClassItem {
        private final UICompClass compClass;
        /**
         * Observable so that cell checkboxes can bind to it; it starts false, and the constructor
         * then sets it from the incoming selection.
         */
        private final BooleanProperty selected = new SimpleBooleanProperty(false);

        public ClassItem(UICompClass compClass) {
            this.compClass = compClass;
        }

        public UICompClass getCompClass() {
            return compClass;
        }

        public boolean isSelected() {
            return selected.get();
        }

        public void setSelected(boolean selected) {
            this.selected.set(selected);
        }

        public BooleanProperty selectedProperty() {
            return selected;
        }

        @Override
        public String toString() {
            // For example, name "Under 12 Girls" with nameShort "U12G" gives "U12G - Under 12
            // Girls". Equal names give only the short name. A null short name gives "Unknown
            // Class" even when a full name is set.
            String name = compClass.getName();
            String nameShort = compClass.getNameShort();
            if (name != null && nameShort != null && !name.equals(nameShort)) {
                return nameShort + " - " + name;
            }
            return nameShort != null ? nameShort : "Unknown Class";
        }
    }

    /**
     * Custom cell with checkbox and "Only" button for each class.
     */
    private class ClassSelectionCell extends ListCell<ClassItem> {
        private HBox content;
        private CheckBox checkBox;
        private Label nameLabel;
        private Button onlyButton;
        /**
         * The item this cell is currently bound to, kept so the binding can be undone when the
         * cell is reused.
         */
        private ClassItem currentItem;

        @Override
        protected void updateItem(ClassItem item, boolean empty) {
            super.updateItem(item, empty);

            // Unbind from previous item
            if (currentItem != null && checkBox != null) {
                // Unbinding before rebinding matters: a recycled cell whose checkbox stayed tied
                // to its old item would change both items on every click.
                checkBox.selectedProperty().unbindBidirectional(currentItem.selectedProperty());
            }

            if (empty || item == null) {
                setGraphic(null);
                currentItem = null;
            } else {
                // The cell's nodes are built once, on its first non-empty use, and then reused for
                // each item it shows.
                if (content == null) {
                    createContent();
                }

                currentItem = item;
                nameLabel.setText(item.toString());
                checkBox.setSelected(item.isSelected());
                // Once bound, the checkbox and the item's flag stay in step in both directions.
                checkBox.selectedProperty().bindBidirectional(item.selectedProperty());

                setGraphic(content);
            }
        }

        private void createContent() {
            content = new HBox(10);
            content.setAlignment(Pos.CENTER_LEFT);

            checkBox = new CheckBox();
            nameLabel = new Label();

            onlyButton = new Button("Only");
            onlyButton.setStyle("-fx-font-size: 10px;");
            onlyButton.setPrefWidth(50);

            HBox nameBox = new HBox(5);
            nameBox.getChildren().addAll(checkBox, nameLabel);
            nameBox.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(nameBox, Priority.ALWAYS);

            content.getChildren().addAll(nameBox, onlyButton);

            onlyButton.setOnAction(e -> {
                if (currentItem != null) {
                    // Select only this class
                    for (ClassItem item : classListView.getItems()) {
                        // The comparison is by reference, so exactly this row's item ends up true
                        // and all others false; visible checkboxes follow through their bindings.
                        item.setSelected(item == currentItem);
                    }
                }
            });
        }
    }
}
