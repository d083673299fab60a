/*
 * Trims each entry's runs per day down to a chosen maximum, in two views that swap the center of a
 * single BorderPane. The configuration view collects the maximum and an optional set of classes.
 * Preview passes these to RunTrimmer.analyze and, if any summaries come back, shows one table per
 * day in a scrollable preview. Apply hands those same summaries to RunTrimmer.applyTrim and closes
 * the stage. Back rebuilds the configuration view. The class choice travels from the combo box
 * listener to getSelectedClassIds through the shared selectedClasses list.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.RunTrimmer;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.ShortcutManager;

import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.controlsfx.control.CheckComboBox;

/**
 * Window for trimming runs to a maximum number per entry per day.
 */
public class TrimRunsWindow {
    private final EventState eventState;
    private final Stage stage;
    private final BorderPane root;
    private final Scene scene;
    private final ObservableList<UICompClass> selectedClasses;

    /**
     * Builds the stage and the first view but does not show it; showWindow must be called for
     * that.
     */
    public TrimRunsWindow(EventState eventState) {
        this.eventState = eventState;
        // The selection is kept in this field, changed by the combo box listener and cleared
        // with each new combo box. getSelectedClassIds reads it when Preview is clicked.
        this.selectedClasses = FXCollections.observableArrayList();
        this.stage = StageProvider.createStage();
        this.root = new BorderPane();
        this.scene = new Scene(root, 700, 500);

        stage.setTitle("Trim Runs - " + eventState.event.toString());
        stage.setScene(scene);

        showConfigurationView();
    }

    public void showWindow() {
        stage.show();
        // Centering is queued for after show(), once the stage is on screen.
        Platform.runLater(stage::centerOnScreen);
    }

    /**
     * Shows the initial configuration view with input controls.
     */
    private void showConfigurationView() {
        // Needed because Back builds a combo box with nothing checked; without the clear, classes
        // checked earlier would still filter the next preview while none appear checked.
        selectedClasses.clear();
        VBox content = new VBox(15);
        content.setAlignment(Pos.TOP_CENTER);
        content.setPadding(new Insets(20));

        Text headerText = new Text("Trim Runs Tool");
        headerText.setFont(Font.font("Arial", FontWeight.BOLD, 16));

        Label descriptionLabel = new Label(
            "This tool will trim runs so that each entry has at most N runs per day.\n" +
            "The first N runs (by run number) will be kept, and later runs will be deleted.\n" +
            "Penalties associated with deleted runs will also be removed.");
        descriptionLabel.setWrapText(true);
        descriptionLabel.setMaxWidth(650);

        // Max runs per day input
        Label maxRunsLabel = new Label("Maximum runs per entry per day:");
        // Accepts 1 to 100 and starts at 6; because the spinner is recreated on Back, its value
        // returns to 6.
        Spinner<Integer> maxRunsSpinner = new Spinner<>(1, 100, 6);
        maxRunsSpinner.setEditable(true);
        maxRunsSpinner.setMaxWidth(100);

        HBox maxRunsBox = new HBox(10, maxRunsLabel, maxRunsSpinner);
        maxRunsBox.setAlignment(Pos.CENTER_LEFT);

        // Class selection
        Label classLabel = new Label("Select competition classes to trim:");

        CheckComboBox<UICompClass> classComboBox = new CheckComboBox<>();
        // The title summarizes the selection; "All Classes" matches getSelectedClassIds returning
        // null when nothing is checked.
        classComboBox.setTitle("All Classes");

        // Add UI competition classes
        for (UICompClass uicc : eventState.compClasses) {
            classComboBox.getItems().add(uicc);
        }

        // Set custom string converter for display
        classComboBox.setConverter(new StringConverter<UICompClass>() {
            @Override
            public String toString(UICompClass uicc) {
                return uicc == null ? "" : uicc.getName();
            }

            @Override
            public UICompClass fromString(String string) {
                return null;
            }
        });

        // Update title text based on selection
        classComboBox.getCheckModel().getCheckedItems().addListener(new ListChangeListener<UICompClass>() {
            @Override
            public void onChanged(Change<? extends UICompClass> c) {
                ObservableList<UICompClass> checked = classComboBox.getCheckModel().getCheckedItems();
                // setAll copies the whole checked list on each change, so selectedClasses mirrors
                // the check model exactly. For example, checking two classes sets the title to "2
                // Selected Classes".
                selectedClasses.setAll(checked);

                if (checked.isEmpty()) {
                    classComboBox.setTitle("All Classes");
                } else if (checked.size() == 1) {
                    classComboBox.setTitle(checked.get(0).getName());
                } else {
                    classComboBox.setTitle(checked.size() + " Selected Classes");
                }
            }
        });

        HBox classBox = new HBox(10, classLabel, classComboBox);
        classBox.setAlignment(Pos.CENTER_LEFT);

        // Preview button
        Button previewButton = new Button("Preview Changes");
        previewButton.setOnAction(e -> {
            // Both values are read at click time; classIds is null when no class is checked.
            int maxRuns = maxRunsSpinner.getValue();
            Set<ID> classIds = getSelectedClassIds();
            showPreviewView(maxRuns, classIds);
        });

        // Cancel button
        Button cancelButton = new Button("Cancel");
        cancelButton.setOnAction(e -> {
            StageCloseManager.close(stage);
        });

        HBox buttonBox = new HBox(10, previewButton, cancelButton);
        buttonBox.setAlignment(Pos.CENTER);

        content.getChildren().addAll(
            headerText,
            descriptionLabel,
            new Separator(),
            maxRunsBox,
            classBox,
            new Separator(),
            buttonBox
        );

        root.setCenter(content);

        // The shortcut is registered on the single scene that both views share, so Escape closes
        // the stage from either view.
        ShortcutManager shortcutManager = new ShortcutManager(scene);
        shortcutManager.add(new ShortcutManager.Shortcut(
            new KeyCodeCombination(KeyCode.ESCAPE),
            "Close", () -> stage.close()));
    }

