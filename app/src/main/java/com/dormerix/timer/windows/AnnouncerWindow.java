package com.dormerix.timer.windows;

import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.WindowState;
import com.dormerix.timer.ui.Durations;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * A read-only view for the announcer (toolbar "Announcer Window"): the latest timed runs, newest
 * first, with car number, driver, class, vehicle, run number and time with penalties. It follows
 * every app event. Shown from the constructor; saved and restored with the window layout.
 */
public class AnnouncerWindow {
    private static final int RUNS_SHOWN = 30;

    private final EventState eventState;
    private final TableView<UIRunResult> tableView = new TableView<>();

    public AnnouncerWindow(EventState eventState) {
        this(eventState, null);
    }

    /**
     * With a null window info the stage opens maximized.
     */
    public AnnouncerWindow(EventState eventState, WindowState.WindowInfo info) {
        this.eventState = eventState;

        tableView.getColumns().add(column("Car", run -> {
            UIEventEntry entry = run.getEntry(eventState);
            return entry != null && entry.getVehicleNumberDisplay() != null ? "#" + entry.getVehicleNumberDisplay() : "";
        }));
        tableView.getColumns().add(column("Driver", run -> {
            UIEventEntry entry = run.getEntry(eventState);
            return entry != null ? entry.getNames(eventState).trim() : "";
        }));
        tableView.getColumns().add(column("Class", run -> {
            UIEventEntry entry = run.getEntry(eventState);
            UICompClass compClass = eventState.getCompClass(run.getCompClassId() != null ? run.getCompClassId() : entry != null ? entry.getCompClassId() : null);
            return compClass != null ? compClass.getName() : "";
        }));
        tableView.getColumns().add(column("Vehicle", run -> {
            UIEventEntry entry = run.getEntry(eventState);
            return entry != null ? entry.getDisplayVehicle(eventState) : "";
        }));
        tableView.getColumns().add(column("Run", run -> run.getRunNumber() != null ? run.getRunNumber().toString() : ""));
        tableView.getColumns().add(column("Time", run -> run.humanReadableDuration(eventState, true, Durations.Format.SingleNumber)));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        tableView.setStyle("-fx-font-size: 20px;");

        LiveWindows.show(new Scene(tableView, 860, 480), "Announcer - " + eventState.event.toString(), info,
                WindowState.WindowType.ANNOUNCER, this::render);
    }

    static private TableColumn<UIRunResult, String> column(String title, Function<UIRunResult, String> value) {
        TableColumn<UIRunResult, String> column = new TableColumn<>(title);
        column.setCellValueFactory(data -> new SimpleStringProperty(value.apply(data.getValue())));
        column.setSortable(false);
        return column;
    }

    /**
     * The newest timed runs that are not tossed, by when.
     */
    private void render() {
        List<UIRunResult> runs = new ArrayList<>();
        for (UIRunResult run : eventState.runResults) {
            if (run.getDurationMs() != null && !run.isTossed()) {
                runs.add(run);
            }
        }
        runs.sort(Comparator.comparingLong(UIRunResult::getWhenMS).reversed());
        tableView.getItems().setAll(runs.subList(0, Math.min(RUNS_SHOWN, runs.size())));
        // Rows that stay the same object still show changed times and penalties.
        tableView.refresh();
    }
}
