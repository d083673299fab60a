/*
 * show starts a daemon thread that runs runSteps over the list from createSteps; for each step it
 * posts the check to the FX thread, waits a limited time for its answer, and posts a result row
 * back to the table. A check passes by returning a detail text and fails by throwing, which
 * findById, findShown and requireVisible do when a control is missing or hidden. The steps act on
 * the same open windows, so their order matters: later steps rely on the check-in window an
 * earlier one opens, and one step closes it again. The summary line is set only after the last
 * step.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.auto_timing.AutoTimingConfig;
import com.dormerix.timer.mainwindow_components.EntriesTable;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.testharness.NodeActions;
import com.dormerix.timer.testharness.NodeFinder;
import com.dormerix.timer.testharness.NodeQueries;
import com.dormerix.timer.testharness.TestHarnessModels.NodeSelector;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Runs a fixed self-test of the main window's user interface (Help > Advanced > Run Tests) through
 * the test harness: it switches views, opens the check-in window and looks for the controls each
 * view must show. Each step is listed as passed or failed. The steps run on the FX thread one at a
 * time, with a pause between them so the window can lay out; nothing in the event is changed.
 * Built in the constructor, shown (and started) by show.
 */
public class RunTestsDialog {
    /**
     * How long runSteps waits for one step's answer before listing it as failed and going on.
     */
    private static final long STEP_TIMEOUT_SECONDS = 10;
    /**
     * Pause after each step, giving the FX thread time to lay out what the step changed before the
     * next one looks for it.
     */
    private static final long STEP_PAUSE_MS = 300;

    private final MainWindow mainWindow;
    private final EventState eventState;
    private final Stage stage;
    /**
     * Each row is a String array of step name, result and detail, read by index in the columns'
     * cell value factories.
     */
    private final TableView<String[]> resultsView = new TableView<>();
    /**
     * Keeps "Running..." until runSteps reaches its end; an interrupted run never replaces it.
     */
    private final Label summaryLabel = new Label("Running...");

    /**
     * check runs on the FX thread and returns the detail text when the step passes; any exception
     * it throws makes the step fail with the exception's message as the detail.
     */
    private record Step(String name, Callable<String> check) {}

    public RunTestsDialog(MainWindow mainWindow, EventState eventState) {
        this.mainWindow = mainWindow;
        this.eventState = eventState;
        this.stage = StageProvider.createStage();

        resultsView.getColumns().add(column("Step", 0, 260));
        resultsView.getColumns().add(column("Result", 1, 70));
        resultsView.getColumns().add(column("Detail", 2, 360));

        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> StageCloseManager.close(stage));

        VBox root = new VBox(10, resultsView, new HBox(10, closeButton, summaryLabel));
        root.setPadding(new Insets(10));
        VBox.setVgrow(resultsView, Priority.ALWAYS);

