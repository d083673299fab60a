package com.dormerix.timer.windows;

import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.WindowState;
import com.dormerix.timer.ui.Durations;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * A large display of the last time (toolbar "Last Time Window"): the car number, driver, class,
 * run number and time with penalties of the newest run that has a time. It follows every app
 * event. Shown from the constructor; saved and restored with the window layout.
 */
public class LastTimeWindow {
    private final EventState eventState;
    private final Label numberLabel = new Label();
    private final Label nameLabel = new Label();
    private final Label classLabel = new Label();
    private final Label timeLabel = new Label();

    public LastTimeWindow(EventState eventState) {
        this(eventState, null);
    }

    /**
     * With a null window info the stage opens maximized.
     */
    public LastTimeWindow(EventState eventState, WindowState.WindowInfo info) {
        this.eventState = eventState;

        numberLabel.setFont(Font.font("Arial", FontWeight.BOLD, 96));
        nameLabel.setFont(Font.font("Arial", FontWeight.BOLD, 48));
        classLabel.setFont(Font.font("Arial", 36));
        timeLabel.setFont(Font.font("Arial", FontWeight.BOLD, 120));

        VBox root = new VBox(20, numberLabel, nameLabel, classLabel, timeLabel);
        root.setAlignment(Pos.CENTER);
        LiveWindows.show(new Scene(root, 860, 480), "Last Time - " + eventState.event.toString(), info,
                WindowState.WindowType.LAST_TIME, this::render);
    }

    private void render() {
        UIRunResult last = findLastTimedRun();
        if (last == null) {
            numberLabel.setText("");
            nameLabel.setText("No times yet");
            classLabel.setText("");
            timeLabel.setText("");
            return;
        }

        UIEventEntry entry = last.getEntry(eventState);
        UICompClass compClass = eventState.getCompClass(last.getCompClassId() != null ? last.getCompClassId() : entry != null ? entry.getCompClassId() : null);
        numberLabel.setText(entry != null && entry.getVehicleNumberDisplay() != null ? "#" + entry.getVehicleNumberDisplay() : "");
        nameLabel.setText(entry != null ? entry.getNames(eventState).trim() : "(no entry)");
        String run = last.getRunNumber() != null ? "Run " + last.getRunNumber() : "";
        classLabel.setText(compClass != null ? (compClass.getName() + " " + run).trim() : run);
        timeLabel.setText(last.humanReadableDuration(eventState, true, Durations.Format.SingleNumber));
    }

    /**
     * The timed run (not tossed) taken last, or null. Runs are ordered by when, so a car still on
     * course does not hide the time of the car ahead of it.
     */
    private UIRunResult findLastTimedRun() {
        UIRunResult last = null;
        for (UIRunResult run : eventState.runResults) {
            if (run.getDurationMs() == null || run.isTossed()) {
                continue;
            }
            if (last == null || run.getWhenMS() >= last.getWhenMS()) {
                last = run;
            }
        }
        return last;
    }
}
