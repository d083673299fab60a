package com.dormerix.timer.ui;

import com.dormerix.timer.EmptyCallback;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Filter bar whose controls are backed by a TimingTableConfig. Each control writes its value into
 * the config and then calls the callback, so the caller re-renders from the config alone.
 */
public class ResultsFilter extends VBox {
	
	private final ComboBox<FilterOption> dayFilterComboBox;
	private final CheckBox showAllClassesCheckBox;
	private final Button editClassesButton;
	private final List<ID> selectedClassIds = new ArrayList<>();
	private final List<UICompClass> allClasses = new ArrayList<>();
	private final EventState eventState;
	private Button runFilterButton;

	private FilterOption selectedFilter;

	private Long cutoffTimeMs;

	private ID singleClassIdFilter;
	private final HBox topRow;
	
	public ResultsFilter(final TimingTableConfig config, final EventState eventState, final EmptyCallback callback) {
		super(5d);
		this.eventState = eventState;

		this.topRow = new HBox(10d);
		topRow.setAlignment(Pos.CENTER_LEFT);

		final var row2 = new FlowPane(10d, 5d);
		row2.setAlignment(Pos.CENTER_LEFT);

		CheckBox shouldScoreByDayCheckbox = new CheckBox("Score By Day");
		CheckBox ignoreNoTimeCheckbox = new CheckBox("Ignore No Time");
		CheckBox showRawScoreValuesCheckbox = new CheckBox("Show Raw Values");
		CheckBox showVehicleCheckbox = new CheckBox("Show Vehicles");
		CheckBox showOverallCheckbox = new CheckBox("Show Overall");
		CheckBox showSplitsCheckbox = new CheckBox("Show Splits");
		
		// Initial states are set before any listener is attached, so building the bar neither
		// fires the callback nor rewrites the config.
		if (config.shouldScoreByDay) {
			shouldScoreByDayCheckbox.setSelected(true);
		}
		if (config.ignoreNoTime) {
			ignoreNoTimeCheckbox.setSelected(true);
		}
		if (config.showRawScoreValues) {
			showRawScoreValuesCheckbox.setSelected(true);
		}

		if (config.showVehicle) {
			showVehicleCheckbox.setSelected(true);
		}

		if (config.showOverallPlace) {
			showOverallCheckbox.setSelected(true);
		}
		
		if (config.showSplits) {
			showSplitsCheckbox.setSelected(true);
		}
		
		shouldScoreByDayCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
			config.shouldScoreByDay = newVal == Boolean.TRUE;
			callback.call();
		});
		
		ignoreNoTimeCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
			config.ignoreNoTime = newVal == Boolean.TRUE;
			callback.call();
		}); 

		showRawScoreValuesCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
			config.showRawScoreValues = newVal == Boolean.TRUE;
			callback.call();
		});

		showVehicleCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
			config.showVehicle = newVal == Boolean.TRUE;
			callback.call();
		});

		showOverallCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
			config.showOverallPlace = newVal == Boolean.TRUE;
			// A single checkbox drives both overall place and overall diff, so the two are always
			// set to the same value from here.
			config.showOverallDiff = newVal == Boolean.TRUE;
			callback.call();
		});
		
		showSplitsCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
			config.showSplits = newVal == Boolean.TRUE;
			callback.call();
		});
		
		this.dayFilterComboBox = new ComboBox<>();
		var items = FXCollections.<FilterOption>observableArrayList();

		// "All Days" option
		var allDaysOption = DayFilterOption.createAllDaysFilter();
		items.add(allDaysOption);

		// Individual day options
		var startDate = eventState.event.getStartDateTime();
		var endDate = eventState.event.getEndDateTime();

		// Build set of dates covered by full-day segments to exclude them
		var fullDaySegmentDates = SegmentFilterOption.getFullDaySegmentDates(eventState.segments);

		// The end check compares full date-times, so the last day is listed only if the start's
		// time of day is not after the end's.
		var currentDate = startDate;
		while (!currentDate.isAfter(endDate)) {
			if (!fullDaySegmentDates.contains(currentDate.toLocalDate())) {
				items.add(new DayFilterOption(currentDate));
			}
			currentDate = currentDate.plusDays(1);
		}

		// Segment options
		items.addAll(SegmentFilterOption.fromSegments(eventState.segments));
		
		this.dayFilterComboBox.setItems(items);
		int selectedIndex = 0;
		this.selectedFilter = allDaysOption;
		
		// A segment filter in the config takes precedence over a date filter. If nothing matches,
		// index 0 ("All Days") stays selected.
		if (config.segmentFilter != null) {
			// Find matching segment filter
			for (int i = 0; i < items.size(); i++) {
				FilterOption option = items.get(i);
				if (option.getSegmentFilter() != null && 
					Objects.equals(option.getSegmentFilter().segmentId, config.segmentFilter.segmentId)) {
					selectedIndex = i;
					this.selectedFilter = option;
					break;
				}
			}
		} else if (config.dateFilter != null) {
			// Find matching day filter
			for (int i = 0; i < items.size(); i++) {
				FilterOption option = items.get(i);
				// Year, month and day are compared field by field with Objects.equals, so null
				// fields match only null fields.
				if (!option.isForAll() && option.getDateFilter() != null) {
					boolean yearMatches = Objects.equals(option.getDateFilter().filterYear,
						config.dateFilter.filterYear);
					boolean monthMatches = Objects.equals(option.getDateFilter().filterMonth,
						config.dateFilter.filterMonth);
					boolean dayMatches = Objects.equals(option.getDateFilter().filterDay,
						config.dateFilter.filterDay);
					if (yearMatches && monthMatches && dayMatches) {
						selectedIndex = i;
						this.selectedFilter = option;
						break;
					}
				}
			}
		}
		
		// The initial selection is made before the listener is attached, so restoring it does not
		// call back.
		this.dayFilterComboBox.getSelectionModel().select(selectedIndex);
		this.dayFilterComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
			// A null value (selection cleared) is ignored, leaving the previous filter and config
			// in place.
			if (newVal != null && newVal != oldVal) {
				this.selectedFilter = newVal;
				// Update config with filter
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
				callback.call();
			}
		});
		
		// Class selection - initialize from existing config or select all
		this.allClasses.addAll(eventState.compClasses);
		// Configured IDs with no matching class are dropped. For example, 3 configured IDs with 2
		// present give "Edit (2)".
		if (config.classIdFilter != null && !config.classIdFilter.isEmpty()) {
			// Pre-select classes from config
			for (var classId : config.classIdFilter) {
				// Find the UICompClass with matching ID
				for (var uiClass : allClasses) {
					// The config holds timing-core IDs and the UI holds UI IDs, so matching goes
					// through toTimingID.
					if (uiClass.getId().toTimingID().equals(classId)) {
						this.selectedClassIds.add(uiClass.getId());
						break;
					}
				}
			}
		} else {
			// If no classes in config, select all by default
			for (var uiClass : allClasses) {
				this.selectedClassIds.add(uiClass.getId());
			}
		}
		
		this.showAllClassesCheckBox = new CheckBox("Show All Classes");
		// Only counts are compared. An empty class list therefore counts as "all selected".
		boolean selectedAll = this.selectedClassIds.size() == allClasses.size();
		this.showAllClassesCheckBox.setSelected(selectedAll);
		this.editClassesButton = new Button("Edit (" + selectedClassIds.size() + ")");
		this.editClassesButton.setDisable(selectedAll);
		
		// Unchecking changes nothing by itself. The modal result decides the new selection and
		// config.
		this.showAllClassesCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
			editClassesButton.setDisable(newVal);
			if (newVal) {
				// Select all classes
				selectedClassIds.clear();
				selectedClassIds.addAll(allClasses.stream()
					.map(UICompClass::getId)
					.toList());
				config.classIdFilter = null; // null means all classes
				updateEditButtonText();
				callback.call();
			} else {
				// Open the class selection modal
				openClassSelectionModal(config, callback);
			}
		});
		
		editClassesButton.setOnAction(event -> openClassSelectionModal(config, callback));

		// Run Filter button
		runFilterButton = new Button("Run Filter");
		runFilterButton.setOnAction(event -> openRunFilterModal(callback));
		updateRunFilterButtonText();

		HBox classesButtonBox = new HBox(5d, showAllClassesCheckBox, editClassesButton, runFilterButton);
		classesButtonBox.setAlignment(Pos.CENTER_LEFT);
		this.topRow.getChildren().addAll(new Label("Segment:"), dayFilterComboBox,
				new Label("Classes:"), classesButtonBox);
		
		row2.getChildren().addAll(shouldScoreByDayCheckbox,
			ignoreNoTimeCheckbox,
			showRawScoreValuesCheckbox,
			showVehicleCheckbox,
			showOverallCheckbox,
			showSplitsCheckbox);

		this.getChildren().addAll(topRow, row2);

		// Boolean.TRUE.equals treats a null flag as false.
		if (Boolean.TRUE.equals(eventState.event.getType().getAllowCollapse2wdInResults())) {
			CheckBox collapse2wdCheckbox = new CheckBox("Collapse 2WD Classes");
			if (config.collapse2wdClasses) {
				collapse2wdCheckbox.setSelected(true);
			}
			collapse2wdCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
				config.collapse2wdClasses = newVal == Boolean.TRUE;
				callback.call();
			});
			row2.getChildren().add(collapse2wdCheckbox);
		}

		// Build the ordered set of available membership checkbox keys
		// (union of membershipFilters IDs + membershipDriverNameFilters names)
		final var availableMembershipKeys = new java.util.LinkedHashSet<String>();
		if (eventState.membershipFilters != null)
			availableMembershipKeys.addAll(eventState.membershipFilters.keySet());
		if (eventState.membershipDriverNameFilters != null)
			availableMembershipKeys.addAll(eventState.membershipDriverNameFilters.keySet());

		if (!availableMembershipKeys.isEmpty()) {
			// Restore previous checkbox selection from config (only keep keys that exist)
			final var selectedMemberships = new java.util.LinkedHashSet<String>();
			if (config.membershipTypes != null) {
				for (String t : config.membershipTypes)
					if (availableMembershipKeys.contains(t))
						selectedMemberships.add(t);
			}

			// Keep ID filter state in sync with the restored checkbox selection
			applyMembershipFilter(config, eventState, selectedMemberships);

			for (final String membershipKey : availableMembershipKeys) {
				final CheckBox cb = new CheckBox(membershipCheckboxLabel(membershipKey));
				cb.setSelected(selectedMemberships.contains(membershipKey));
				// All membership listeners share selectedMemberships, and each change recomputes
				// the filters from the whole set.
				cb.selectedProperty().addListener((obs, oldVal, newVal) -> {
					if (Boolean.TRUE.equals(newVal))
						selectedMemberships.add(membershipKey);
					else
						selectedMemberships.remove(membershipKey);
					applyMembershipFilter(config, eventState, selectedMemberships);
					callback.call();
				});
				row2.getChildren().add(cb);
			}
		} else if (config.membershipTypes != null && !config.membershipTypes.isEmpty()) {
			// Config has membership types but we have no data to filter by - clear it
			config.membershipTypes = null;
			config.competitorIdFilter = null;
			config.entryIdFilter = null;
		}

		if (eventState.event.getType().getModifiers() != null &&
				!eventState.event.getType().getModifiers().isEmpty()) {
			// The modifier checkboxes behave like radio buttons that also allow none to be
			// selected.
			var checkboxList = new ArrayList<CheckBox>(1);
			// keep track of which modifier types already have a checkbox,
			// so each type gets only one
			var typesSeen = new HashSet<String>(1);
			eventState.event.getType().getModifiers().forEach(modifier -> {
				// only one of each modifier type allowed
				var needsAdding = typesSeen.add(modifier.getType());
				if (!needsAdding) {
					return;
				}

				final var checkbox = new CheckBox("Use " + modifier.getType().toUpperCase());
				checkboxList.add(checkbox);
				if (Objects.equals(config.useModifierType, modifier.getType())) {
					checkbox.setSelected(true);
				}
				checkbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
					// only allowing one selected at a time
					if (!newVal) {
						// only clear the modifier type if no checkbox is selected
						var allUnselected = true;
						for (CheckBox cb : checkboxList) {
							if (cb.isSelected()) {
								allUnselected = false;
								break;
							}
						}
						if (allUnselected) {
							config.useModifierType = null;
							callback.call();
						}
						// no need to run below
						return;
					}
					// deselect any other checkboxes
					checkboxList.forEach(cb -> {
						if (checkbox != cb && cb.isSelected()) {
							cb.setSelected(false);
						}
					});
					config.useModifierType = modifier.getType();
					callback.call();
				});
			});

			row2.getChildren().addAll(checkboxList);
		}
	}

	public void addTopRowNodes(Node... nodes) {
		this.topRow.getChildren().addAll(nodes);
	}

	private static String membershipCheckboxLabel(String type) {
		return switch (type) {
			case "CRS" -> "CRS Members";
			default    -> type + " Members";
		};
	}

	/**
	 * Updates {@code config.competitorIdFilter} and {@code config.entryIdFilter} to reflect
	 * the union of IDs that belong to all currently selected membership types.
	 *
	 * <p>Two lookup strategies are combined:
	 * <ol>
	 *   <li>{@link EventState#membershipFilters} - competitor ID lookup</li>
	 *   <li>{@link EventState#membershipDriverNameFilters} - name-based lookup. The names are matched
	 *       against {@code rawDriverName}/{@code rawCoDriverName} on {@link UIEventEntry}s without a
	 *       driver/co-driver ID, and any matching entries' IDs are added to {@code entryIdFilter}.</li>
	 * </ol>
	 *
	 * <p>If all ID sets are empty the competitor filter is set to the sentinel ID -1 so that
	 * no competitor matches.
	 */
	private static void applyMembershipFilter(TimingTableConfig config, EventState state, Set<String> selected) {
		// An empty selection is stored as null, not as an empty list.
		config.membershipTypes = selected.isEmpty() ? null : new ArrayList<>(selected);

		if (selected.isEmpty()) {
			config.competitorIdFilter = null;
			config.entryIdFilter = null;
			return;
		}

		// Strategy 1: integer IDs from membershipFilters
		final var competitorIds = new java.util.LinkedHashSet<Long>();
		// Strategy 2: raw driver names from membershipDriverNameFilters
		final var driverNames = new java.util.LinkedHashSet<String>();

		for (String type : selected) {
			if (state.membershipFilters != null) {
				List<Long> ids = state.membershipFilters.get(type);
				if (ids != null) competitorIds.addAll(ids);
			}
			if (state.membershipDriverNameFilters != null) {
				List<String> names = state.membershipDriverNameFilters.get(type);
				if (names != null) driverNames.addAll(names);
			}
		}

		// Resolve driver names to entry IDs via raw name fields on UIEventEntry
		final var entryIds = new ArrayList<com.dormerix.timing_core.dto.ID>();
		if (!driverNames.isEmpty() && state.entries != null) {
			for (var entry : state.entries) {
				// Only entries with no linked driver or co-driver ID are matched by name. Raw
				// names are trimmed and lowercased with Locale.ROOT before lookup, so " Driver One
				// " matches "driver one". Stored names are used as given and must already be in
				// that form to match.
				boolean matched = (entry.getDriverId() == null && entry.getRawDriverName() != null
						&& driverNames.contains(entry.getRawDriverName().trim().toLowerCase(java.util.Locale.ROOT)))
					|| (entry.getCoDriverId() == null && entry.getRawCoDriverName() != null
						&& driverNames.contains(entry.getRawCoDriverName().trim().toLowerCase(java.util.Locale.ROOT)));
				if (matched) {
					var id = entry.getId().toTimingID();
					if (id != null) entryIds.add(id);
				}
			}
		}

		// Types are selected but no IDs resolved, so the sentinel -1 matches no competitor. A null
		// here would mean no filter at all.
		if (competitorIds.isEmpty() && entryIds.isEmpty()) {
			config.competitorIdFilter = new ArrayList<>(
				java.util.List.of(new com.dormerix.timing_core.dto.ID(-1L)));
			config.entryIdFilter = null;
		} else {
			// When only name matches exist, the competitor filter is left null and entryIdFilter
			// carries the selection.
			if (competitorIds.isEmpty()) {
				config.competitorIdFilter = null;
			} else {
				var idList = new ArrayList<com.dormerix.timing_core.dto.ID>(competitorIds.size());
				for (Long id : competitorIds)
					idList.add(new com.dormerix.timing_core.dto.ID(id));
				config.competitorIdFilter = idList;
			}
			config.entryIdFilter = entryIds.isEmpty() ? null : entryIds;
		}
	}

	private void openClassSelectionModal(TimingTableConfig config, EmptyCallback callback) {
		// Get the owner window
		Stage owner = (Stage) this.getScene().getWindow();
		
		// Create and show the modal
		ClassSelectionModal modal = new ClassSelectionModal(
			owner,
			allClasses,
			selectedClassIds,
			(selected) -> {
				selectedClassIds.clear();
				selectedClassIds.addAll(selected);
				
				// Update config with selected classes
				if (!selected.isEmpty() && selected.size() != allClasses.size()) {
					// This local shadows the selectedClassIds field and holds timing-core IDs.
					List<com.dormerix.timing_core.dto.ID> selectedClassIds = new ArrayList<>();
					for (ID id : selected) {
						selectedClassIds.add(id.toTimingID());
					}
					config.classIdFilter = selectedClassIds;
				} else {
					config.classIdFilter = null; // All classes or none means all
				}
				
				updateEditButtonText();
				updateShowAllCheckbox();
				callback.call();
			}
		);
		
		modal.show();
	}

	private void openRunFilterModal(EmptyCallback callback) {
		Stage owner = (Stage) this.getScene().getWindow();
		Map<ID, TreeSet<Integer>> availableRuns = computeAvailableRunNumbersByClass();
		new RunNumberFilterModal(
			owner,
			allClasses,
			availableRuns,
			eventState.runNumberFilter,
			(runNumberFilter) -> {
				// An empty filter is normalised to null so that the button text and later checks
				// treat it as "no filter".
				eventState.runNumberFilter = (runNumberFilter == null || runNumberFilter.isEmpty())
					? null
					: runNumberFilter;
				updateRunFilterButtonText();
				callback.call();
			}
		).show();
	}

	private void updateRunFilterButtonText() {
		int count = eventState.runNumberFilter != null ? eventState.runNumberFilter.size() : 0;
		runFilterButton.setText(count > 0 ? "Run Filter (" + count + ")" : "Run Filter");
	}

	/**
	 * Returns the union of scorable run numbers per class, restricted to the currently
	 * selected day/segment (or all scorable runs if "All Days" is selected).
	 */
	private Map<ID, TreeSet<Integer>> computeAvailableRunNumbersByClass() {
		Map<ID, TreeSet<Integer>> result = new HashMap<>();
		for (UIRunResult rr : eventState.runResults) {
			if (!rr.isScorable()) continue;
			// A null filter or "All Days" counts every scorable run.
			if (selectedFilter != null && !selectedFilter.isForAll()
					&& !selectedFilter.matches(rr)) continue;
			Integer runNumber = rr.getRunNumber();
			if (runNumber == null) continue;
			ID classId = rr.getCompClassId();
			// A run without its own class falls back to its entry's class. If neither is present,
			// the run is skipped.
			if (classId == null) {
				UIEventEntry entry = rr.getEntry(eventState);
				if (entry != null) classId = entry.getCompClassId();
			}
			if (classId == null) continue;
			// TreeSet keeps each class's run numbers sorted and unique, for example runs 3, 1, 3
			// become [1, 3].
			result.computeIfAbsent(classId, k -> new TreeSet<>()).add(runNumber);
		}
		return result;
	}

	private void updateEditButtonText() {
		editClassesButton.setText("Edit (" + selectedClassIds.size() + ")");
	}

	private void updateShowAllCheckbox() {
		// Unlike the constructor's count check, this also requires the same IDs.
		boolean allSelected = selectedClassIds.size() == allClasses.size() &&
			selectedClassIds.containsAll(allClasses.stream().map(UICompClass::getId).toList());
		showAllClassesCheckBox.setSelected(allSelected);
		editClassesButton.setDisable(allSelected);
	}
	
	public FilterOption getSelectedFilter() {
		return selectedFilter;
	}
	
	/**
	 * Get the selected day filter.
	 *
	 * @return the selected day filter, or createAllDaysFilter() if the selected filter is not a day filter
	 */
	public DayFilterOption getSelectedDayFilter() {
		if (selectedFilter instanceof DayFilterOption) {
			return (DayFilterOption) selectedFilter;
		}
		// If a segment filter is selected, return "all days"
		return DayFilterOption.createAllDaysFilter();
	}
	
	public List<ID> getSelectedClassIds() {
		// Returns a copy, so callers cannot change the internal selection.
		return new ArrayList<>(selectedClassIds);
	}

	public Long getCutoffTimeMs() {
		return cutoffTimeMs;
	}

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
	 * Only the field changes. The combo box and config are not updated, and no callback fires.
	 */
	public void setDayFilter(DayFilterOption dayFilter) {
		this.selectedFilter = dayFilter;
	}
	
	/**
	 * Only the field changes. The combo box and config are not updated, and no callback fires.
	 */
	public void setFilter(FilterOption filter) {
		this.selectedFilter = filter;
	}

	/** Creates a filter-only instance with the "all days" filter selected and no UI components. */
	public static ResultsFilter createFilterOnly() {
		return new ResultsFilter();
	}

	/**
	 * Filter-only instance. eventState and every control, including runFilterButton, are null, so
	 * only the selected-filter, class-list, cutoff and single-class accessors are usable here.
	 */
	private ResultsFilter() {
		this.eventState = null;
		this.dayFilterComboBox = null;
		this.showAllClassesCheckBox = null;
		this.editClassesButton = null;
		this.topRow = null;
		this.selectedFilter = DayFilterOption.createAllDaysFilter();
	}
}