        stage.setTitle("Run Tests");
        stage.setScene(new Scene(root, 720, 400));
    }

    public void show() {
        stage.show();
        // The steps run off the FX thread because runSteps blocks on each step's answer, and
        // blocking the FX thread would keep the posted check from ever running. As a daemon the
        // thread does not keep the program running after exit.
        Thread runner = new Thread(() -> runSteps(createSteps()), "RunTests");
        runner.setDaemon(true);
        runner.start();
    }

    static private TableColumn<String[], String> column(String title, int index, double width) {
        TableColumn<String[], String> column = new TableColumn<>(title);
        column.setCellValueFactory(data -> new SimpleStringProperty(data.getValue()[index]));
        column.setPrefWidth(width);
        return column;
    }

    private List<Step> createSteps() {
        return List.of(
            new Step("Entries view shows every entry", () -> {
                mainWindow.switchToEntriesTable();
                requireVisible(findById("entries-button"));
                EntriesTable entriesTable = mainWindow.getEntriesTableForTesting();
                // The row count is compared with the entry count by equals, so the step passes
                // only when the query's answer equals the boxed entry count.
                Object rows = NodeQueries.execute(findShown(entriesTable.tableView), "rowCount", null);
                if (!rows.equals(eventState.entries.size())) {
                    throw new IllegalStateException(String.format("%s rows for %d entries", rows, eventState.entries.size()));
                }
                return rows + " rows";
            }),
            new Step("Times view shows the timing buttons", () -> {
                mainWindow.switchToTimesTable();
                TimesTable timesTable = mainWindow.getTimesTableForTesting();
                // The queue button is required whatever timing device is set up.
                requireVisible(findShown(timesTable.getQueueButton()));
                // The other buttons follow the timing device set up, as the times table draws them.
                AutoTimingConfig timingConfig = GlobalState.getInstance().autoTimingConfig;
                if (timingConfig == null || !timingConfig.supportsStartFinishEvents()) {
                    return "Queue shown";
                }
                requireVisible(findShown(timesTable.getUndoLastStartButton()));
                if (!timingConfig.supportsManualStartStop()) {
                    return "Queue and Undo shown";
                }
                requireVisible(findShown(timesTable.getTriggerStartButton()));
                requireVisible(findShown(timesTable.getTriggerFinishButton()));
                return "Queue, Undo, Start and Finish shown";
            }),
            new Step("Check In opens the check-in window", () -> {
                mainWindow.switchToEntriesTable();
                // With no entry selected the check-in window starts with its search.
                mainWindow.getEntriesTableForTesting().tableView.getSelectionModel().clearSelection();
                // The click's own answer becomes the step's detail.
                return NodeActions.execute(findById("checkin-button"), "click", null);
            }),
            new Step("Check-in search is shown", () -> {
                requireVisible(findById("checkin-select-button"));
                return "Select button shown";
            }),
            new Step("Check-in finds an entry by number and shows its details", () -> {
                // The first entry with a car number is used; without one the step passes as
                // skipped, and the next step then finds the window still in its search view.
                UIEventEntry entry = null;
                for (UIEventEntry e : eventState.entries) {
                    if (e.getVehicleNumber() != null) {
                        entry = e;
                        break;
                    }
                }
                if (entry == null) {
                    return "Skipped: no entry has a car number";
                }
                NodeSelector searchField = new NodeSelector();
                searchField.stage = "Check In";
                searchField.type = "TextField";
                // findOne takes the first text field matched in the check-in stage.
                NodeFinder.FoundElement found = NodeFinder.findOne(searchField);
                if (found == null) {
                    throw new IllegalStateException("No search field in the check-in window");
                }
                // The number is typed as text and then selected, which should switch the window to
                // the entry's details.
                NodeActions.execute(found, "type", entry.getVehicleNumber().toString());
                NodeActions.execute(findById("checkin-select-button"), "click", null);
                requireVisible(findById("checkin-primary-button"));
                return "Details of #" + entry.getVehicleNumber() + " shown";
            }),
            new Step("Check-in window closes", () -> {
                // The check-in window is found by whichever of its views is shown (search or
                // details), and its owner stage is closed.
                StageCloseManager.close(findById("checkin-select-button", "checkin-primary-button").getOwnerStage());
                NodeSelector selector = new NodeSelector();
                selector.stage = "Check In";
                // Passes only when nothing is found in a stage matched by "Check In".
                if (!NodeFinder.find(selector).isEmpty()) {
                    throw new IllegalStateException("A check-in window is still open");
                }
                return "Closed";
            }),
            new Step("Back to the entries view", () -> {
                mainWindow.switchToEntriesTable();
                requireVisible(findShown(mainWindow.getEntriesTableForTesting().tableView));
                return "Entries shown";
            })
        );
    }

    /**
     * Runs on the runner thread: each step on the FX thread, waiting for its answer.
     */
    private void runSteps(List<Step> steps) {
        int passed = 0;
        for (Step step : steps) {
            CompletableFuture<String> future = new CompletableFuture<>();
            // The check runs on the FX thread because it switches views and clicks controls;
            // catching Throwable makes errors as well as exceptions complete the future, so get
            // returns instead of waiting for the time limit.
            Platform.runLater(() -> {
                try {
                    future.complete(step.check().call());
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            });

            String result;
            String detail;
            try {
                // A step with no answer within the limit fails, and the loop moves on to the next
                // step.
                detail = future.get(STEP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                result = "Passed";
                passed++;
            } catch (ExecutionException e) {
                result = "Failed";
                // String.valueOf turns an exception without a message into the text "null" instead
                // of failing here.
                detail = String.valueOf(e.getCause().getMessage());
            } catch (TimeoutException e) {
                result = "Failed";
                detail = "No answer within " + STEP_TIMEOUT_SECONDS + " seconds";
            } catch (InterruptedException e) {
                // An interrupted wait ends the run at once, with no row for this step and no
                // summary.
                return;
            }

            String[] row = {step.name(), result, detail};
            // Table items are changed on the FX thread; the row array is built first so the posted
            // task only adds it.
            Platform.runLater(() -> resultsView.getItems().add(row));
            try {
                Thread.sleep(STEP_PAUSE_MS);
            } catch (InterruptedException e) {
                return;
            }
        }

        // For example, 6 passed steps out of the 7 listed give "6 of 7 steps passed".
        String summary = String.format("%d of %d steps passed", passed, steps.size());
        Platform.runLater(() -> summaryLabel.setText(summary));
    }

    /**
     * The first node in any open window with one of the ids.
     */
    static private NodeFinder.FoundElement findById(String... ids) {
        // Ids are tried in the given order, so an earlier id wins when more than one is found.
        for (String id : ids) {
            NodeSelector selector = new NodeSelector();
            selector.id = id;
            NodeFinder.FoundElement found = NodeFinder.findOne(selector);
            if (found != null) {
                return found;
            }
        }
        // The exception fails the current step, naming every id tried.
        throw new IllegalStateException("No node with id " + String.join(" or ", ids));
    }

    /**
     * The node as found in the open windows; fails when no open window holds it.
     */
    static private NodeFinder.FoundElement findShown(Node node) {
        NodeSelector selector = new NodeSelector();
        // Candidates are looked up by the node's simple class name and then matched by identity,
        // so only this very node counts, not another of the same type.
        selector.type = node.getClass().getSimpleName();
        for (NodeFinder.FoundElement found : NodeFinder.find(selector)) {
            if (found.getNode() == node) {
                return found;
            }
        }
        throw new IllegalStateException(selector.type + " not found in any open window");
    }

    static private void requireVisible(NodeFinder.FoundElement found) {
        // Any answer other than Boolean TRUE, null included, counts as not visible and fails the
        // step.
        if (!Boolean.TRUE.equals(NodeQueries.execute(found, "visible", null))) {
            throw new IllegalStateException(found.toNodeInfo().type + " " + found.toNodeInfo().id + " is not visible");
        }
    }
}
