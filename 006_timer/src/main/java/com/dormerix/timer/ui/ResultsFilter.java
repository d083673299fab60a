/*
 * Builds the results toolbar: a day or segment chooser, a class filter with a show-all checkbox
 * and an edit dialog, display checkboxes, and one checkbox per distinct modifier type. Each
 * control starts from the values in the shared TimingTableConfig. On each change it writes back
 * into that same object and then calls repairList. The chosen filter option and the selected class
 * IDs are also kept in fields and read through the getters. The class list is shared by the
 * checkbox listener, the dialog callback and the two update helpers, which keep the button count
 * and the checkbox state in step with it.
 */
package com.dormerix.timer.ui;

import com.dormerix.model.ClassModifierSchema;
import com.dormerix.timer.EmptyCallback;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.state.EventState;
import com.dormerix.timing_core.lib.TimingTableConfig;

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
import javafx.stage.Window;

public class ResultsFilter extends HBox {
    private final ComboBox<FilterOption> dayFilterComboBox;
    private final CheckBox showAllClassesCheckBox;
    private final Button editClassesButton;
    /**
     * Selected class IDs in the order they were added; it starts as the config's classes that
     * exist in the event, or as every class, and the checkbox and dialog paths replace its whole
     * contents.
     */
    private final List<ID> selectedClassIds = new ArrayList<>();
    private final List<UICompClass> allClasses = new ArrayList<>();
    /**
     * Returned by getSelectedFilter; after construction it is never null, since it starts at the
     * all-days option and is only replaced by non-null selections.
     */
    private FilterOption selectedFilter;
    
