package com.dormerix.timer.ui;

import com.dormerix.model.ClassModifierSchema;
import com.dormerix.timer.EmptyCallback;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.EventState;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Filter bar for the results table. Every change made through its controls is written into the
 * shared config first, and then the callback runs, so the callback always sees the updated config.
 */
public class ResultsFilter extends HBox {
    private final ComboBox<FilterOption> dayFilterComboBox;
    private final CheckBox showAllClassesCheckBox;
    private final Button editClassesButton;
    private final List<ID> selectedClassIds = new ArrayList<>();
    private final List<UICompClass> allClasses = new ArrayList<>();
    private FilterOption selectedFilter;
    private Long cutoffTimeMs; // Optional cutoff timestamp in ms
    private ID singleClassIdFilter; // Optional single class filter

    public ResultsFilter(TimingTableConfig config, EventState state, EmptyCallback callback) {
        super(10);

        // Create new checkboxes and apply preferences BEFORE adding listeners to avoid triggering callbacks during construction
        var scoreByDayCheckBox = new CheckBox("Score By Day");
        var ignoreNoTimeCheckBox = new CheckBox("Ignore No Time");
        var rawValuesCheckBox = new CheckBox("Show Raw Values");
        var vehiclesCheckBox = new CheckBox("Show Vehicles");
        var overallCheckBox = new CheckBox("Show Overall");

        // Apply preferences from config BEFORE adding listeners
        if (config.shouldScoreByDay) scoreByDayCheckBox.setSelected(true);
        if (config.ignoreNoTime) ignoreNoTimeCheckBox.setSelected(true);
        if (config.showRawScoreValues) rawValuesCheckBox.setSelected(true);
        if (config.showVehicle) vehiclesCheckBox.setSelected(true);
        if (config.showOverallPlace) overallCheckBox.setSelected(true);

        // NOW add listeners after preferences are applied
        scoreByDayCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            config.shouldScoreByDay = newVal == Boolean.TRUE;
            callback.call();
        });

        ignoreNoTimeCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            config.ignoreNoTime = newVal == Boolean.TRUE;
            callback.call();
        });

        rawValuesCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            config.showRawScoreValues = newVal == Boolean.TRUE;
            callback.call();
        });

        vehiclesCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            config.showVehicle = newVal == Boolean.TRUE;
            callback.call();
        });

        overallCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            config.showOverallPlace = newVal == Boolean.TRUE;
            // One box drives both the overall place and the overall diff columns.
            config.showOverallDiff = newVal == Boolean.TRUE;
            callback.call();
        });

        // Day filter ComboBox
        dayFilterComboBox = new ComboBox<>();

        // Build the list of filter options
        ObservableList<FilterOption> options = FXCollections.observableArrayList();

        // Add "All Days" option (index 0)
        DayFilterOption allDays = DayFilterOption.createAllDaysFilter();
        options.add(allDays);

        // Calculate dates that are fully covered by segments (should be excluded)
        OffsetDateTime startDateTime = state.event.getStartDateTime();
        OffsetDateTime endDateTime = state.event.getEndDateTime();
        Set<LocalDate> fullyCoveredDates = SegmentFilterOption.getFullDaySegmentDates(state.segments);

        // Generate date range from the event, excluding fully-covered dates
        OffsetDateTime currentDay = startDateTime;

        // The range includes the end. Each step keeps the start's time of day. With a start of Fri
        // 08:00, an end of Sun 18:00 gives Fri, Sat and Sun, but an end of Sun 07:00 gives only
        // Fri and Sat.
        while (!currentDay.isAfter(endDateTime)) {
            // Only add this day if it's NOT fully covered by segments
            if (!fullyCoveredDates.contains(currentDay.toLocalDate())) {
                options.add(new DayFilterOption(currentDay));
            }
            currentDay = currentDay.plusDays(1);
        }

        // Add all segment options after the days
        options.addAll(SegmentFilterOption.fromSegments(state.segments));

        dayFilterComboBox.setItems(options);

        // Select the filter option based on config (segment or date), or default to the all-days option
        FilterOption filterToSelect = allDays; // Default to first option
        // If no stored segment or date matches an option, for example a date now covered by a
        // segment, the all-days option at index 0 stays selected.
        int selectedIndex = 0; // Default to first option

        if (config.segmentFilter != null) {
            // Try to find matching segment filter
            for (int i = 0; i < options.size(); i++) {
                FilterOption option = options.get(i);
                if (option.getSegmentFilter() != null &&
                    Objects.equals(option.getSegmentFilter().segmentId, config.segmentFilter.segmentId)) {
                    selectedIndex = i;
                    filterToSelect = option;
                    break;
                }
            }
        } else if (config.dateFilter != null) {
            // Try to find matching date filter
            for (int i = 0; i < options.size(); i++) {
                FilterOption option = options.get(i);
                // The all-days option is skipped so that it can never match a stored date.
                if (!option.isForAll() && option.getDateFilter() != null) {
                    if (Objects.equals(option.getDateFilter().filterYear, config.dateFilter.filterYear) &&
                        Objects.equals(option.getDateFilter().filterMonth, config.dateFilter.filterMonth) &&
                        Objects.equals(option.getDateFilter().filterDay, config.dateFilter.filterDay)) {
                        selectedIndex = i;
                        filterToSelect = option;
                        break;
                    }
                }
            }
        }

        // The selection is made before the listener below is added, so the start-up choice neither
        // rewrites config nor calls the callback.
        dayFilterComboBox.getSelectionModel().select(selectedIndex);
        selectedFilter = filterToSelect;

        dayFilterComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            // A null selection, such as while items are replaced, changes nothing.
            if (newVal != null && newVal != oldVal) {
                selectedFilter = newVal;

                // Update config based on filter type
                if (newVal.isForAll()) {
                    // "All Days" option
                    config.dateFilter = null;
                    config.segmentFilter = null;
                } else if (newVal.getDateFilter() != null) {
                    // Date option, checked before segment
                    config.dateFilter = newVal.getDateFilter();
                    config.segmentFilter = null;
                } else if (newVal.getSegmentFilter() != null) {
                    // Segment option
                    config.dateFilter = null;
                    config.segmentFilter = newVal.getSegmentFilter();
                }

                callback.call();
            }
        });

        // Initialize data for class selection modal
        allClasses.addAll(state.compClasses);

        // Initialize selected class IDs from config
        if (config.classIdFilter != null && !config.classIdFilter.isEmpty()) {
            // Convert from com.dormerix.timing_core.dto.ID (stored in config) to com.dormerix.timer.objects.ID (UI object)
            // We need to find matching UI objects from the loaded classes
            for (com.dormerix.timing_core.dto.ID timingId : config.classIdFilter) {
                // Find the UI class object that matches this timing ID
                for (UICompClass uiClass : allClasses) {
                    // Stored IDs with no matching loaded class are dropped. The selection can
                    // therefore be shorter than config.classIdFilter.
                    if (uiClass.getId().toTimingID().equals(timingId)) {
                        selectedClassIds.add(uiClass.getId());
                        break;
                    }
                }
            }
        } else {
            // No filter = all classes are selected
            for (var uiClass : allClasses) {
                selectedClassIds.add(uiClass.getId());
            }
        }

        // Create the "Show All Classes" checkbox
        showAllClassesCheckBox = new CheckBox("Show All Classes");
        // This compares only counts. Once unmatched IDs are dropped, a stored filter that matched
        // every loaded class starts with Show All checked.
        boolean showAllChecked = (selectedClassIds.size() == allClasses.size());
        showAllClassesCheckBox.setSelected(showAllChecked);

        // Create Edit button
        editClassesButton = new Button("Edit (" + selectedClassIds.size() + ")");
        editClassesButton.setDisable(showAllChecked);

        // Add listener for "Show All Classes" checkbox
        showAllClassesCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            editClassesButton.setDisable(newVal);

            // Unchecking does not change the selection or config by itself. The modal's result
            // does.
            if (newVal) {
                // Check all classes - clear filter to show all
                selectedClassIds.clear();
                List<ID> allIds = allClasses.stream().map(UICompClass::getId).toList();
                selectedClassIds.addAll(allIds);
                // A null filter means show all classes.
                config.classIdFilter = null; // null = show all
                updateEditButtonText();
                callback.call();
            } else {
                // When unchecking "Show All", open the modal to let user select specific classes
                openClassSelectionModal(config, callback);
            }
        });

        editClassesButton.setOnAction(e -> {
            openClassSelectionModal(config, callback);
        });

        // Create class selection section
        var classesBox = new HBox(5);
        classesBox.setAlignment(Pos.CENTER_LEFT);
        classesBox.getChildren().addAll(showAllClassesCheckBox, editClassesButton);

        this.getChildren().addAll(
            new Label("Segment:"),
            dayFilterComboBox,
            new Label("Classes:"),
            classesBox,
            scoreByDayCheckBox,
            ignoreNoTimeCheckBox,
            rawValuesCheckBox,
            vehiclesCheckBox,
            overallCheckBox
        );

        // Add collapse 2WD classes checkbox if the event type supports it
        if (Boolean.TRUE.equals(state.event.getType().getAllowCollapse2wdInResults())) {
            var collapse2wdCheckBox = new CheckBox("Collapse 2WD Classes");
            if (config.collapse2wdClasses) collapse2wdCheckBox.setSelected(true);
            collapse2wdCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
                config.collapse2wdClasses = newVal == Boolean.TRUE;
                callback.call();
            });
            this.getChildren().add(collapse2wdCheckBox);
        }

        if (state.event.getType().getModifiers() != null && !state.event.getType().getModifiers().isEmpty()) {
            // Listeners read this list when a box is clicked, not when they are created. By then
            // it holds every box, so the one-selected-at-a-time rule covers them all.
            ArrayList<CheckBox> modifierCheckboxes = new ArrayList<>(1);

            // Track unique modifier types to avoid duplicates
            HashSet<String> uniqueModifierTypes = new HashSet<>(1);

            state.event.getType().getModifiers().forEach((ClassModifierSchema modifier) -> {
                // Only add modifier checkbox if we haven't seen this type before
                if (uniqueModifierTypes.add(modifier.getType())) {
                    var modifierCheckbox = new CheckBox("Use " + modifier.getType().toUpperCase());
                    if (Objects.equals(config.useModifierType, modifier.getType())) modifierCheckbox.setSelected(true);

                    modifierCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
                        // Clicking another modifier box unchecks this one through the loop below.
                        // That fires this branch while the other box is already selected, so
                        // config keeps the new type and the callback is left to that box. Config
                        // is cleared only when the user unchecks the last selected box.
                        if (!newVal) {
                            boolean anyModifierSelected = false;

                            for (var checkbox : modifierCheckboxes) {
                                if (checkbox.isSelected()) {
                                    anyModifierSelected = true;
                                    break;
                                }
                            }

                            if (!anyModifierSelected) {
                                config.useModifierType = null;
                                callback.call();
                            }

                            return;
                        }

                        modifierCheckboxes.forEach((otherModifierCheckbox) -> {
                            if (modifierCheckbox != otherModifierCheckbox && otherModifierCheckbox.isSelected()) {
                                otherModifierCheckbox.setSelected(false);
                            }
                        });

                        config.useModifierType = modifier.getType();
                        callback.call();
                    });

                    modifierCheckboxes.add(modifierCheckbox);
                }
            });

            this.getChildren().addAll(modifierCheckboxes);
        }
    }

    private void openClassSelectionModal(TimingTableConfig config, EmptyCallback callback) {
        // The bar must already be in a scene whose window is a Stage. A detached instance fails
        // here.
        Stage primaryStage = (Stage) getScene().getWindow();

        var classSelectionModal = new ClassSelectionModal(
            primaryStage,
            allClasses,
            selectedClassIds,
            (List<ID> selectedIds) -> {
                // Update selection
                selectedClassIds.clear();
                selectedClassIds.addAll(selectedIds);

                // If empty or all classes selected, clear the filter (show all)
                // Otherwise store the selected class IDs as the filter
                if (selectedIds.isEmpty() || selectedIds.size() == allClasses.size()) {
                    config.classIdFilter = null;
                } else {
                    // Convert from com.dormerix.timer.objects.ID (UI) to com.dormerix.timing_core.dto.ID (config uses this)
                    List<com.dormerix.timing_core.dto.ID> timingIds = new ArrayList<>();
                    // Config stores core IDs, so each UI ID is converted.
                    for (ID uiId : selectedIds) {
                        timingIds.add(uiId.toTimingID());
                    }
                    config.classIdFilter = timingIds;
                }
                updateEditButtonText();
                // If the choice now covers every class, checking the box runs the Show All
                // listener. That listener refills the list, clears config.classIdFilter and calls
                // the callback a second time.
                updateShowAllCheckbox();
                callback.call();
            }
        );

        classSelectionModal.show();
    }

    private void updateEditButtonText() {
        editClassesButton.setText("Edit (" + selectedClassIds.size() + ")");
    }

    private void updateShowAllCheckbox() {
        // Update "Show All Classes" checkbox to match selection state
        boolean allSelected = (selectedClassIds.size() == allClasses.size() &&
                              selectedClassIds.containsAll(
                                  allClasses.stream().map(UICompClass::getId).toList()));
        showAllClassesCheckBox.setSelected(allSelected);
        editClassesButton.setDisable(allSelected);
    }

    public FilterOption getSelectedFilter() {
        return selectedFilter;
    }

    /**
     * Any selection that is not a DayFilterOption, such as a segment, yields a new all-days filter
     * rather than null.
     */
    public DayFilterOption getSelectedDayFilter() {
        if (selectedFilter instanceof DayFilterOption) {
            return (DayFilterOption) selectedFilter;
        }
        return DayFilterOption.createAllDaysFilter();
    }

    public List<ID> getSelectedClassIds() {
        // A copy is returned, so callers cannot change the bar's selection.
        return new ArrayList<>(selectedClassIds);
    }

    public Long getCutoffTimeMs() {
        return cutoffTimeMs;
    }

    /**
     * The constructors never set this, so it stays null until a caller sets it.
     */
    public void setCutoffTimeMs(Long cutoffTimeMs) {
        this.cutoffTimeMs = cutoffTimeMs;
    }

    public ID getSingleClassIdFilter() {
        return singleClassIdFilter;
    }

    public void setSingleClassIdFilter(ID singleClassIdFilter) {
        this.singleClassIdFilter = singleClassIdFilter;
    }

    /**
     * This sets only the held filter. The combo box, config and callback are untouched.
     */
    public void setDayFilter(DayFilterOption dayFilter) {
        this.selectedFilter = dayFilter;
    }

    /**
     * This sets only the held filter. The combo box, config and callback are untouched.
     */
    public void setFilter(FilterOption filter) {
        this.selectedFilter = filter;
    }

    /**
     * Factory method for creating a ResultsFilter used only for filtering (no UI controls).
     * This is useful when you only need access to the selected day filter and class IDs.
     *
     * @return A ResultsFilter instance with default filter options
     */
    public static ResultsFilter createFilterOnly() {
        return new ResultsFilter();
    }

    // Private constructor for filter-only usage
    private ResultsFilter() {
        super();
        this.dayFilterComboBox = null;
        this.showAllClassesCheckBox = null;
        this.editClassesButton = null;
        // Default: select "All Days" option
        this.selectedFilter = DayFilterOption.createAllDaysFilter();
    }
}
