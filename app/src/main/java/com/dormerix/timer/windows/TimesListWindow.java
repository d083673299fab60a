/*
 * Shows the event's run times in a TimesTable inside its own stage and keeps the table current
 * from the global event bus. The stage is shown first and then given the saved geometry if window
 * info is passed, or maximized and centered if not. It is then tracked for persistence. Three
 * registrations made here are undone on close: the table is removed from the timing manager,
 * tracking stops and the bus listener is unsubscribed.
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

import java.util.Timer;
import java.util.TimerTask;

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

    public TimesListWindow(TimingManager timingManager, EventState eventState) {
        // Passing null info opens the window maximized and centered instead of restoring saved
        // geometry.
        this(timingManager, eventState, null);
    }

    public TimesListWindow(TimingManager timingManager, EventState eventState, WindowState.WindowInfo info) {
        this.eventState = eventState;
        
        stage = StageProvider.createStage();

        HBox layoutBottom = new HBox(10);
        BorderPane root = new BorderPane();
        Scene scene = new Scene(root, 860, 480);

        // The same timing manager receives removeTable for this table when the stage closes.
        timesTable = new TimesTable(timingManager, scene, eventState);

        Region rightSpacer = new Region();
        HBox.setHgrow(rightSpacer, Priority.ALWAYS);

        root.setCenter(timesTable);
        root.setBottom(layoutBottom);

        stage.setTitle("Sideways Data - Times List - " + eventState.event.toString());
        stage.setScene(scene);
        stage.show();
        // Centering is queued for a later pulse, after show() has returned.
        if (info == null) Platform.runLater(stage::centerOnScreen);

        if (info != null) {
            stage.setX(info.x);
            stage.setY(info.y);
            stage.setWidth(info.width);
            stage.setHeight(info.height);
            // The maximized and full-screen flags are set after the stored bounds, so either flag,
            // when true, governs the on-screen size.
            stage.setMaximized(info.maximized);
            stage.setFullScreen(info.fullScreen);
        } else {
            stage.setMaximized(true);
        }

        // Track window for state persistence
        WindowStateManager.getInstance().trackWindow(stage, WindowState.WindowType.TIMES_LIST);

        // This listener and the unsubscribe registered below together undo what the constructor
        // set up.
        StageCloseManager.addCloseListener(stage, s -> {
            timingManager.removeTable(timesTable);
            WindowStateManager.getInstance().untrackWindow(stage);
        });

        // Every app event re-renders the whole table on a later pulse, after the table's own
        // add of the run. Only added, edited or deleted run results also scroll, and only when
        // auto-scroll is on.
        Callback<AppEvent> listener = event -> {
            Platform.runLater(this::renderTable);
            switch (event.type) {
            case DeleteRunResult:
            case AddRunResult:
            case EditRunResult:
                if (timesTable.enableAutoScroll) {
                    // Timer(true) runs on a daemon thread, so a pending scroll does not keep the
                    // JVM alive. The task returns to the FX thread through runLater. After the 100
                    // ms wait, the re-render queued above runs before the scroll.
                    Timer timer = new Timer(true);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Platform.runLater(() -> {
                                timingManager.scrollTo(event.uiRunResult);
                            });
                        }
                    }, 100);
                }
                break;
            }
        };

        // Renders once directly before subscribing, so the table shows current data without
        // waiting for an event.
        renderTable();
        GlobalState.getInstance().eventBus.subscribe(listener);
        StageCloseManager.addCloseListener(stage, s -> GlobalState.getInstance().eventBus.unsubscribe(listener));

        if (timesTable.enableAutoScroll) {
            // Only if auto-scroll is on at construction, the first view scrolls to the bottom row
            // after 300 ms, on the FX thread.
            Timer timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> {
                        timesTable.scrollBottom();
                    });
                }
            }, 300);
        }
    }

    private void renderTable() {
        timesTable.update(eventState);
    }

    /** Returns the underlying JavaFX Stage for this window. */
    public Stage getStage() {
        return stage;
    }
}
