/*
 * Shows an event's results in a window whose table is rebuilt whenever a filter changes or any
 * event-bus event arrives. The constructor fills a TimingTableConfig with defaults and hands it to
 * a ResultsFilter at the top. The filter calls renderTable on changes, and renderTable asks
 * ResultsDisplayBuilder for new tables and puts them in the centre. Between rebuilds, a 200 ms
 * Timeline ticks only the live cells of the most recent tables. A background Timer hides the
 * filter bar after five seconds without mouse movement, and mouse movement shows it again. A
 * full-screen flag is kept in step with the stage, and closing the window stops the bus
 * subscription, the window tracking and both timers.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.ResultsDisplayBuilder;
import com.dormerix.timer.state.WindowState;
import com.dormerix.timer.state.WindowStateManager;
import com.dormerix.timer.ui.ResultsFilter;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.util.Duration;

public class ResultsWindow {
	private final MainWindow mainWindow;
	private final EventState eventState;
	private final Scene scene;
	private final BorderPane root;
	/**
	 * Package-private and shared with the ResultsFilter, which receives this same instance.
	 */
	final TimingTableConfig timingTableConfig = new TimingTableConfig();
	/**
	 * Written on the FX thread by the mouse handler and read by the auto-hide timer thread.
	 */
	private long lastMouseMoveTime;
	private final Button toggleFSButton;
	private boolean isFullScreen;
	private ResultsFilter resultsFilter;
	private final Stage stage;
	private ResultsDisplayBuilder.ResultsTables resultsTables;
	private final Timeline liveTimeTimer;
	/**
	 * When null, the results are not limited to a selection of runs; this also decides the title
	 * suffix below.
	 */
	private final Set<ID> allowedRunResultIds;

	public ResultsWindow(MainWindow mainWindow, EventState eventState) {
		this(mainWindow, eventState, null, null);
	}
	public ResultsWindow(MainWindow mainWindow, EventState eventState, WindowState.WindowInfo wi) {
		this(mainWindow, eventState, wi, null);
	}
	public ResultsWindow(MainWindow mainWindow, EventState eventState, Set<ID> allowedRunResultIds) {
		this(mainWindow, eventState, null, allowedRunResultIds);
	}
	public ResultsWindow(MainWindow mainWindow, EventState eventState, WindowState.WindowInfo wi, Set<ID> allowedRunResultIds) {
		this.mainWindow = mainWindow;
		this.eventState = eventState;
		this.allowedRunResultIds = allowedRunResultIds;
        // Create the window and apply state if available
        stage = StageProvider.createStage();
        // Set up the UI
        HBox bottomButtons = new HBox(10);
        root = new BorderPane();
        scene = new Scene(root, 860, 480);
        HBox.setHgrow(new Region(), Priority.ALWAYS);
        root.setBottom(bottomButtons);
        // For example, a set of 3 IDs gives " - Selection (3 runs)", and null gives an empty
        // suffix.
        String titleSuffix = allowedRunResultIds != null ? (" - Selection (" + allowedRunResultIds.size() + " runs)") : "";
        stage.setTitle("Sideways Data - Results - " + eventState.event.toString() + titleSuffix);
        stage.setScene(scene);
        stage.show();
        if (wi == null) Platform.runLater(stage::centerOnScreen);
        // Apply the window state after showing
        if (wi != null) {
            stage.setX(wi.x);
            stage.setY(wi.y);
            stage.setWidth(wi.width);
            stage.setHeight(wi.height);
			stage.setMaximized(wi.maximized);
            // The flag is seeded from the saved state so that the first toggle switches away from
            // the restored mode.
            isFullScreen = wi.fullScreen;
            stage.setFullScreen(wi.fullScreen);
        } else {
            stage.setMaximized(true);
        }
		WindowStateManager.getInstance().trackWindow(stage, WindowState.WindowType.RESULTS); // starts tracking the window
		// Create the buttons
		toggleFSButton = new Button("Full Screen");
		// Create the close button
		final Button closeButton = new Button("Close");
		// Create the results config
		timingTableConfig.sorts = new ArrayList<>(0);
		timingTableConfig.shouldScoreByDay = true;
		timingTableConfig.showPlace = true;
		timingTableConfig.showPlaceDiff = true;
		timingTableConfig.ignoreNoTime = true;
		// Create the results filter
		resultsFilter = new ResultsFilter(timingTableConfig, eventState, this::renderTable);
		resultsFilter.setPadding(new Insets(10d));
		resultsFilter.addTopRowNodes(toggleFSButton, closeButton);
		root.setTop(resultsFilter);
		// Set up the auto hide
		lastMouseMoveTime = System.currentTimeMillis();
		// A daemon Timer, so this thread does not keep the JVM alive.
		Timer autoHideTimer = new Timer(true);
		autoHideTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The check runs every 5000 ms from time 0, so hiding can lag. If the mouse last
				// moved at 0.1 s, the check at 5 s sees 4.9 s and keeps the bar, and the check at
				// 10 s sees 9.9 s and hides it.
				if (System.currentTimeMillis() - lastMouseMoveTime < 5000) {
					// The visibility change itself is queued with runLater onto the FX thread, and
					// only when the state actually differs.
					if (!resultsFilter.isVisible()) {
						Platform.runLater(() -> resultsFilter.setVisible(true));
                    }
				} else {
					if (resultsFilter.isVisible()) {
						Platform.runLater(() -> resultsFilter.setVisible(false));
                    }
				}
            }
		}, 0L, 5000L);
		scene.setOnMouseMoved(event -> {
			lastMouseMoveTime = System.currentTimeMillis();
			resultsFilter.setVisible(true);
		});
		// Set up the full screen button
		toggleFSButton.setOnAction(event -> {
			// The flag is flipped before the stage is changed; the listener below then re-reads
			// the real state, which covers leaving full screen by other means such as Escape.
			isFullScreen = !isFullScreen;
			setFSButtonText();
			stage.setFullScreen(isFullScreen);
        });
		stage.fullScreenProperty().addListener(observable -> {
			isFullScreen = stage.isFullScreen();
			setFSButtonText();
		});
		// Set up the event callback and the live timer
		Callback<AppEvent> eventCallback = event -> renderTable();
		// Five ticks a second refresh the live cells without rebuilding the tables.
		liveTimeTimer = new Timeline(new KeyFrame(Duration.millis(200), event -> refreshLiveTimes()));
		liveTimeTimer.setCycleCount(Timeline.INDEFINITE);
		// Set up the close button
		closeButton.setOnAction(event -> {
			GlobalState.getInstance().eventBus.unsubscribe(eventCallback);
			WindowStateManager.getInstance().untrackWindow(stage);
			liveTimeTimer.stop();
			StageCloseManager.close(stage);
		});
		StageCloseManager.addCloseListener(stage, s -> {
			GlobalState.getInstance().eventBus.unsubscribe(eventCallback);
			WindowStateManager.getInstance().untrackWindow(stage);
			liveTimeTimer.stop();
			// Cancelling ends the background timer thread for this window.
			autoHideTimer.cancel();
		});
		// Add event listener
		renderTable();
		GlobalState.getInstance().eventBus.subscribe(eventCallback);
		liveTimeTimer.play();
    }

	private void setFSButtonText() {
		if (isFullScreen) {
			toggleFSButton.setText("Exit Full Screen");
        } else {
			toggleFSButton.setText("Full Screen");
        }
    }

	private void renderTable() {
		// Each call replaces resultsTables, so live ticking always works on the tables currently
		// shown.
		resultsTables = ResultsDisplayBuilder.build(mainWindow, eventState, timingTableConfig, resultsFilter, allowedRunResultIds);
		root.setCenter(resultsTables.ui);
    }

	private void refreshLiveTimes() {
		// The null check covers ticks that arrive before the first render.
		if (resultsTables != null) resultsTables.tickLiveCells();
    }

	public Stage getStage() {
		return stage;
    }
}
