/*
 * Builds a modal window that lists the log actions touching one run result or one entry. A caller
 * constructs it with the event state and a title, then calls showForRunResult or showForEntry.
 * Each of those methods clears the shared table data and replays the event's log through
 * LogReader. It keeps the events its predicate accepts and numbers them in log order, then shows
 * and centers the stage, so one instance can be shown again for another target.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageProvider;
import com.dormerix.timer.fs.LogReader;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Window that displays the history of actions applied to a specific UIRunResult or UIEventEntry.
 * Scans through the event's log with a LogReader to show all relevant actions in a table format.
 */
public class HistoryWindow {
	
	private final EventState eventState;
	private final Stage stage;
	private final TableView<HistoryEntry> historyTable;
	/**
	 * Backing list for the table; both show methods clear and refill it, so rows from an earlier
	 * call never linger.
	 */
	private final ObservableList<HistoryEntry> historyData = FXCollections.observableArrayList();

	private final DateTimeFormatter timeFormatter = 
		DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public HistoryWindow(EventState eventState, String title) {
		this.eventState = eventState;
		
		// Create the stage
		stage = StageProvider.createStage();
		stage.setTitle(title);
		stage.setWidth(800);
		stage.setHeight(600);
		
		// Create the table
		historyTable = new TableView<>();
		historyTable.setItems(historyData);
		
		// Create columns
		TableColumn<HistoryEntry, String> sequenceColumn = new TableColumn<>("Sequence");
		// The column titled Sequence reads the timestamp property, which holds the "#0001"-style
		// order label built in the show methods, not a clock time. PropertyValueFactory finds it
		// through the getTimestamp getter by name.
		sequenceColumn.setCellValueFactory(new PropertyValueFactory<>("timestamp"));
		sequenceColumn.setPrefWidth(100);
		
		TableColumn<HistoryEntry, String> actionColumn = new TableColumn<>("Action");
		actionColumn.setCellValueFactory(new PropertyValueFactory<>("action"));
		actionColumn.setPrefWidth(150);
		
		TableColumn<HistoryEntry, String> detailsColumn = new TableColumn<>("Details");
		detailsColumn.setCellValueFactory(new PropertyValueFactory<>("details"));
		detailsColumn.setPrefWidth(550);
		
		historyTable.getColumns().addAll(sequenceColumn, actionColumn, detailsColumn);
		
		// Create layout
		VBox vbox = new VBox(10);
		vbox.setPadding(new Insets(10));
		
		Label titleLabel = new Label(title);
		titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 16px;");
		
		Button closeButton = new Button("Close");
		closeButton.setOnAction(e -> stage.close());
		
		vbox.getChildren().addAll(titleLabel, historyTable, closeButton);
		VBox.setVgrow(historyTable, Priority.ALWAYS);
		
		Scene scene = new Scene(vbox);
		stage.setScene(scene);
		
		StageProvider.configureAsModal(stage);
	}
	
	/**
	 * Shows the history for a specific UIRunResult
	 */
	public void showForRunResult(UIRunResult uiRunResult) {
		historyData.clear();
		
		// Matches are gathered in a local list and added to historyData in one call, so the table
		// sees a single change instead of one per log event.
		List<HistoryEntry> entries = new ArrayList<>();
		ID targetRunResultId = uiRunResult.getId();
		ID targetEntryId = uiRunResult.getEntryId();
		final int[] sequenceCounter = {1}; // Sequentially increasing from 1 to show the order of history
		
		LogReader.forEvent(eventState).processEvents(event -> {
			if (isEventRelatedToRunResult(event, targetRunResultId, targetEntryId)) {
                // The counter lives in a one-element array because the lambda may only capture
                // effectively final locals. It advances only on accepted events, so rows are
                // numbered consecutively: the third match becomes "#0003". Past 9999 the label
                // simply grows to five digits.
                String timestamp = String.format("#%04d", sequenceCounter[0]++);
				String action = getActionDescription(event.type);
				String details = event.toReadable(eventState);
				
				entries.add(new HistoryEntry(timestamp, action, details));
			}
		});
		
		historyData.addAll(entries);
		stage.show();
		// Centering is deferred to a later FX pulse so it uses the size the stage has once shown.
		Platform.runLater(stage::centerOnScreen);
	}
	
