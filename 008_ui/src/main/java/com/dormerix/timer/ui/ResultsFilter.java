/*
 * A JavaFX toolbar row that edits a shared TimingTableConfig in place and calls the supplied
 * callback so the owner can refresh its results. Checkboxes mirror boolean config flags. A combo
 * box lists an "All Days" entry plus one entry per calendar day of the event. A checkbox and an
 * Edit button manage the class filter through a ClassSelectionModal. Optional modifier checkboxes
 * act as a single choice. Every control starts from the config's current values, and
 * selectedClassIds and selectedDayFilter keep the local selection that the getters expose.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.EmptyCallback;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.EventState;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class ResultsFilter extends HBox {
    private final ComboBox<DayFilterOption> dayFilterComboBox;
    private final CheckBox showAllClassesCheckBox;
    private final Button editClassesButton;
    /**
     * Ids of the classes currently chosen; it holds every class id when the config has no class
     * filter.
     */
    private final List<ID> selectedClassIds = new ArrayList<>();
    /**
     * Copy of state.compClasses taken once in the constructor; later changes to state are not seen
     * here.
     */
    private final List<UICompClass> allClasses = new ArrayList<>();
    private DayFilterOption selectedDayFilter;

    public ResultsFilter(final TimingTableConfig config, final EventState state, final EmptyCallback eventListener) {
        super(10);

        final var score = new CheckBox("Score By Day");
        final var ignore = new CheckBox("Ignore No Time");
        final var showRawValues = new CheckBox("Show Raw Values");
        final var showVehicle = new CheckBox("Show Vehicles");
        final var showOverall = new CheckBox("Show Overall");

        // Initial selections are set before the listeners below are attached, so building the
        // control writes nothing to config and never fires the callback.
        if (config.shouldScoreByDay) score.setSelected(true);
        if (config.ignoreNoTime) ignore.setSelected(true);
        if (config.showRawScoreValues) showRawValues.setSelected(true);
        if (config.showVehicle) showVehicle.setSelected(true);
        if (config.showOverallPlace) showOverall.setSelected(true);

        score.selectedProperty().addListener((v, old, newV) -> {
            // A null value counts as unticked.
            config.shouldScoreByDay = newV == Boolean.TRUE;
            eventListener.call();
        });
        ignore.selectedProperty().addListener((v, old, newV) -> {
            config.ignoreNoTime = newV == Boolean.TRUE;
            eventListener.call();
        });
        showRawValues.selectedProperty().addListener((v, old, newV) -> {
            config.showRawScoreValues = newV == Boolean.TRUE;
            eventListener.call();
        });
        showVehicle.selectedProperty().addListener((v, old, newV) -> {
            config.showVehicle = newV == Boolean.TRUE;
            eventListener.call();
        });
        showOverall.selectedProperty().addListener((v, old, newV) -> {
            config.showOverallPlace = newV == Boolean.TRUE;
            // One checkbox drives both the overall place and the overall diff columns together.
            config.showOverallDiff = newV == Boolean.TRUE;
            eventListener.call();
        });

        dayFilterComboBox = new ComboBox<>();
        final ObservableList<DayFilterOption> dayOptions = FXCollections.observableArrayList();

        final var allDays = DayFilterOption.createAllDaysFilter();
        dayOptions.add(allDays);

        final var eventStart = state.event.getStartDateTime();
        final var eventEnd = state.event.getEndDateTime();

        // Steps whole days from the start instant and includes the end day only while the stepped
        // time is not after the end. Start on the 3rd at 09:00 and end on the 4th at 17:00 give
        // options for the 3rd and 4th; an end on the 4th at 08:00 gives only the 3rd.
        OffsetDateTime tmpDate = eventStart;
        while (!tmpDate.isAfter(eventEnd)) {
            dayOptions.add(new DayFilterOption(tmpDate));
            tmpDate = tmpDate.plusDays(1);
        }

        dayFilterComboBox.setItems(dayOptions);

        var selectedDayIndex = 0;
        selectedDayFilter = allDays;

        // Restores a saved day by comparing year, month and day with each option, skipping the All
        // Days entry at index 0. With no match the combo stays on All Days, and config.dateFilter
        // is not reset here.
        if (config.dateFilter != null) {
            for (var i = 0; i < dayOptions.size(); i++) {
                final var option = dayOptions.get(i);
                if (!option.isForAll() && option.getDateFilter() != null) {
                    final var yearsEqual = Objects.equals(option.getDateFilter().filterYear, config.dateFilter.filterYear);
                    final var monthEqual = Objects.equals(option.getDateFilter().filterMonth, config.dateFilter.filterMonth);
                    final var dayEqual = Objects.equals(option.getDateFilter().filterDay, config.dateFilter.filterDay);
                    if (yearsEqual && monthEqual && dayEqual) {
                        selectedDayIndex = i;
                        selectedDayFilter = option;
                        break;
                    }
                }
            }
        }

        // Selecting before the listener is attached keeps the restore from rewriting config or
        // calling back.
        dayFilterComboBox.getSelectionModel().select(selectedDayIndex);

        dayFilterComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Ignores a cleared selection (null) and re-selection of the same option object.
            if (newValue != null && newValue != oldValue) {
                selectedDayFilter = newValue;
                if (newValue.isForAll()) {
                    // All Days is stored as a null dateFilter, meaning no date restriction.
                    config.dateFilter = null;
                } else {
                    config.dateFilter = newValue.getDateFilter();
                }
                eventListener.call();
            }
        });

        allClasses.addAll(state.compClasses);

        // Matches each saved timing id against the UI classes. Saved ids with no matching class
        // are dropped, and a saved id listed twice adds the same class twice.
        if (config.classIdFilter != null && !config.classIdFilter.isEmpty()) {
            for (final var configId : config.classIdFilter) {
                for (final var uicc : allClasses) {
                    if (uicc.getId().toTimingID().equals(configId)) {
                        selectedClassIds.add(uicc.getId());
                        break;
                    }
                }
            }
        } else {
            // If no filter exists then everything is selected
            for (final var uicc : allClasses) {
                selectedClassIds.add(uicc.getId());
            }
        }

        showAllClassesCheckBox = new CheckBox("Show All Classes");
        // Judged by count only. With 5 classes and 5 matched saved ids, the box starts ticked and
        // Edit is disabled.
        boolean showingAll = selectedClassIds.size() == allClasses.size();
        showAllClassesCheckBox.setSelected(showingAll);

        editClassesButton = new Button("Edit (" + selectedClassIds.size() + ")");
        editClassesButton.setDisable(showingAll);

        // Ticking resets the selection to every class and stores null, meaning no class filter.
        // Unticking changes nothing itself and opens the modal instead. updateShowAllCheckbox also
        // ticks this box after a full selection in the modal, which runs this branch and the
        // callback a second time.
        showAllClassesCheckBox.selectedProperty().addListener((obs, old, selected) -> {
            editClassesButton.setDisable(selected);
            if (selected) {
                selectedClassIds.clear();
                selectedClassIds.addAll(allClasses.stream().map(UICompClass::getId).toList());
                config.classIdFilter = null;
                updateEditButtonText();
                eventListener.call();
            } else {
                openClassSelectionModal(config, eventListener);
            }
        });

        editClassesButton.setOnAction(event -> openClassSelectionModal(config, eventListener));

        final var classSelectionBox = new HBox(5);
        classSelectionBox.setAlignment(Pos.CENTER_LEFT);
        classSelectionBox.getChildren().addAll(showAllClassesCheckBox, editClassesButton);

        getChildren().addAll(
                new Label("Day:"),
                dayFilterComboBox,
                new Label("Classes:"),
                classSelectionBox,
                score,
                ignore,
                showRawValues,
                showVehicle,
                showOverall
        );

        // Add the modifier choices
        if (state.event.getType().getModifiers() != null && !state.event.getType().getModifiers().isEmpty()) {
            final var modifierBoxes = new ArrayList<CheckBox>(1);
            final var added = new HashSet<>(1);

            state.event.getType().getModifiers().forEach(modDef -> {
                // Only the first definition of each modifier type gets a checkbox.
                if (!added.add(modDef.getType())) {
                    return;
                }

                final var checkbox = new CheckBox("Use " + modDef.getType().toUpperCase());

                if (Objects.equals(config.useModifierType, modDef.getType())) {
                    checkbox.setSelected(true);
                }

                checkbox.selectedProperty().addListener((v, old, selected) -> {
                    // On untick, config is cleared only when no other box is ticked. When box B is
                    // ticked while A is ticked, B's listener unticks A. A's listener then sees B
                    // ticked and returns. B sets its type and calls back once.
                    if (!selected) {
                        var hasOtherSelected = false;
                        for (final var mb : modifierBoxes) {
                            if (mb.isSelected()) {
                                hasOtherSelected = true;
                                break;
                            }
                        }

                        if (!hasOtherSelected) {
                            config.useModifierType = null;
                            eventListener.call();
                        }
                        return;
                    }

                    // Make sure that we deselect others
                    modifierBoxes.forEach(mb -> {
                        if (checkbox != mb && mb.isSelected()) {
                            mb.setSelected(false);
                        }
                    });

                    config.useModifierType = modDef.getType();

                    eventListener.call();
                });

                // The listener above reads modifierBoxes when it runs, so it sees boxes added
                // after it was created.
                modifierBoxes.add(checkbox);
            });

            getChildren().addAll(modifierBoxes);
        }
    }

    private void openClassSelectionModal(final TimingTableConfig config, final EmptyCallback callback) {
        // Assumes this control is shown in a window that is a Stage. Both callers are user actions
        // on visible controls.
        final Stage ownerStage = (Stage) getScene().getWindow();

        final var modal = new ClassSelectionModal(ownerStage, allClasses, selectedClassIds, selectedClasses -> {
            selectedClassIds.clear();
            selectedClassIds.addAll(selectedClasses);

            // An empty selection and a full selection both store null. Choosing 0 of 5 classes
            // leaves selectedClassIds empty, stores no filter and shows "Edit (0)".
            if (selectedClasses.isEmpty() || selectedClasses.size() == allClasses.size()) {
                config.classIdFilter = null;
            } else {
                // Fully qualified because the imported ID type is the UI one; the config holds
                // timing-core ids.
                final var ids = new ArrayList<com.dormerix.timing_core.dto.ID>();
                for (final ID id : selectedClasses) {
                    ids.add(id.toTimingID());
                }
                config.classIdFilter = ids;
            }


            updateEditButtonText();
            updateShowAllCheckbox();
            callback.call();
        });

        modal.show();
    }

    private void updateEditButtonText() {
        editClassesButton.setText("Edit (" + selectedClassIds.size() + ")");
    }

    private void updateShowAllCheckbox() {
        // Checks both the size and membership, unlike the size-only check in the constructor.
        final boolean allSelected = selectedClassIds.size() == allClasses.size() &&
                selectedClassIds.containsAll(allClasses.stream().map(UICompClass::getId).toList());
        showAllClassesCheckBox.setSelected(allSelected);
        editClassesButton.setDisable(allSelected);
    }

    public DayFilterOption getSelectedDayFilter() {
        return selectedDayFilter;
    }

    public List<ID> getSelectedClassIds() {
        // Returns a copy, so callers cannot change the internal selection.
        return new ArrayList<>(selectedClassIds);
    }
}
