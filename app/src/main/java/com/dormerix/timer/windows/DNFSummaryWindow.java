/*
 * Builds a finalization DNF table and shows it at once. It first adds up the missing run count of
 * every summary so the header text can give a total with the right plural. It then makes one row
 * per summary through read-only cell value factories and adds buttons that depend on preview. In
 * preview, Add DNFs closes the stage and only then calls onConfirm, while Cancel just closes it;
 * otherwise there is a single Close button.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.EmptyCallback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.state.DNFFiller;
import com.dormerix.timer.state.EventState;

import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

/**
 * Lists the DNF runs of a finalization, one row per entry and day. As a preview it lists what
 * would be added, and its confirm button closes the window and runs onConfirm (the caller fills
 * for real); otherwise it shows what was added, and onConfirm is null. Shown as soon as it is
 * constructed.
 */
public class DNFSummaryWindow {
    /**
     * Full weekday and month names with an unpadded day of month. No locale is given, so the
     * default locale's names are used.
     */
    static private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy");

    /**
     * When preview is true, onConfirm must be non-null because the Add DNFs handler calls it. When
     * preview is false, onConfirm is never read.
     */
    public DNFSummaryWindow(EventState eventState, List<DNFFiller.DNFSummary> summaries, boolean preview, EmptyCallback onConfirm) {
        Stage stage = StageProvider.createStage();

        // Sums getMissingRunCount over every row. For example, rows missing 2 and 1 runs give 3,
        // so the text reads "3 DNF runs". An empty list gives 0 and the plural form.
        int total = 0;
        for (DNFFiller.DNFSummary summary : summaries) {
            total += summary.getMissingRunCount();
        }

        Label header = new Label(preview ? "Missing DNFs to Add" : "DNFs Added");
        header.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        // Only a total of exactly 1 takes the singular wording, in both the preview and the added
        // text.
        Label explanation = new Label(preview
            ? String.format("%d DNF %s will be added, so that every entry has its class's most common run count for the day.\nReview them and click Add DNFs to confirm.", total, total == 1 ? "run" : "runs")
            : String.format("%d DNF %s added.", total, total == 1 ? "run was" : "runs were"));

        TableView<DNFFiller.DNFSummary> table = new TableView<>();
        TableColumn<DNFFiller.DNFSummary, String> dayColumn = new TableColumn<>("Day");
        dayColumn.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().day.format(dateFormatter)));
        dayColumn.setMinWidth(170);
        TableColumn<DNFFiller.DNFSummary, String> classColumn = new TableColumn<>("Class");
        // A summary with no class shows an empty cell instead of failing on the null class.
        classColumn.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().compClass != null ? data.getValue().compClass.getName() : ""));
        classColumn.setMinWidth(90);
        TableColumn<DNFFiller.DNFSummary, String> entryColumn = new TableColumn<>("Entry");
        entryColumn.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().entry.toReadable(eventState)));
        entryColumn.setMinWidth(250);
        TableColumn<DNFFiller.DNFSummary, String> runsColumn = new TableColumn<>("Runs");
        // Shows the runs the entry has against the class's expected count; for example, runCount 1
        // and expectedRunCount 3 show "1 of 3".
        runsColumn.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().runCount + " of " + data.getValue().expectedRunCount));
        TableColumn<DNFFiller.DNFSummary, String> dnfsColumn = new TableColumn<>(preview ? "DNFs to Add" : "DNFs Added");
        // Shows the same per-row count that was summed into the total, so the rows add up to the
        // number in the explanation.
        dnfsColumn.setCellValueFactory(data -> new ReadOnlyStringWrapper(Integer.toString(data.getValue().getMissingRunCount())));
        dnfsColumn.setMinWidth(100);
        table.getColumns().addAll(List.of(dayColumn, classColumn, entryColumn, runsColumn, dnfsColumn));
        table.setItems(FXCollections.observableArrayList(summaries));
        // Lets the table take all the extra height when the window is resized, keeping the buttons
        // at the bottom.
        VBox.setVgrow(table, Priority.ALWAYS);

        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        if (preview) {
            Button confirmButton = new Button("Add DNFs");
            confirmButton.setDefaultButton(true);
            confirmButton.setOnAction(e -> {
                // The stage closes before onConfirm runs, so anything the caller opens from the
                // callback is not behind this window.
                StageCloseManager.close(stage);
                onConfirm.call();
            });
            Button cancelButton = new Button("Cancel");
            // A cancel button is fired by the Escape key.
            cancelButton.setCancelButton(true);
            cancelButton.setOnAction(e -> StageCloseManager.close(stage));
            buttons.getChildren().addAll(confirmButton, cancelButton);
        } else {
            Button closeButton = new Button("Close");
            closeButton.setDefaultButton(true);
            closeButton.setOnAction(e -> StageCloseManager.close(stage));
            buttons.getChildren().add(closeButton);
        }

        VBox content = new VBox(10, header, explanation, table, buttons);
        content.setPadding(new Insets(15));

        stage.setTitle((preview ? "Finalize Results - " : "Finalized Results - ") + eventState.event.toString());
        stage.setScene(new Scene(new BorderPane(content), 760, 480));
        stage.show();
        // Centering is put off until after show() returns, so it uses the size the stage has once
        // shown.
        Platform.runLater(stage::centerOnScreen);
    }
}
