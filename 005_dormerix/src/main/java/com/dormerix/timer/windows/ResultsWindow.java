/*
 * Shows one event's results in its own stage, with a filter bar on top and a results table in the
 * center. The table is rebuilt by renderTable when the filter calls back or when any event arrives
 * on the global event bus. Saved window info restores the stage's geometry; without it the stage
 * is centered and maximized. A daemon timer and a mouse-move handler show or hide the filter bar,
 * and each close path unsubscribes from the bus and stops tracking the stage.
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
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

public class ResultsWindow {
    private final MainWindow mainWindow;
    private final EventState eventState;
    private final Stage stage;
    private final Scene scene;
    private final BorderPane root;
    /**
     * The same config object goes to ResultsFilter and to every ResultsDisplayBuilder.build call,
     * so each rebuild reads the current settings.
     */
    final TimingTableConfig timingTableConfig = new TimingTableConfig();

    /**
     * The mouse handler writes this and the timer task reads it on every tick.
     */
    private long lastMouseMoveTime;
    private final Button toggleFSButton;
    /**
     * Both the toggle button and the stage's full-screen listener update this flag, so it also
     * follows exits the button did not start.
     */
    private boolean isFullScreen;
    private ResultsFilter resultsFilter;

    /**
     * A null window info means no saved geometry, so the stage opens centered and maximized.
     */
    public ResultsWindow(MainWindow mainWindow, EventState eventState) {
        this(mainWindow, eventState, null);
    }

    public ResultsWindow(MainWindow mainWindow, EventState eventState, WindowState.WindowInfo info) {
        this.mainWindow = mainWindow;
        this.eventState = eventState;
        this.stage = StageProvider.createStage();
        HBox centerBox = new HBox(10);

        root = new BorderPane();
        scene = new Scene(root, 860, 480);

        Region menuFiller = new Region();
        HBox.setHgrow(menuFiller, Priority.ALWAYS);
        root.setBottom(centerBox);

        stage.setTitle("Sideways Data - Results - " + eventState.event.toString());
        stage.setScene(scene);
        stage.show();
        // Centering goes through runLater, so it runs only after the current show call has
        // returned.
        if (info == null) Platform.runLater(stage::centerOnScreen);

        if (info != null) {
            stage.setX(info.x);
            stage.setY(info.y);
            stage.setWidth(info.width);
            stage.setHeight(info.height);
            stage.setMaximized(info.maximized);
            // The flag is set before setFullScreen so that the toggle button starts from the
            // restored state.
            isFullScreen = info.fullScreen;
            stage.setFullScreen(info.fullScreen);
        } else {
            stage.setMaximized(true);
        }

        WindowStateManager.getInstance().trackWindow(stage, WindowState.WindowType.RESULTS);

        toggleFSButton = new Button("Full Screen");
        Button closeButton = new Button("Close");
        // An empty sort list is set before ResultsFilter is built, because the filter receives
        // this config.
        timingTableConfig.sorts = new ArrayList<>(0);
        timingTableConfig.shouldScoreByDay = true;
        timingTableConfig.showPlace = true;
        timingTableConfig.showPlaceDiff = true;
        timingTableConfig.ignoreNoTime = true;
        // renderTable is passed as the filter's callback, so a filter change rebuilds the table.
        resultsFilter = new ResultsFilter(timingTableConfig, eventState, this::renderTable);
        resultsFilter.setPadding(new Insets(10));
        resultsFilter.getChildren().addAll(
                toggleFSButton,
                closeButton);
        root.setTop(resultsFilter);
        lastMouseMoveTime = System.currentTimeMillis();

        // Hide the filter bar after 5 seconds without mouse movement.
        Timer timer = new Timer(true);

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // If the mouse last moved 3 seconds ago, 3000 < 5000 and the bar stays shown. With
                // a 5-second period, the bar hides between 5 and 10 seconds after the last
                // movement.
                if (System.currentTimeMillis() - lastMouseMoveTime < 5000) {
                    if (!resultsFilter.isVisible()) {
                        // TimerTask runs off the JavaFX thread, so visibility changes are posted
                        // with runLater.
                        Platform.runLater(() -> resultsFilter.setVisible(true));
                    }
                } else {
                    if (resultsFilter.isVisible()) {
                        Platform.runLater(() -> resultsFilter.setVisible(false));
                    }
                }
            }
        }, 0, 5000);

        scene.setOnMouseMoved(e -> {
            lastMouseMoveTime = System.currentTimeMillis();
            // The bar is shown at once rather than at the next timer tick.
            resultsFilter.setVisible(true);
        });

        toggleFSButton.setOnAction(e -> {
            isFullScreen = !isFullScreen;
            setFSButtonText();
            stage.setFullScreen(isFullScreen);
        });
        // The listener also catches full-screen exits that do not come through the button and
        // resets the flag and label from the stage.
        stage.fullScreenProperty().addListener((InvalidationListener) obs -> {
            isFullScreen = stage.isFullScreen();
            setFSButtonText();
        });

        // The event's content is ignored; any bus event rebuilds the whole table.
        Callback<AppEvent> eventStateCallback = (e) -> {
            renderTable();
        };
        closeButton.setOnAction(e -> {
            GlobalState.getInstance().eventBus.unsubscribe(eventStateCallback);
            WindowStateManager.getInstance().untrackWindow(stage);
            StageCloseManager.close(stage);
        });
        // Unsubscribes, untracks and ends the timer on every close path, not just the Close button.
        StageCloseManager.addCloseListener(stage, s -> {
            GlobalState.getInstance().eventBus.unsubscribe(eventStateCallback);
            WindowStateManager.getInstance().untrackWindow(stage);
            timer.cancel();
        });
        // The first render happens before subscribing, so the table is filled without waiting for
        // an event.
        renderTable();
        GlobalState.getInstance().eventBus.subscribe(eventStateCallback);
    }

    private void setFSButtonText() {
        if (isFullScreen) {
            toggleFSButton.setText("Exit Full Screen");
        } else {
            toggleFSButton.setText("Full Screen");
        }
    }

    private void renderTable() {
        // Each render swaps in a freshly built node as the center, replacing the previous table.
        root.setCenter(ResultsDisplayBuilder.build(mainWindow, eventState, timingTableConfig, resultsFilter).ui);
    }

    public Stage getStage() {
        return stage;
    }
}