    public ResultsFilter(TimingTableConfig config, EventState eventData, EmptyCallback repairList) {
        super(10); // 10 pixel spacing
        
        // Create the existing checkboxes
        CheckBox byDayCheckBox = new CheckBox("Score By Day");
        CheckBox ignoreNoTimeCheckBox = new CheckBox("Ignore No Time");
        CheckBox rawScoreValuesCheckBox = new CheckBox("Show Raw Values");
        CheckBox showVehicleCheckBox = new CheckBox("Show Vehicles");
        CheckBox showOverallPlaceCheckBox = new CheckBox("Show Overall");
        
        if (config.shouldScoreByDay) {
            byDayCheckBox.setSelected(true);
        }
        
        if (config.ignoreNoTime) {
            ignoreNoTimeCheckBox.setSelected(true);
        }
        
        if (config.showRawScoreValues) {
            rawScoreValuesCheckBox.setSelected(true);
        }
        
        if (config.showVehicle) {
            showVehicleCheckBox.setSelected(true);
        }
        
        if (config.showOverallPlace) {
            showOverallPlaceCheckBox.setSelected(true);
        }
        
        byDayCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            // Each display checkbox writes its flag straight into the config and asks for a
            // repair; comparing with Boolean.TRUE makes a null value count as false.
            config.shouldScoreByDay = (newVal == Boolean.TRUE);
            repairList.call();
        });
        
        ignoreNoTimeCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            config.ignoreNoTime = (newVal == Boolean.TRUE);
            repairList.call();
        });
        
        rawScoreValuesCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            config.showRawScoreValues = (newVal == Boolean.TRUE);
            repairList.call();
        });
        
        showVehicleCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            config.showVehicle = (newVal == Boolean.TRUE);
            repairList.call();
        });
        
        showOverallPlaceCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            config.showOverallPlace = (newVal == Boolean.TRUE);
            // The overall place toggle also drives showOverallDiff, so this control always sets
            // the two config flags together.
            config.showOverallDiff = (newVal == Boolean.TRUE);
            repairList.call();
        });
        
        // Create the day filter combo box
        dayFilterComboBox = new ComboBox<>();
        ObservableList<FilterOption> items = FXCollections.observableArrayList();
        
        // Add "All Days" option
        DayFilterOption allDaysOption = DayFilterOption.createAllDaysFilter();
        items.add(allDaysOption);
        
        // Add a date range of just the days between start and end
        OffsetDateTime startDate = eventData.event.getStartDateTime();
        OffsetDateTime endDate = eventData.event.getEndDateTime();
        OffsetDateTime currentDate = startDate;
        
        // Steps one calendar day at a time from the start, keeping its time of day and offset, and
        // stops once past the end; for example, a 09:00 start with an 08:00 end two days later
        // gives options for the first two days only.
        while (!currentDate.isAfter(endDate)) {
            items.add(new DayFilterOption(currentDate));
            currentDate = currentDate.plusDays(1);
        }
        
        // Add non-full-day segments
        if (eventData.segments != null) {
            for (UIEventSegment segment : eventData.segments) {
                Boolean isFullDay = segment.getIsFullDay();
                // Only segments explicitly marked as not full day get their own option; a null
                // flag is skipped here, and so is a segment missing either time.
                if (isFullDay != null && !isFullDay) {
                    Object startTimeObj = segment.getStartTime();
                    Object endTimeObj = segment.getEndTime();
                    
                    if (startTimeObj != null && endTimeObj != null) {
                        // Convert times to strings for the segment filter
                        String startTimeStr = startTimeObj.toString();
                        String endTimeStr = endTimeObj.toString();
                        items.add(new SegmentFilterOption(
                            segment.getId().id,
                            segment.getName(), 
                            startTimeStr,
                            endTimeStr
                        ));
                    }
                }
            }
        }
        
        dayFilterComboBox.setItems(items);
        
        // Default to index 0, which is All Days
        int defaultIdx = 0;
        // Set directly because the selection listener is attached only after the initial select
        // below, so it will not record this first choice.
        selectedFilter = allDaysOption;
        
        // If a segment or date is specified in the config, try to find a matching option in the
        // combo box options. If found, use that index
        if (config.segmentFilter != null) {
            for (int i = 0; i < items.size(); ++i) {
                FilterOption option = items.get(i);
                if (option.getSegmentFilter() != null 
                    && Objects.equals(option.getSegmentFilter().segmentId,
                        config.segmentFilter.segmentId)) {
                    defaultIdx = i;
                    selectedFilter = option;
                    break;
                }
            }
        } else if (config.dateFilter != null) {
            for (int i = 0; i < items.size(); ++i) {
                FilterOption option = items.get(i);
                // The all-days option is passed over before its date filter is read.
                if (option.isForAll()) {
                    continue;
                }
                
                if (option.getDateFilter() != null) {
                    boolean yearMatch = Objects.equals(option.getDateFilter().filterYear, config.dateFilter.filterYear);
                    boolean monthMatch = Objects.equals(option.getDateFilter().filterMonth, config.dateFilter.filterMonth);
                    boolean dayMatch = Objects.equals(option.getDateFilter().filterDay, config.dateFilter.filterDay);
                    
                    if (yearMatch && monthMatch && dayMatch) {
                        defaultIdx = i;
                        selectedFilter = option;
                        break;
                    }
                }
            }
        }
        
        // Selecting before the listener below is attached keeps this initial choice from rewriting
        // the config or calling repairList.
        dayFilterComboBox.getSelectionModel().select(defaultIdx);
        
        // Add listener for filter changes
        dayFilterComboBox.getSelectionModel().selectedItemProperty().addListener(
            (obs, oldVal, newVal) -> {
                // A cleared selection, or selecting the same item again, changes nothing.
                if (newVal == null || newVal == oldVal) {
                    return;
                }

                selectedFilter = newVal;
                
                // Clear config date filters and set the selected one if it's not "All Days"
                if (newVal.isForAll()) {
                    config.dateFilter = null;
                    config.segmentFilter = null;
                } else if (newVal.getDateFilter() != null) {
                    config.dateFilter = newVal.getDateFilter();
                    config.segmentFilter = null;
                } else if (newVal.getSegmentFilter() != null) {
                    config.dateFilter = null;
                    config.segmentFilter = newVal.getSegmentFilter();
                }
                
                repairList.call();
            });
        
        // Store all classes and current selection
        allClasses.addAll(eventData.compClasses);
        
        // Initialize selected class IDs from config or default to all
        if (config.classIdFilter != null && !config.classIdFilter.isEmpty()) {
            for (com.dormerix.timing_core.dto.ID configId : config.classIdFilter) {
                for (UICompClass uiClass : allClasses) {
                    if (uiClass.getId().toTimingID().equals(configId)) {
                        selectedClassIds.add(uiClass.getId());
                        break;
                    }
                }
            }
        } else {
            for (UICompClass uiClass : allClasses) {
                selectedClassIds.add(uiClass.getId());
            }
        }
        
        // Create classes filter controls
        showAllClassesCheckBox = new CheckBox("Show All Classes");
        // Show all is judged by count alone here: with 6 classes, a config naming 6 that all match
        // starts checked with Edit disabled, while one naming 2 gives an enabled Edit (2).
        boolean showAll = selectedClassIds.size() == allClasses.size(); 
        showAllClassesCheckBox.setSelected(showAll);
        
        editClassesButton = new Button("Edit (" + selectedClassIds.size() + ")");
        editClassesButton.setDisable(showAll);
        
        // Add listeners for the classes controls
        showAllClassesCheckBox.selectedProperty().addListener(
            (obs, oldVal, newVal) -> {
                // Edit can be used only while show all is off. Checking the box restores every
                // class and clears the config filter. Unchecking it opens the class dialog at once
                // and leaves the selection unchanged.
                editClassesButton.setDisable(newVal);
                if (newVal) {
                    // When "Show All" is checked, select all classes
                    selectedClassIds.clear();
                    selectedClassIds.addAll(allClasses.stream()
                        .map(UICompClass::getId)
                        .toList());
                    config.classIdFilter = null;
                    updateEditButtonText();
                    repairList.call();
                } else {
                    // When "Show All" is unchecked, open the edit modal
                    openClassSelectionModal(config, repairList);
                }
            });
        
        editClassesButton.setOnAction(e -> openClassSelectionModal(config, repairList));
        
        // Create a container for the class filter controls
        HBox classControlsBox = new HBox(5);
        classControlsBox.setAlignment(Pos.CENTER_LEFT);
        classControlsBox.getChildren().addAll(showAllClassesCheckBox, editClassesButton);
        
        this.getChildren().addAll(
            new Label("Day:"),
            dayFilterComboBox,
            new Label("Classes:"),
            classControlsBox,
            byDayCheckBox,
            ignoreNoTimeCheckBox,
            rawScoreValuesCheckBox,
            showVehicleCheckBox,
            showOverallPlaceCheckBox);
        
        // Modifier checkboxes are added only when the event type defines modifiers, one per
        // distinct type, keeping the first occurrence. They act like radio buttons that may also
        // all be off.
        final List<ClassModifierSchema> modifiers = eventData.event.getType().getModifiers();
        if (modifiers != null && !modifiers.isEmpty()) {
            final List<CheckBox> checkboxes = new ArrayList<>(1);
            final Set<String> usedModifierTypes = new HashSet<>(1);
            modifiers.forEach(modifier -> {
                final boolean justAdded = usedModifierTypes.add(modifier.getType());
                if (!justAdded) {
                    return;
                }
                final CheckBox checkbox = new CheckBox("Use " + modifier.getType().toUpperCase());
                if (Objects.equals(config.useModifierType, modifier.getType())) {
                    checkbox.setSelected(true);
                }
                // Checking one unchecks the others first. Each of those fires this listener with
                // false, finds the new box already selected in the scan below and returns, so only
                // the checked box sets useModifierType and repairs, once.
                checkbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
                    if (newVal == Boolean.TRUE) {
                        checkboxes.forEach(otherCheckbox -> {
                            if (checkbox == otherCheckbox) {
                                return;
                            }
                            if (otherCheckbox.isSelected()) {
                                otherCheckbox.setSelected(false);
                            }
                        });
                        config.useModifierType = modifier.getType();
                        repairList.call();
                        return; // Return early so that the logic below is not ran if a new checkbox was checked
                    }
                    
                    // If any of the modifier checkboxes are selected, don't do anything
                    for (CheckBox checkBox : checkboxes) {
                        if (checkBox.isSelected()) {
                            return;
                        }
                    }
                    
                    // If we get to this point, no filter is selected so we should
                    // remove the selected modifier
                    config.useModifierType = null;
                    repairList.call();
                });
                // The list is filled while the loop runs, but the listeners read it only on later
                // clicks, so every listener sees the full set.
                checkboxes.add(checkbox);
            });
            
            this.getChildren().addAll(checkboxes);
        }
    }
    
    /**
     * Needs the control to already be in a scene whose window is a Stage. The callback replaces
     * the selection, rewrites the config filter, and refreshes the button text and the checkbox
     * before repairing.
     */
    private void openClassSelectionModal(TimingTableConfig config, EmptyCallback repairList) {
        Window parentWindow = this.getScene().getWindow();
        ClassSelectionModal modal = new ClassSelectionModal(
            (Stage) parentWindow, 
            allClasses, 
            selectedClassIds, 
            selectedIds -> {
                selectedClassIds.clear();
                selectedClassIds.addAll(selectedIds);
                
                // Update config
                if (!selectedIds.isEmpty() && selectedIds.size() != allClasses.size()) {
                    // Some classes selected - update config
                    List<com.dormerix.timing_core.dto.ID> configIds = new ArrayList<>();
                    for (ID classId : selectedIds) {
                        configIds.add(classId.toTimingID());
                    }
                    config.classIdFilter = configIds;
                } else {
                    // All classes selected or none - clear filter
                    config.classIdFilter = null;
                }
                
                updateEditButtonText();
                // When every class ends up selected, this checks the show-all box. Its listener
                // then runs the select-all path and calls repairList as well, before the call
                // below.
                updateShowAllCheckbox();
                repairList.call();
            });
        
        modal.show();
    }
    
    private void updateEditButtonText() {
        editClassesButton.setText("Edit (" + selectedClassIds.size() + ")");
    }
    
    private void updateShowAllCheckbox() {
        // Requires both the same count and every class ID present; with 3 classes, a selection of
        // 3 IDs counts only if it contains all three class IDs.
        boolean showAll = selectedClassIds.size() == allClasses.size() &&
                         selectedClassIds.containsAll(allClasses.stream()
                             .map(UICompClass::getId)
                             .toList());
        showAllClassesCheckBox.setSelected(showAll);
        editClassesButton.setDisable(showAll);
    }
    
    public FilterOption getSelectedFilter() {
        return selectedFilter;
    }
    
    /**
     * A segment selection, or any other option that is not a DayFilterOption, yields a new
     * all-days option on each call instead of the stored one.
     */
    public DayFilterOption getSelectedDayFilter() {
        if (selectedFilter instanceof DayFilterOption) {
            return (DayFilterOption) selectedFilter;
        }
        // Return "All Days" if it's not a DayFilterOption
        return DayFilterOption.createAllDaysFilter();
    }
    
    /**
     * Returns a copy, so callers cannot change the selection kept by this control.
     */
    public List<ID> getSelectedClassIds() {
        return new ArrayList<>(selectedClassIds);
    }
}
