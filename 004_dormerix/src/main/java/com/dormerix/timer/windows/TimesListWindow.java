/*
 * Opens a window that shows an event's run times in a TimesTable and keeps it current while the
 * window is open. The constructor builds the stage and table, restores a saved size and position
 * or maximizes the window, then registers it with WindowStateManager. It subscribes a callback to
 * the global event bus that redraws the table from the shared EventState on every event. Closing
 * the stage unsubscribes that callback, detaches the table from the TimingManager, stops its live
 * timer and stops tracking the window.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.WindowState;
import com.dormerix.timer.state.WindowStateManager;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

public class TimesListWindow {
	private final EventState eventState;
	private final TimesTable timesTable;
	private final Stage stage;

	public TimesListWindow(TimingManager timingManager, EventState state) {
		this(timingManager, state, null);
	}

	public TimesListWindow(TimingManager timingManager, EventState state, WindowState.WindowInfo wi) {
        this.eventState = state;
		// Create the window and apply state if available
        stage = StageProvider.createStage();
		// Set up the UI
		HBox bottomButtons = new HBox(10);
		BorderPane root = new BorderPane();
		Scene scene = new Scene(root, 860, 480);
		// Create the times table
		timesTable = new TimesTable(timingManager, scene, state);
		HBox.setHgrow(new Region(), Priority.ALWAYS);
		root.setCenter(timesTable);
		root.setBottom(bottomButtons);
		stage.setTitle("Sideways Data - Times List - " + state.event.toString());
		stage.setScene(scene);
		stage.show();
		// Centering is queued with runLater only when there is no saved state, so it runs after
		// the window has been shown.
		if (wi == null) Platform.runLater(stage::centerOnScreen);
        // Apply the window state after showing
        if (wi != null) {
            stage.setX(wi.x);
            stage.setY(wi.y);
            stage.setWidth(wi.width);
            stage.setHeight(wi.height);
			stage.setMaximized(wi.maximized);
            stage.setFullScreen(wi.fullScreen);
        } else {
            stage.setMaximized(true);
        }
		// Tracking starts only after the saved or default geometry has been applied.
		WindowStateManager.getInstance().trackWindow(stage, WindowState.WindowType.TIMES_LIST);
		// Set up the close handler
		StageCloseManager.addCloseListener(stage, s -> {
			// Detaching the table here keeps the TimingManager from holding on to a table whose
			// window is gone.
			timingManager.removeTable(timesTable);
			timesTable.stopLiveTimer();
			WindowStateManager.getInstance().untrackWindow(stage);
		});
		// Add event listener
		Callback<AppEvent> eventCallback = event -> {
			// Every event type redraws the table; the switch below only decides whether to scroll
			// as well.
			renderTable();
			switch (event.type) {
				case AddRunResult:
				case DeleteRunResult:
				case EditRunResult:
					if (timesTable.enableAutoScroll) {
						// The scroll is queued with runLater rather than run inside the callback,
						// and it happens only for added, deleted or edited run results while
						// auto-scroll is on.
						Platform.runLater(() -> timingManager.scrollTo(event.uiRunResult));
					}
					break;
				default:
					break;
			}
		};
		renderTable();
		GlobalState.getInstance().eventBus.subscribe(eventCallback);
		// This second close listener drops the subscription so a closed window no longer receives
		// bus events.
		StageCloseManager.addCloseListener(stage, s -> GlobalState.getInstance().eventBus.unsubscribe(eventCallback));
		// On first display with auto-scroll on, the view starts at the newest rows at the bottom.
		if (timesTable.enableAutoScroll) {
			timesTable.scrollBottom();
		}
	}

	private void renderTable() {
		timesTable.update(eventState);
	}

	public Stage getStage() {
		return stage;
	}
}