	/**
	 * Shows the history for a specific UIEventEntry
	 */
	public void showForEntry(UIEventEntry uiEventEntry) {
		historyData.clear();
		
		List<HistoryEntry> entries = new ArrayList<>();
		ID targetEntryId = uiEventEntry.getId();
		final int[] sequenceCounter = {1}; // Sequentially increasing from 1 to show the order of history
		
		LogReader.forEvent(eventState).processEvents(event -> {
			if (isEventRelatedToEntry(event, targetEntryId)) {
                String timestamp = String.format("#%04d", sequenceCounter[0]++);
				String action = getActionDescription(event.type);
				String details = event.toReadable(eventState);
				
				entries.add(new HistoryEntry(timestamp, action, details));
			}
		});
		
		historyData.addAll(entries);
		stage.show();
		Platform.runLater(stage::centerOnScreen);

	}
	
	/**
	 * Run results match only by their own ID. Penalties match if they belong to this run result or
	 * to its entry at all, so entry-wide penalties also show in a single run's history. EditEntry
	 * is included, but AddEntry and DeleteEntry are not; every other type is rejected.
	 */
	private boolean isEventRelatedToRunResult(AppEvent event, ID runResultId, ID entryId) {
		switch (event.type) {
			case AddRunResult:
			case EditRunResult:
			case DeleteRunResult:
				return event.uiRunResult != null && Objects.equals(event.uiRunResult.getId(), runResultId);
			case AddPenalty:
			case EditPenalty:
			case DeletePenalty:
				return event.uiPenalty != null && (Objects.equals(event.uiPenalty.getRunResultId(), runResultId)
						|| Objects.equals(event.uiPenalty.getEntryId(), entryId));
			case EditEntry:
				return event.uiEventEntry != null && Objects.equals(event.uiEventEntry.getId(), entryId);
			default:
				return false;
		}
	}
	
	/**
	 * Accepts every run-result and penalty event whose entry ID matches, plus adding, editing or
	 * deleting the entry itself; all other event types are rejected.
	 */
	private boolean isEventRelatedToEntry(AppEvent event, ID entryId) {
		switch (event.type) {
			case AddRunResult:
			case EditRunResult:
			case DeleteRunResult:
				return event.uiRunResult != null && Objects.equals(event.uiRunResult.getEntryId(), entryId);
			case AddPenalty:
			case EditPenalty:
			case DeletePenalty:
				return event.uiPenalty != null && Objects.equals(event.uiPenalty.getEntryId(), entryId);
		    case EditEntry:
		    case AddEntry:
		    case DeleteEntry:
				return event.uiEventEntry != null && Objects.equals(event.uiEventEntry.getId(), entryId);
			default:
				return false;
		}
	}
	
	/**
	 * Maps each log event type to a short label for the Action column. Any type without a case
	 * falls back to the enum's toString text.
	 */
	private String getActionDescription(AppEvent.AppEventType type) {
		switch (type) {
			case AddRunResult:
				return "Add Time";
			case EditRunResult:
				return "Edit Time";
			case DeleteRunResult:
				return "Delete Time";
			case AddPenalty:
				return "Add Penalty";
			case EditPenalty:
				return "Edit Penalty";
			case DeletePenalty:
				return "Delete Penalty";
			case EditEntry:
				return "Edit Entry";
			case AddEntry:
				return "Add Entry";
			case DeleteEntry:
				return "Delete Entry";
			default:
				return type.toString();
		}
	}
	
	/**
	 * Simple data class for table entries
	 */
	public static class HistoryEntry {
		private final String timestamp;
		private final String action;
		private final String details;
		
		public HistoryEntry(String timestamp, String action, String details) {
			this.timestamp = timestamp;
			this.action = action;
			this.details = details;
		}
		
		/**
		 * These getter names must match the property strings given to PropertyValueFactory
		 * ("timestamp", "action", "details"). Renaming one leaves its column blank rather than
		 * failing at compile time.
		 */
		public String getTimestamp() { return timestamp; }
		public String getAction() { return action; }
		public String getDetails() { return details; }
	}
}
