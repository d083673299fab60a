/*
 * Counts entries per class in one pass: entries with no class id go into a separate counter, and
 * the rest are tallied by id in a map. Rows then follow the order of eventState.compClasses and
 * look up each class's count, with an optional no-class row and a total. The Close button and the
 * Escape shortcut both close the stage.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * Shows how many entries each class has (Tools > Entry Counts), in the event's class order, and
 * the total. Read-only; shown from the constructor.
 */
public class EntryCountsWindow {

    public EntryCountsWindow(EventState eventState) {
        Stage stage = StageProvider.createStage();
        VBox content = new VBox(10.0);
        content.setPadding(new Insets(20.0));

        Text title = new Text("Entries per Class");
        title.setFont(Font.font("Arial", FontWeight.BOLD, 16));

        // merge starts each class id at 1 and adds 1 for each further entry, so three entries in
        // one class leave 3 under its id.
        Map<ID, Integer> counts = new HashMap<>();
        int withoutClass = 0;
        for (UIEventEntry entry : eventState.entries) {
            if (entry.getCompClassId() == null) {
                withoutClass++;
            } else {
                counts.merge(entry.getCompClassId(), 1, Integer::sum);
            }
        }

        GridPane grid = new GridPane();
        grid.setHgap(20.0);
        grid.setVgap(4.0);
        int row = 0;
        for (UICompClass compClass : eventState.compClasses) {
            // getOrDefault shows 0 for a class with no entries. A counted id that matches no
            // listed class gets no row.
            grid.addRow(row++, new Label(compClass.getName()), new Label(String.valueOf(counts.getOrDefault(compClass.getId(), 0))));
        }
        // Entries whose class is not set are counted on their own line, shown only when there are any.
        if (withoutClass > 0) {
            grid.addRow(row++, new Label("(no class)"), new Label(String.valueOf(withoutClass)));
        }
        Label totalLabel = new Label("Total");
        totalLabel.setFont(Font.font("Arial", FontWeight.BOLD, 12));
        // The total is the size of the whole entry list, not the sum of the rows above. Entries
        // whose class id matches no listed class are therefore counted only here.
        grid.addRow(row, totalLabel, new Label(String.valueOf(eventState.entries.size())));

        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> StageCloseManager.close(stage));

        content.getChildren().addAll(title, grid, closeButton);

        // The ScrollPane keeps a long class list reachable inside the fixed 400 by 500 scene.
        Scene scene = new Scene(new ScrollPane(content), 400, 500);
        ShortcutManager shortcutManager = new ShortcutManager(scene);
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ESCAPE), "Close", () -> StageCloseManager.close(stage)));

        stage.setTitle("Entry Counts - " + eventState.event.toString());
        stage.setScene(scene);
        stage.show();
        Platform.runLater(stage::centerOnScreen);
    }
}