    /**
     * Shows the preview view with detailed trim summaries.
     */
    private void showPreviewView(int maxRuns, Set<ID> classIds) {
        // Analysis runs each time Preview is clicked. An empty result only shows an info alert and
        // leaves the configuration view and its inputs as they are.
        List<RunTrimmer.TrimSummary> summaries = RunTrimmer.analyze(eventState, maxRuns, classIds);

        if (summaries.isEmpty()) {
            showNoChangesDialog();
            return;
        }

        VBox content = new VBox(15);
        content.setAlignment(Pos.TOP_CENTER);
        content.setPadding(new Insets(20));

        Text headerText = new Text("Preview: Runs and Penalties to be Deleted");
        headerText.setFont(Font.font("Arial", FontWeight.BOLD, 14));

        Label summaryLabel = new Label(String.format(
            "Maximum runs per day: %d\n" +
            "Review the changes below and click Apply to confirm.",
            maxRuns));
        summaryLabel.setWrapText(true);

        content.getChildren().addAll(headerText, summaryLabel);

        // Display summaries
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy");

        // Each summary covers one day and becomes a bold heading with that day's totals, followed
        // by a table of the affected entries.
        for (RunTrimmer.TrimSummary summary : summaries) {
            VBox dateBox = new VBox(5);

            Label dateLabel = new Label(String.format(
                "%s - %d runs, %d penalties to delete",
                summary.date.format(dateFormatter),
                summary.getTotalRunsToDelete(),
                summary.getTotalPenaltiesToDelete()));
            dateLabel.setFont(Font.font("Arial", FontWeight.BOLD, 12));

            // Create table for this day
            TableView<RunTrimmer.TrimSummaryForEntry> table = new TableView<>();

            TableColumn<RunTrimmer.TrimSummaryForEntry, String> entryCol = new TableColumn<>("Entry");
            // ObservableValueBase computes the value on each getValue call and never fires change
            // events, so a cell shows whatever is current when it is read.
            entryCol.setCellValueFactory(data -> new ObservableValueBase<String>() {
                @Override
                public String getValue() {
                    return data.getValue().entry.toReadable(eventState);
                }
            });
            entryCol.setMinWidth(250);

            TableColumn<RunTrimmer.TrimSummaryForEntry, String> classCol = new TableColumn<>("Class");
            classCol.setCellValueFactory(data -> new ObservableValueBase<String>() {
                @Override
                public String getValue() {
                    // Looks up the entry's class in the event state; if it is not found, the cell
                    // is empty instead of failing.
                    UICompClass uicc = eventState.getCompClass(data.getValue().entry.getCompClassId());
                    return uicc != null ? uicc.getName() : "";
                }
            });
            classCol.setMinWidth(100);

            TableColumn<RunTrimmer.TrimSummaryForEntry, String> runsCol = new TableColumn<>("Runs to Delete");
            runsCol.setCellValueFactory(data -> new ObservableValueBase<String>() {
                @Override
                public String getValue() {
                    return Integer.toString(data.getValue().runsToDelete.size());
                }
            });
            runsCol.setMinWidth(100);

            TableColumn<RunTrimmer.TrimSummaryForEntry, String> penaltiesCol = new TableColumn<>("Penalties to Delete");
            penaltiesCol.setCellValueFactory(data -> new ObservableValueBase<String>() {
                @Override
                public String getValue() {
                    return Integer.toString(data.getValue().penaltiesToDelete.size());
                }
            });
            penaltiesCol.setMinWidth(130);

            table.getColumns().addAll(entryCol, classCol, runsCol, penaltiesCol);
            table.setItems(FXCollections.observableList(summary.entrySummaries));
            // Capped at 200 px so that a long list of entries scrolls inside its own table while
            // the day blocks stack in the outer ScrollPane.
            table.setMaxHeight(200);

            dateBox.getChildren().addAll(dateLabel, table);
            content.getChildren().add(dateBox);
        }

        // Buttons
        Button applyButton = new Button("Apply Changes");
        applyButton.setOnAction(e -> {
            // Applies the summaries computed for this preview rather than running a new analysis,
            // so the changes made match those listed.
            RunTrimmer.applyTrim(eventState, summaries);
            StageCloseManager.close(stage);
        });

        Button backButton = new Button("Back");
        // Builds the configuration view from scratch, so the spinner returns to 6 and no classes
        // stay checked.
        backButton.setOnAction(e -> showConfigurationView());

        HBox buttonBox = new HBox(10, applyButton, backButton);
        buttonBox.setAlignment(Pos.CENTER);

        content.getChildren().add(buttonBox);

        ScrollPane scrollPane = new ScrollPane(content);
        // The content stretches to the viewport width, and the page scrolls vertically as day
        // blocks are added.
        scrollPane.setFitToWidth(true);
        root.setCenter(scrollPane);
    }

    /**
     * Shows a dialog indicating no changes are needed.
     */
    private void showNoChangesDialog() {
        AlertHelper.showInfo("No Changes", "No runs to trim",
            "All entries already have the specified number of runs or fewer per day.\n" +
            "No changes are needed.");
    }

    /**
     * Returns selected class IDs, or null if none selected.
     */
    private Set<ID> getSelectedClassIds() {
        // Returns null, not an empty set, to tell RunTrimmer.analyze that no class filter applies.
        if (selectedClasses.isEmpty()) {
            return null; // All classes
        }

        Set<ID> ids = new HashSet<>();
        for (UICompClass uicc : selectedClasses) {
            // IDs are collected into a set, so duplicate IDs count once.
            ids.add(uicc.getId());
        }
        return ids;
    }
}
