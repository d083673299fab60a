/*
 * Shows each event entry's vehicle in a table cell as a label and turns the cell into a vehicle
 * picker while editing. Editing fills a combo box with the driver's own vehicles followed by the
 * global vehicles, plus a button that creates a new vehicle. Picking a value or creating one
 * commits at once: the vehicle id is written into the entry, the entry is saved through
 * AppEvent.editEventEntry, and the row is reselected. Cells and the value factory read the
 * eventState field, so update swaps the state used by later lookups.
 */
package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.windows.CreateVehicleWindow;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.util.Callback;
import javafx.util.StringConverter;

public class VehicleColumn extends TableColumn<UIEventEntry, UIVehicle> {
  private EventState eventState;

  public VehicleColumn(EventState eventState) {
    super("Vehicle");
    this.eventState = eventState;
    setCellFactory(createCellFactory(eventState));
    setCellValueFactory(cellData -> {
      final UIEventEntry value = cellData.getValue();
      return new SimpleObjectProperty<>(value.getVehicle(this.eventState));
    });
  }

  private Callback<TableColumn<UIEventEntry, UIVehicle>, TableCell<UIEventEntry, UIVehicle>> createCellFactory(EventState initialEventState) {
    return column -> new TableCell<UIEventEntry, UIVehicle>() {
      private final ComboBox<UIVehicle> comboBox = new ComboBox<>();
      private final ObservableList<UIVehicle> itemsForThisRow = FXCollections.observableArrayList();
      private final Label label = new Label();
      // True while startEdit fills and sets the combo box, so those programmatic value changes
      // update the label but do not commit.
      private boolean ignoreListener = false;

      // Width saved before the cell is widened to 330 for editing; restored by cancelEdit and by
      // non-editing updateItem.
      private Double lastPrefWidth = null;

      {
        comboBox.setConverter(new StringConverter<UIVehicle>() {
          @Override
          public String toString(UIVehicle vehicle) {
            if (vehicle == null) {
              return "N/A";
            }
            return vehicle.toString();
          }

          @Override
          public UIVehicle fromString(String s) {
            return null;
          }
        });
        // selecting a value in the combo box immediately commits it
        comboBox.valueProperty().addListener((observableValue, oldVehicle, newVehicle) -> {
          // Reference comparison; the label follows every change, including ones made while
          // ignoreListener is set.
          if (newVehicle != oldVehicle) {
            label.setText(comboBox.getConverter().toString(newVehicle));
          }

          if (!ignoreListener) {
            // Only a non-null pick made during an edit commits, so clearing the value or changes
            // outside editing never write to the entry.
            if (newVehicle != null && isEditing()) {
              commitEdit(newVehicle);
            }
          }
        });

        setGraphic(label);
        // Keeps the label in step when the cell is reused for another row, showing blank for a
        // null item.
        itemProperty().addListener((observable, oldValue, newValue) -> {
          if (newValue == null) {
            label.setText("");
          } else {
            label.setText(comboBox.getConverter().toString(newValue));
          }
        });
      }

      @Override
      public void startEdit() {
        super.startEdit();
        ignoreListener = true;

        final UIEventEntry entry = getTableView().getItems().get(getIndex());
        // Cleared on every edit because the list belongs to this cell, which may now show a
        // different row; with no driver, or no vehicles for that driver, only the global vehicles
        // remain.
        itemsForThisRow.clear();

        final UICompetitor driver = entry.getDriver(eventState);
        if (driver != null) {
          final List<UIVehicle> vehiclesForDriver = eventState.vehiclesByCompetitor.get(driver.getId());
          if (vehiclesForDriver != null) {
            itemsForThisRow.addAll(vehiclesForDriver);
          }
        }
        itemsForThisRow.addAll(eventState.globalVehicles);
        comboBox.setItems(itemsForThisRow);

        comboBox.setValue(getItem());

        final Button button = new Button("New Vehicle");
        button.setMinWidth(Region.USE_PREF_SIZE); // keep the button at its preferred width
        button.setOnAction(evt -> {
          // The new vehicle is added to the event state before committing, so it is already there
          // when the entry is saved with its id.
          final CreateVehicleWindow createVehicleWindow = new CreateVehicleWindow(v -> {
            AppEvent.addVehicle(eventState, v);
            commitEdit(v);
          });
          createVehicleWindow.showWindow();
        });
        final HBox hBox = new HBox(5, comboBox, button);
        setGraphic(hBox);
        // Opens the dropdown immediately so a single pick completes the edit.
        comboBox.show();

        lastPrefWidth = getPrefWidth();
        setPrefWidth(330); // widen the column while editing

        ignoreListener = false;
      }

      @Override
      public void cancelEdit() {
        super.cancelEdit();
        label.setText(comboBox.getConverter().toString(getItem()));
        setGraphic(label);
        if (lastPrefWidth != null) {
          setPrefWidth(lastPrefWidth);
        }
      }

      @Override
      public void updateItem(UIVehicle item, boolean empty) {
        super.updateItem(item, empty);

        if (empty) {
          setGraphic(null);
        } else {
          // While editing, the cell shows the combo box alone, without the New Vehicle button.
          if (isEditing()) {
            comboBox.setValue(getItem());
            setGraphic(comboBox);
          } else {
            label.setText(comboBox.getConverter().toString(item));
            setGraphic(label);
            if (lastPrefWidth != null) {
              setPrefWidth(lastPrefWidth);
            }
          }
        }
      }

      @Override
      public void commitEdit(UIVehicle newValue) {
        super.commitEdit(newValue);
        final UIEventEntry eventEntry = getTableView().getItems().get(getIndex());
        // newValue is dereferenced here, so callers must pass a non-null vehicle; the combo
        // listener only commits non-null values.
        eventEntry.setVehicleId(newValue.getId());
        AppEvent.editEventEntry(eventState, eventEntry);
        label.setText(comboBox.getConverter().toString(newValue));
        setGraphic(label);

        int index = getIndex();
        // The index is captured now because the cell may be reused by the time the deferred
        // selection runs.
        Platform.runLater(() -> {
          // reselect the edited row once the pending updates have run
          TableView<UIEventEntry> table = getTableView();
          table.requestFocus();
          table.getSelectionModel().clearSelection();
          table.getSelectionModel().select(index);
        });
      }
    };
  }


  /**
   * Only replaces the field; existing cells reach it through the column, so their next lookups use
   * the new state.
   */
  public void update(EventState eventState) {
    this.eventState = eventState;
  }
}
