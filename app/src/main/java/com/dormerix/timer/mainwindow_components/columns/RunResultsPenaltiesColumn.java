/*
 * Renders a run's penalties in a results table cell as text, an Edit button and, when the event
 * type enables cone scoring, -C and +C buttons. Every change, from the penalty window or a cone
 * button, takes the same path: read the row's penalties as the before list, compute the after
 * list, redraw the cell, call the re-render callback for the run, then register an undoable
 * change. That change's restore callback redraws the cell again and reports an undo through the
 * message callback. Sorting compares total penalty time.
 */
package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.timer.Callback;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.windows.PenaltyWindowManager;

import java.util.List;

import javafx.animation.PauseTransition;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

public class RunResultsPenaltiesColumn extends TableColumn<UIRunResult, List<UIPenalty>> {
  private final EventState eventState;
  public RunResultsPenaltiesColumn(EventState eventState, PenaltyWindowManager penaltyWindowManager, Callback<String> messageCallback, Callback<UIRunResult> reRenderCallback) {
    super("Penalties");
    this.eventState = eventState;

    // Shared by both cone buttons; consuming the press keeps Space and Enter from reaching the
    // button's own key handling, so cone counts are changed by clicking.
    final EventHandler<KeyEvent> keyFilter = event -> {
      if (event.getCode() == KeyCode.SPACE || event.getCode() == KeyCode.ENTER) {
        event.consume();
      }
    };

    setCellFactory(param -> new TableCell<UIRunResult, List<UIPenalty>>() {
      private final HBox hbox = new HBox(5);
      private final Label label = new Label();

      // Width remembered after a committed change and reapplied by updateItem and cancelEdit so
      // redraws keep it; null means nothing has been saved yet.
      private Double lastPrefWidth = null;

      {
        final Button button = new Button("Edit");
        button.setOnAction(evt -> {
          // The row is looked up at click time through getIndex because cells are reused for
          // different rows.
          final UIRunResult runResult = getTableView().getItems().get(getIndex());
          // Captured before the window opens so the undo entry can restore the pre-edit penalties.
          final List<UIPenalty> before = runResult.getPenalties(eventState);
          penaltyWindowManager.open(RunResultsPenaltiesColumn.this.eventState, runResult, afterPenalties -> {
            // A null result means the window closed without saving, so the edit is cancelled and
            // the label redrawn from the current item.
            if (afterPenalties != null) {
              commitEdit(afterPenalties);
              lastPrefWidth = getPrefWidth();

              reRenderCallback.call(runResult);

              // The restore callback redraws the cell with the restored list and announces the
              // change only when undone is true.
              PenaltyManager.addUndoableChanges(eventState, before, afterPenalties, (restore, undone) -> {
                updateItem(restore, restore.isEmpty());
                reRenderCallback.call(runResult);
                if (undone) {
                  messageCallback.call("Undid penalties change for " + runResult.toReadable(eventState));
                }
              });
            } else {
              cancelEdit();
            }
          });
        });
        hbox.getChildren().addAll(label, button);

        // cone edits
        final Boolean enableCones = eventState.event.getType().getScoringEnableCones();
        if (enableCones != null && enableCones) {
          final Button cMinusButton = new Button("-C");
          final Button cPlusButton = new Button("+C");
          hbox.getChildren().addAll(cMinusButton, cPlusButton);

          // One 10 ms timer for both cone buttons: each click replaces onFinished and restarts the
          // timer, so clicks within that window collapse into one change and the last button wins,
          // e.g. -C then +C within 10 ms applies only +C.
          final PauseTransition coneRateLimiter = new PauseTransition(Duration.millis(10));

          // The KEY_PRESSED filter consumes space and enter presses on the cone buttons.
          cMinusButton.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
          cMinusButton.setOnAction(evt -> {
            coneRateLimiter.setOnFinished(event -> {
              final UIRunResult runResult = getTableView().getItems().get(getIndex());
              final List<UIPenalty> before = runResult.getPenalties(eventState);

              // A fresh manager is built from the row's current penalties, so each cone change
              // starts from the latest list.
              final PenaltyManager editor = getPenaltyManager();
              editor.removeCone();
              editor.apply();

              final List<UIPenalty> after = editor.getFinalPenalties();
              updateItem(after, after.isEmpty());
              lastPrefWidth = getPrefWidth();

              reRenderCallback.call(runResult);

              PenaltyManager.addUndoableChanges(eventState, before, after, (restore, undone) -> {
                updateItem(restore, restore.isEmpty());
                reRenderCallback.call(runResult);
                if (undone) {
                  messageCallback.call("Added cone back to " + runResult.toReadable(eventState));
                }
              });
            });
            coneRateLimiter.playFromStart();
          });

          cPlusButton.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
          cPlusButton.setOnAction(evt -> {
            coneRateLimiter.setOnFinished(event -> {
              final UIRunResult runResult = getTableView().getItems().get(getIndex());
              final List<UIPenalty> before = runResult.getPenalties(eventState);

              final PenaltyManager editor = getPenaltyManager();
              editor.addCone();
              editor.apply();

              final List<UIPenalty> after = editor.getFinalPenalties();
              updateItem(after, after.isEmpty());
              lastPrefWidth = getPrefWidth();

              reRenderCallback.call(runResult);

              PenaltyManager.addUndoableChanges(eventState, before, after, (restore, undone) -> {
                updateItem(restore, restore.isEmpty());
                reRenderCallback.call(runResult);
                if (undone) {
                  messageCallback.call("Removed cone from " + runResult.toReadable(eventState));
                }
              });
            });
            coneRateLimiter.playFromStart();
          });
        }

        hbox.setAlignment(Pos.CENTER_RIGHT);
        setGraphic(hbox);
      }

      // Builds a new editor for whatever row this cell shows now, seeded with that row's entry id
      // and current penalties.
      private PenaltyManager getPenaltyManager() {
        final UIRunResult runResult = getTableView().getItems().get(getIndex());
        final List<UIPenalty> penalties = runResult.getPenalties(eventState);
        final com.dormerix.timer.objects.ID entryId = runResult.getEntryId();
        return new PenaltyManager(eventState, false, entryId, runResult, penalties);
      }

      // Null becomes an empty string so the formatter is only called with a list.
      private String getDisplay(List<UIPenalty> item) {
        if (item == null) {
          return "";
        }
        return UIPenalty.humanReadableFormat(item);
      }

      @Override
      public void cancelEdit() {
        super.cancelEdit();
        label.setText(getDisplay(getItem()));
        setGraphic(hbox);
        if (lastPrefWidth != null) {
          setPrefWidth(lastPrefWidth);
        }
        setAlignment(Pos.CENTER_LEFT);
      }

      @Override
      public void updateItem(List<UIPenalty> item, boolean empty) {
        super.updateItem(item, empty);
        label.setText(getDisplay(item));
        setGraphic(empty ? null : hbox);
        if (lastPrefWidth != null) {
          setPrefWidth(lastPrefWidth);
        }
        setAlignment(Pos.CENTER_LEFT);
      }

      @Override
      public void commitEdit(List<UIPenalty> item) {
        // Unlike cancelEdit and updateItem this does not reapply lastPrefWidth; the Edit callback
        // stores the width right after committing.
        super.commitEdit(item);
        label.setText(getDisplay(item));
        setGraphic(hbox);
        setAlignment(Pos.CENTER_LEFT);
      }
    });

    setCellValueFactory(cellData -> {
      final UIRunResult runResult = cellData.getValue();
      if (runResult == null) return null; // no row value
      return new SimpleObjectProperty<>(runResult.getPenalties(eventState));
    });

    // Orders by total penalty time with null lists and null durations counted as zero, so [2000
    // ms, null] and [1000 ms, 1000 ms] both sum to 2000 and compare equal.
    setComparator((sp1, sp2) -> {
      int t1 = 0;
      if (sp1 != null) {
        for (UIPenalty p : sp1) {
          if (p.getDurationMS() != null) {
            t1 += p.getDurationMS();
          }
        }
      }
      int t2 = 0;
      if (sp2 != null) {
        for (UIPenalty p : sp2) {
          if (p.getDurationMS() != null) {
            t2 += p.getDurationMS();
          }
        }
      }
      return Integer.compare(t1, t2);
    });
  }
}
