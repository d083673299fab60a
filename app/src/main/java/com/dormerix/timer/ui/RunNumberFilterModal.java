/*
 * Builds a non-modal utility window that lists one row for each class with available run numbers,
 * with one checkbox per run, per-row All/None buttons and global Select All/Clear/OK/Cancel
 * buttons. Each shown class gets a ClassRow that maps its run numbers to their checkboxes. The
 * buttons flip those checkboxes, and OK turns them into a selection map, passes it to the callback
 * and then closes the window. When there is no selection map or no entry for a class, every box
 * for that class starts checked. When the window hides, the owner's earlier size and position, or
 * its maximized state, is put back and the owner is focused again.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class RunNumberFilterModal {

    /**
     * Invoked only from the OK button; Cancel and closing the window report nothing.
     */
    public interface OnSelectionChange {
        /**
         * Called when the user clicks OK. The map contains only the class IDs whose
         * run selections differ from "all runs".
         */
        void onSelectionChanged(Map<ID, Set<Integer>> selectedRunsByClass);
    }

    private final Stage stage;
    /**
     * One entry per class actually shown, in the order of the classes list; filled by the
     * constructor and read by setAllCheckBoxes and buildSelection.
     */
    private final List<ClassRow> rows = new ArrayList<>();

    /**
     * @param selectedRuns current selection, or null for no filter.
     *                     Missing class entries are treated as "all runs".
     */
    public RunNumberFilterModal(Stage owner,
                                final List<UICompClass> classes,
                                final Map<ID, TreeSet<Integer>> availableRunsByClass,
                                final Map<ID, Set<Integer>> selectedRuns,
                                OnSelectionChange onChange) {
        stage = new Stage();
        stage.initModality(Modality.NONE);
        stage.initOwner(owner);
        stage.initStyle(StageStyle.UTILITY);
        stage.setTitle("Filter Runs by Class");
        stage.setResizable(false);

        // Remember original owner position and size
        final double originX = owner.getX();
        final double originY = owner.getY();
        final double originW = owner.getWidth();
        final double originH = owner.getHeight();
        // Captured before this window opens and held as finals so the hidden handler below can
        // restore them.
        final boolean wasMaximized = owner.isMaximized();

        stage.setOnHidden(_ -> {
            // Deferred with runLater so the owner is adjusted after the current hidden-event
            // handling has finished.
            Platform.runLater(() -> {
                if (wasMaximized) {
                    owner.setMaximized(true);
                } else {
                    owner.setWidth(originW);
                    owner.setHeight(originH);
                    owner.setX(originX);
                    owner.setY(originY);
                }
                owner.requestFocus();
                owner.toFront();
            });
        });

        VBox root = new VBox(10);
        root.setPadding(new Insets(15));

        Label title = new Label("Filter Runs by Class");
        title.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

        VBox classRows = new VBox(8);

        for (UICompClass uicc : classes) {
            final ID id = uicc.getId();
            final TreeSet<Integer> availableRunNumbers = availableRunsByClass.get(id);
            // Classes with no available runs get no row, so they can never appear in the map
            // reported on OK.
            if (availableRunNumbers == null || availableRunNumbers.isEmpty()) {
                continue;
            }

            ClassRow row = new ClassRow(id, availableRunNumbers);
            rows.add(row);

            // Null when no filter is given or the class has no entry; both cases mean every box
            // starts checked.
            final Set<Integer> existingSelection = selectedRuns == null ? null : selectedRuns.get(id);

            HBox rowBox = new HBox(8);
            rowBox.setAlignment(Pos.CENTER_LEFT);

            Label classLabel = new Label(classLabel(uicc));
            classLabel.setStyle("-fx-font-weight: bold;");
            classLabel.setMinWidth(120);
            classLabel.setPrefWidth(120);

            HBox checkBoxes = new HBox(8);
            checkBoxes.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(checkBoxes, Priority.ALWAYS);

            for (Integer runNumber : availableRunNumbers) {
                CheckBox checkBox = new CheckBox(String.valueOf(runNumber));
                // For example, an existing selection {2} with available runs {1,2,3} leaves only
                // the box for 2 checked.
                checkBox.setSelected(existingSelection == null || existingSelection.contains(runNumber));
                row.checkBoxes.put(runNumber, checkBox);
                checkBoxes.getChildren().add(checkBox);
            }

            Button all = new Button("All");
            all.setStyle("-fx-font-size: 10px;");
            // Affects only this row's checkboxes; the global Select All and Clear go through
            // setAllCheckBoxes instead.
            all.setOnAction(_ -> row.checkBoxes.values().forEach(checkBox -> checkBox.setSelected(true)));

            Button none = new Button("None");
            none.setStyle("-fx-font-size: 10px;");
            none.setOnAction(_ -> row.checkBoxes.values().forEach(checkBox -> checkBox.setSelected(false)));

            rowBox.getChildren().addAll(classLabel, checkBoxes, all, none);
            classRows.getChildren().add(rowBox);
        }

        ScrollPane scrollPane = new ScrollPane(classRows);
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefHeight(350);
        scrollPane.setPrefWidth(450);

        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        Button selectAll = new Button("Select All");
        Button clear = new Button("Clear");
        Button ok = new Button("OK");
        Button cancel = new Button("Cancel");

        selectAll.setOnAction(_ -> setAllCheckBoxes(true));
        clear.setOnAction(_ -> setAllCheckBoxes(false));
        ok.setOnAction(_ -> {
            onChange.onSelectionChanged(buildSelection());
            stage.close();
        });
        cancel.setOnAction(_ -> stage.close());

        buttons.getChildren().addAll(selectAll, clear, ok, cancel);

        // With no rows the scroll pane is left out but the buttons stay, so OK then reports an
        // empty map.
        if (rows.isEmpty()) {
            root.getChildren().addAll(
                    title,
                    new Label("No runs available for the current day/segment filter."),
                    buttons
            );
        } else {
            root.getChildren().addAll(title, scrollPane, buttons);
        }

        Scene scene = new Scene(root);
        stage.setScene(scene);

    }

    private static String classLabel(UICompClass uicc) {
        String shortName = uicc.getNameShort();
        return shortName == null ? "Unknown Class" : shortName;
    }

    private void setAllCheckBoxes(boolean selected) {
        for (ClassRow row : rows) {
            row.checkBoxes.values().forEach(checkBox -> checkBox.setSelected(selected));
        }
    }

    /**
     * Gathers each row's checked run numbers into a sorted set and keeps only the rows where at
     * least one box is unchecked. For example, with available runs {1,2,3} and boxes 1 and 3
     * checked, the row yields {1,3}; with all three checked the class is dropped. A row with
     * nothing checked is kept with an empty set.
     */
    private Map<ID, Set<Integer>> buildSelection() {
        Map<ID, Set<Integer>> selected = new LinkedHashMap<>();

        for (ClassRow row : rows) {
            Set<Integer> classSelection = new TreeSet<>();
            for (Map.Entry<Integer, CheckBox> entry : row.checkBoxes.entrySet()) {
                if (entry.getValue().isSelected()) {
                    classSelection.add(entry.getKey());
                }
            }

            // Comparing sizes is enough because exactly one checkbox was created per available run
            // number.
            if (classSelection.size() == row.availableRunNumbers.size()) {
                continue;
            }

            selected.put(row.classId, classSelection);
        }

        return selected;
    }

    /**
     * showAndWait blocks the caller until the window closes, although other windows stay usable
     * because of Modality.NONE.
     */
    public void show() {
        stage.showAndWait();
    }

    /**
     * Checkboxes are stored in ascending run order, because they are added while iterating the
     * TreeSet of available runs.
     */
    private static class ClassRow {
        private final ID classId;
        private final TreeSet<Integer> availableRunNumbers;
        private final Map<Integer, CheckBox> checkBoxes = new LinkedHashMap<>();

        private ClassRow(ID classId, TreeSet<Integer> availableRunNumbers) {
            this.classId = classId;
            this.availableRunNumbers = availableRunNumbers;
        }
    }
}
