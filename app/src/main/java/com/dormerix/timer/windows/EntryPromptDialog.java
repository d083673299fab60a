package com.dormerix.timer.windows;

import com.dormerix.model.CreateCompClassSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Callback2P;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.VehicleColorUtil;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.util.StringConverter;

public class EntryPromptDialog {

	private static EntryPromptDialog mostRecentInstance = null;
	
	private final EventState eventState;
	
	private final Stage stage;

	private TextField searchTextField;
	private Button selectButton;
	
	private static final String START_TYPING_MESSAGE = "Start searching to show entries...";
	private final ListView<UIEventEntryReadable> entriesListView = new ListView<>();
	private final ObservableList<UIEventEntryReadable> searchingEntries = FXCollections.observableArrayList();
	
	private final ComboBox<UICompClass> classComboBox = new ComboBox<>();
	
	private static final String ADD_NEW_CLASS_OPTION = "Add New...";
	private UIEventEntry selectedEntry = null;

	public EntryPromptDialog(EventState eventState, Callback2P<UIEventEntry, UICompClass> callback) {

		this.eventState = eventState;
		
		entriesListView.setItems(searchingEntries);

		entriesListView.setCellFactory(lv -> new ListCell<UIEventEntryReadable>() {
			private final Label label = new Label();
			private final Rectangle colorSwatch = new Rectangle(16, 16);
			private final Region spacer = new Region();
			private final HBox container = new HBox(6, label, spacer, colorSwatch);
			{
				HBox.setHgrow(spacer, Priority.ALWAYS);
				container.setAlignment(Pos.CENTER_LEFT);
				colorSwatch.setArcWidth(3);
				colorSwatch.setArcHeight(3);
				colorSwatch.setStroke(Color.gray(0.6));
				colorSwatch.setStrokeWidth(0.5);
			}
			@Override
			protected void updateItem(UIEventEntryReadable item, boolean empty) {
				super.updateItem(item, empty);
				// Cells are reused, so an empty cell has to drop the graphic left from its
				// previous item.
				if (empty || item == null) {
					setGraphic(null);
							return;
						}
						label.setText(item.toString());
						UIVehicle veh = item.entry.getVehicle(eventState);
						String colorStr = veh != null ? veh.getColor() : null;
						// The swatch is hidden whenever no colour can be parsed, including when
						// the entry has no vehicle.
						javafx.scene.paint.Color fxColor = VehicleColorUtil.parse(colorStr);
						if (fxColor != null) {
							colorSwatch.setFill(fxColor);
							colorSwatch.setVisible(true);
						} else {
							colorSwatch.setVisible(false);
						}
						setGraphic(container);
			}
		});
		
		stage = new Stage();

		VBox vbox = new VBox(10);
		HBox hbox = new HBox(10);
		
		// Allow leaving space for the row that will contain the class selector.
		VBox contentVBox = new VBox(20);
		contentVBox.setPadding(new Insets(0, 0, 10, 0));

		BorderPane root = new BorderPane();
		root.setCenter(contentVBox);
		root.setBottom(vbox);
		root.setPadding(new Insets(10));

		Scene scene = new Scene(root, 450, 400);
		ShortcutManager shortcutManager = new ShortcutManager(scene);
		// Shortcuts must fire while the search field has focus, or Enter, Up and Down would do
		// nothing while typing.
		shortcutManager.setAllowHandleInTextInputs(true);

		// Create UI components
		searchTextField = new TextField();
		searchTextField.setPromptText("Enter car #, driver, vehicle, or '# class' (e.g. '99 MF')...");
		
		// Check for results every time the user changes the query
		searchTextField.setOnKeyTyped(event -> {
			
			/* -- Text searching rules --
			 *
			 * 1) If the first token of the query is a number, search for entries with that car number, optionally filtered by the class given in the rest of the query
			 * 2) Sort those entries by how well they match the full query (highest number of matches first)
			 * 3) No entries (i.e. above search was empty or no number was given): Do a search of all entries' searchable fields
			 */
			
			Set<UIEventEntry> searchedEntriesSet = new HashSet<>();
			
			searchingEntries.clear();
			
			// Removing every "#" lets "#99" and "99" search the same way. A query that is blank
			// after trimming leaves the list empty, so the placeholder message shows.
			String originalQuery = searchTextField.getText().replaceAll("#", "").trim();
			if (originalQuery.isEmpty()) {
				return;
			}
			
			Integer number = null;
			String optionalClass = null;
			
			// The query splits into at most two tokens, so everything after the first run of
			// whitespace stays together. For example, "99 MF X" gives number 99 and class text "MF
			// X".
			String[] tokens = originalQuery.split("\\s+", 2);
			
			try {
				// A first token that is not an int leaves number null and falls through to the
				// full-text search. This includes values too large for an int. The class text is
				// only read once the number parses.
				number = Integer.parseInt(tokens[0]);
				if (tokens.length > 1) {
					optionalClass = tokens[1].trim().toUpperCase();
				}
			} catch (NumberFormatException e) {
				// The first token wasn't a number. This should be fine, and is an expected situation.
			}
			
			if (number != null) {
				// The query contained a number token at the beginning, so search for all matching numbers first
				
				List<UIEventEntry> entriesMatchingNumber = UIEventEntry.getAllByVehicleNumber(eventState, number);
				
				Map<UIEventEntry, Integer> sortedEntriesMatchingNumber = new HashMap<>();
				for (UIEventEntry entry : entriesMatchingNumber) {
					// When a class is given, it must appear as an upper-cased substring of the
					// short or long class name. Entries with no class are dropped.
					if (optionalClass != null) {
						UICompClass compClass = entry.getCompClass(eventState);
						if (compClass != null) {
							String compClassShort = compClass.getNameShort();
							String compClassLong = compClass.getName();
							if ((compClassShort != null && compClassShort.toUpperCase().contains(optionalClass))
									|| (compClassLong != null && compClassLong.toUpperCase().contains(optionalClass))) {
								// The match score runs against the whole query, number included,
								// not just the class text.
								int matchCount = entry.matchesSearchQuery(eventState, originalQuery);
								sortedEntriesMatchingNumber.put(entry, matchCount);
								searchedEntriesSet.add(entry);
							}
						}
						
					} else {
						int matchCount = entry.matchesSearchQuery(eventState, originalQuery);
						sortedEntriesMatchingNumber.put(entry, matchCount);
						searchedEntriesSet.add(entry);
					}
				}
				// Entries come from a HashMap, so the order among equal scores is not fixed from
				// one search to the next.
				List<UIEventEntry> sortedEntriesMatchingNumberList =
				sortedEntriesMatchingNumber.entrySet().stream()
				    .sorted((e1, e2) -> Integer.compare(e2.getValue(), e1.getValue()))
				    .map(Map.Entry::getKey)
				    .collect(Collectors.toList());
				
				// After sorting by match count, move the entry last selected for this number to the front of the list
				if (sortedEntriesMatchingNumberList.size() > 1) {
					UIEventEntry lastEntryForVNum = eventState.lastSelectedByNumber.get(number);
					if (lastEntryForVNum != null && sortedEntriesMatchingNumberList.remove(lastEntryForVNum)) {
						sortedEntriesMatchingNumberList.add(0, lastEntryForVNum);
					}
				}
				
				for (UIEventEntry matchedEntry : sortedEntriesMatchingNumberList) {
					searchingEntries.add(new UIEventEntryReadable(matchedEntry));
				}
				
			}
			
			
			// This fallback also runs when a number parsed but the class filter removed every
			// match.
			if (number == null || searchingEntries.isEmpty()) { // Nothing was found matching the vehicle number, or no number was parsed. Fall back to searching by more than just the number (e.g. text tokens)
				// 3) Entries matching full query
				
				Map<UIEventEntry, Integer> sortedEntriesMatchingText = new HashMap<>();
				for (UIEventEntry entry : eventState.entries) {
					int matchCount = entry.matchesSearchQuery(eventState, originalQuery);
					// Only entries scoring above zero are listed, and the set keeps any entry from
					// being added twice.
					if (matchCount > 0 && searchedEntriesSet.add(entry)) {
						sortedEntriesMatchingText.put(entry, matchCount);
					}
				}
				List<UIEventEntry> sortedEntriesMatchingTextList =
				sortedEntriesMatchingText.entrySet().stream()
				    .sorted((e1, e2) -> Integer.compare(e2.getValue(), e1.getValue()))
				    .map(Map.Entry::getKey)
				    .collect(Collectors.toList());
				
				for (UIEventEntry matchedEntry : sortedEntriesMatchingTextList) {
					searchingEntries.add(new UIEventEntryReadable(matchedEntry));
				}
			}
			
			// The top result is preselected and the class selector follows it, so Enter right
			// after typing picks the best match.
			if (!searchingEntries.isEmpty()) {
				entriesListView.getSelectionModel().select(searchingEntries.get(0));
				selectedEntry = searchingEntries.get(0).entry;
				updateClassComboBoxSelection();
			}
		});
		
		// Set placeholder for shown entries
		Label entriesListViewPlaceholder = new Label();
		entriesListViewPlaceholder.setText(START_TYPING_MESSAGE);
		entriesListView.setPlaceholder(entriesListViewPlaceholder);
		
		// Setup class ComboBox
		setupClassComboBox();
		
		// Create the class selector row
		Label classLabel = new Label("Override Entry Class:");
		HBox classRow = new HBox(10, classLabel, classComboBox);
		classRow.setPadding(new Insets(10, 0, 0, 0)); // Add top padding for spacing
		classRow.setAlignment(Pos.CENTER_LEFT);
		
		contentVBox.getChildren().addAll(searchTextField, entriesListView);

		// Add shortcuts for buttons and link them
		selectButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.ENTER), "Select", () -> {
			
			MultipleSelectionModel<UIEventEntryReadable> selectionModel = entriesListView.getSelectionModel();
			if (selectionModel == null) return;
			
			int selectedIndex = selectionModel.getSelectedIndex();
			// A selected index of -1 means no row is selected.
			if (selectedIndex < 0 || selectedIndex >= searchingEntries.size()) return; // Catch nothing being selected
			
			UIEventEntryReadable selectedEntryWrapper = searchingEntries.get(selectedIndex);
			
			if (selectedEntryWrapper != null) {
				UICompClass compClass = classComboBox.getValue();
				// Keeping the entry's own class means no class override is applied
				if (compClass != null && compClass.getId().equals(selectedEntryWrapper.entry.getCompClassId()) && !ADD_NEW_CLASS_OPTION.equals(compClass.getName())) {
					compClass = null;
				}
				Integer vehicleNumber = selectedEntryWrapper.entry.getVehicleNumber();
				if (vehicleNumber != null) {
					// This is remembered so the next search for this number lists this entry
					// first.
					eventState.lastSelectedByNumber.put(vehicleNumber, selectedEntryWrapper.entry);
				}
				// The stage is closed before the callback runs.
				StageCloseManager.close(stage);
				callback.call(selectedEntryWrapper.entry, compClass);
			}
		});
		Button cancelButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.ESCAPE), "Cancel", () -> {
			StageCloseManager.close(stage);
			// Cancel reports null for both entry and class.
			callback.call(null, null);
		});
		
		shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.UP), "Up", () -> {
			int curIndex = entriesListView.getSelectionModel().getSelectedIndex();
			// Up on the first row hands focus back to the search field.
			if (curIndex == 0) {
				searchTextField.requestFocus(); // Focus search bar when up arrow is pressed while at top of entries list.
				return;
			}
			
			// While the list itself has focus, arrow keys are left to the ListView's own
			// navigation.
			if (entriesListView.isFocused()) {
				return;
			}
			
			if (searchingEntries.size() > 1 && curIndex > 0) {
				entriesListView.getSelectionModel().select(curIndex - 1);
				entriesListView.requestFocus();
				// Update the class selector based on the entry selected by keyboard navigation
				selectedEntry = searchingEntries.get(curIndex - 1).entry;
				updateClassComboBoxSelection();
			}
		}));
		shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.DOWN), "Down", () -> {
			if (entriesListView.isFocused()) {
				return;
			}
			int curIndex = entriesListView.getSelectionModel().getSelectedIndex();
			if (searchingEntries.isEmpty() || curIndex > searchingEntries.size() - 1) {
				return;
			}
			
			// If they're on the search bar and they hit down, take then immediately to the first entry.
			// If they were already on result row 1 and they hit down, take then immediately to row 2.
		    int targetIndex = searchTextField.isFocused() ? curIndex : curIndex + 1;
			// The index is clamped so Down on the last row stays there.
			int clampedIndex = Math.max(0, Math.min(targetIndex, searchingEntries.size() - 1));
			entriesListView.getSelectionModel().select(clampedIndex);
			entriesListView.requestFocus();
			// Update the class selector based on the entry selected by keyboard navigation
			selectedEntry = searchingEntries.get(clampedIndex).entry;
			updateClassComboBoxSelection();
		}));
		
		// Listen for selection changes in the ListView
		entriesListView.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
			if (newSelection != null) {
				selectedEntry = newSelection.entry;
				updateClassComboBoxSelection();
			}
		});

		hbox.getChildren().addAll(selectButton, cancelButton);
		vbox.getChildren().addAll(classRow, hbox);

		stage.setTitle("Select Entry");
		stage.setScene(scene);
		
		// The static reference keeps pointing at this dialog after it closes, so callers should
		// check isShowing.
		mostRecentInstance = this;
		
		stage.show();
		
		// Centering is deferred until after the stage has been shown and sized.
		Platform.runLater(stage::centerOnScreen);
	}
	
	public EntryPromptDialog(EventState eventState, Callback<UIEventEntry> callback) {
		// In this overload any class override is discarded.
		this(eventState, (entry, compClass) -> callback.call(entry));
	}
	
	private void setupClassComboBox() {
		// Create observable list with "Add New..." option first
		ObservableList<UICompClass> items = FXCollections.observableArrayList();
		
		// Add "Add New..." option
		items.add(new UICompClass(new CreateCompClassSchema().nameShort("NEW").name(ADD_NEW_CLASS_OPTION), ID.createLocal()));
		
		// Add existing compClasses
		items.addAll(eventState.compClasses);
		
		classComboBox.setItems(items);
		
		// Set up string converter to display class names
		classComboBox.setConverter(new StringConverter<UICompClass>() {
			@Override
			public String toString(UICompClass compClass) {
				if (compClass == null) return "";
				if (Objects.equals(compClass.getName(), ADD_NEW_CLASS_OPTION)) return ADD_NEW_CLASS_OPTION;
				return compClass.getNameShort() + " - " + compClass.getName();
			}
			
			@Override
			public UICompClass fromString(String string) {
				// This won't be used since our combo box is not editable
				return null;
			}
		});
		
		// Listen for selection changes to handle "Add New..."
		classComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
			// Choosing the "Add New..." item opens the add window instead of setting an override.
			// If that window is cancelled, the selection is restored so the placeholder does not
			// stay chosen.
			if (newSelection != null && Objects.equals(newSelection.getName(), ADD_NEW_CLASS_OPTION)) {
				// Open AddClassWindow
				AddClassWindow addClassWindow = new AddClassWindow(eventState, newClass -> {
					if (newClass != null) {
						// Add the new class to the combo box and select it
						classComboBox.getItems().add(newClass);
						classComboBox.setValue(newClass);
					} else {
						// User cancelled, reset to selected entry's class or null
						if (selectedEntry != null) {
							updateClassComboBoxSelection();
						} else {
							classComboBox.getSelectionModel().clearSelection();
						}
					}
				});
				addClassWindow.showWindow();
			}
		});
		
		// Set preferred width
		classComboBox.setPrefWidth(250);
	}
	
	private void updateClassComboBoxSelection() {
		// With no selected entry, the current class selection is left as it is.
		if (selectedEntry != null) {
			ID entryCompClassId = selectedEntry.getCompClassId();
			if (entryCompClassId != null) {
				// Find and select the matching class
				for (UICompClass compClass : classComboBox.getItems()) {
					if (Objects.equals(compClass.getId(), entryCompClassId)) {
						classComboBox.setValue(compClass);
						return;
					}
				}
			}
			// No class ID or no matching class, clear selection
			classComboBox.getSelectionModel().clearSelection();
		}
	}
	
	public static EntryPromptDialog getMostRecentInstance() {
		return mostRecentInstance;
	}
	
	public boolean isShowing() {
		return stage != null && stage.isShowing();
	}
	
	// Accessor methods
	public TextField getSearchTextField() {
		return searchTextField;
	}
	
	public Button getSelectButton() {
		return selectButton;
	}
	
	public ListView<UIEventEntryReadable> getEntriesListView() {
		return entriesListView;
	}
	
	public ObservableList<UIEventEntryReadable> getSearchingEntries() {
		return searchingEntries;
	}
	
	// Wrapper class for UIEventEntry to provide better toString() output
	private class UIEventEntryReadable {
		UIEventEntry entry;
		
		public UIEventEntryReadable(UIEventEntry entry) {
			this.entry = entry;
		}

		@Override
		public String toString() {
			// The text is built at render time against today's date.
			return this.entry.toReadable(eventState, true, true, LocalDate.now());
		}
	}
}
