package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.windows.PenaltiesWindow;
import com.dormerix.timer.windows.PenaltyWindowManager;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.HBox;

/**
 * Column showing an entry's own penalties (those tied to no run) with an Edit button. Edits are
 * applied only when the penalties window reports a change.
 */
public class EventEntryPenaltiesColumn extends TableColumn<UIEventEntry, List<UIPenalty>> {
    /**
     * The window manager opens run penalties only; entry penalties open their window directly, so
     * it is not kept.
     */
    public EventEntryPenaltiesColumn(EventState eventState, PenaltyWindowManager penaltyWindowManager) {
        super("Penalties");

        setCellFactory(column -> new TableCell<>() {
            private final Label label = new Label();
            private final HBox hbox = new HBox(5, label);

            {
                final Button button = new Button("Edit");
                button.setOnAction(evt -> {
                    // The row is looked up at click time because cells are reused across rows.
                    final UIEventEntry entry = getTableView().getItems().get(getIndex());
                    final PenaltyManager penaltyManager = new PenaltyManager(eventState, false, entry.getId(), null, entry.getPenalties(eventState, true));
                    new PenaltiesWindow(penaltyManager, changed -> {
                        if (changed) {
                            penaltyManager.apply();
                            // Setting the row back makes the table redraw it.
                            getTableView().getItems().set(getTableView().getItems().indexOf(entry), entry);
                        }
                    });
                });
                hbox.getChildren().add(button);
                hbox.setAlignment(Pos.CENTER_LEFT);
            }

            @Override
            protected void updateItem(List<UIPenalty> item, boolean empty) {
                super.updateItem(item, empty);
                label.setText(item == null ? "" : UIPenalty.humanReadableFormat(item));
                setGraphic(empty ? null : hbox);
            }
        });

        setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getPenalties(eventState, true)));
    }
}
