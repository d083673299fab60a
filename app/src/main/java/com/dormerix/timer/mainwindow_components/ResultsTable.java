package com.dormerix.timer.mainwindow_components;

import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.ResultsDisplayBuilder;
import com.dormerix.timer.ui.ResultsFilter;
import com.dormerix.timer.windows.BaseTable;
import com.dormerix.timer.windows.MainWindow;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * The main window's results view: the results window's filter bar and results, embedded. The
 * results are rebuilt on every update and every filter change.
 */
public class ResultsTable extends BaseTable {
    private final MainWindow mainWindow;
    private final TimingTableConfig timingTableConfig = new TimingTableConfig();
    private final StackPane resultsPane = new StackPane();
    private EventState eventState;
    private ResultsFilter resultsFilter;
    private ResultsDisplayBuilder.ResultsTables resultsTables;

    public ResultsTable(MainWindow mainWindow) {
        this.mainWindow = mainWindow;
        setPadding(new Insets(5));
        VBox.setVgrow(resultsPane, Priority.ALWAYS);

        // The same results config as the results window.
        timingTableConfig.sorts = new ArrayList<>(0);
        timingTableConfig.shouldScoreByDay = true;
        timingTableConfig.showPlace = true;
        timingTableConfig.showPlaceDiff = true;
        timingTableConfig.ignoreNoTime = true;

        // Five live-time ticks per second, always to the tables currently shown.
        Timeline liveTimeTimer = new Timeline(new KeyFrame(Duration.millis(200), event -> {
            if (resultsTables != null) {
                resultsTables.tickLiveCells();
            }
        }));
        liveTimeTimer.setCycleCount(Timeline.INDEFINITE);
        liveTimeTimer.play();
    }

    /**
     * The filter bar lists the event's days and segments, so it is built again only for another
     * state; it keeps its choices in the config.
     */
    public void update(EventState eventState) {
        if (eventState != this.eventState) {
            this.eventState = eventState;
            this.resultsFilter = new ResultsFilter(timingTableConfig, eventState, this::render);
            getChildren().setAll(resultsFilter, resultsPane);
        }
        render();
    }

    private void render() {
        resultsTables = ResultsDisplayBuilder.build(mainWindow, eventState, timingTableConfig, resultsFilter, null);
        resultsPane.getChildren().setAll(resultsTables.ui);
    }

    /**
     * The table views currently shown, one per scored table. Call after update.
     */
    public List<TableView<?>> getTableViews() {
        return new ArrayList<>(resultsTables.tableViews);
    }

    /**
     * The results view has no shortcuts.
     */
    @Override
    public void setShortcutsEnabled(boolean enabled) {
    }

    @Override
    public Pane getToolbar() {
        return null;
    }
}
