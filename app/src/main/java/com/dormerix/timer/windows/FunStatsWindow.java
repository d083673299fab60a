/*
 * Computes fun statistics once, when the window is built. Timing data is built from the state and
 * passed to the table builder with a config flagged for fun stats. The first resulting table goes
 * into FunStats together with the same data. Each category becomes a bold heading followed by one
 * wrapped "title: text" label per stat. Nothing is subscribed, so later changes to the state do
 * not show until a new window is opened.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.TimingTableBuilder;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timing_core.lib.FunStat;
import com.dormerix.timing_core.lib.FunStatCategory;
import com.dormerix.timing_core.lib.FunStats;
import com.dormerix.timing_core.lib.Table;
import com.dormerix.timing_core.lib.TimingData;
import com.dormerix.timing_core.lib.TimingTableConfig;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * Shows the event's fun statistics (Extras > Fun Stats), such as Cone Killer, Fastest Time of Day
 * and the fastest run per class. Read-only; shown from the constructor and computed once.
 */
public class FunStatsWindow {

    public FunStatsWindow(EventState eventState) {
        Stage stage = StageProvider.createStage();
        VBox content = new VBox(10.0);
        content.setPadding(new Insets(20.0));

        // All days are scored together in one table.
        TimingTableConfig config = new TimingTableConfig();
        // The flag must be set before build is called, because build reads this config.
        config.setupPreReqsForFunStats = true;
        TimingData data = TimingTableBuilder.buildData(eventState);
        // Only the first table is used. An empty table list would throw IndexOutOfBoundsException
        // here.
        Table table = TimingTableBuilder.build(config, data).tables.get(0);

        // FunStats receives both the table and the data it was built from, so the two must come
        // from the same state snapshot.
        for (FunStatCategory category : new FunStats(table, data).stats) {
            Text categoryTitle = new Text(category.title);
            categoryTitle.setFont(Font.font("Arial", FontWeight.BOLD, 16));
            content.getChildren().add(categoryTitle);

            for (FunStat stat : category.stats) {
                Label statLabel = new Label(stat.title + ": " + stat.text);
                // Wrapping keeps long stat texts within the window's width, so they scroll
                // vertically instead of widening the content.
                statLabel.setWrapText(true);
                content.getChildren().add(statLabel);
            }
        }

        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> StageCloseManager.close(stage));
        content.getChildren().add(closeButton);

        Scene scene = new Scene(new ScrollPane(content), 500, 500);
        ShortcutManager shortcutManager = new ShortcutManager(scene);
        // Escape closes the window the same way as the Close button.
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ESCAPE), "Close", () -> StageCloseManager.close(stage)));

        stage.setTitle("Fun Stats - " + eventState.event.toString());
        stage.setScene(scene);
        stage.show();
        Platform.runLater(stage::centerOnScreen);
    }
}
