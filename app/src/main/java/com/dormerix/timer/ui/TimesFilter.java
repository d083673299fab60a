package com.dormerix.timer.ui;

import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timing_core.lib.TimingDateFilter;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

/**
 * A GUI element that filters the time results, such as by day.
 */
public class TimesFilter extends HBox {
    private final EventState eventState;
    private final ObservableList<UIRunResult> items;
    private final ComboBox<TimesFilterOption> dayFilterComboBox;

    /**
     * The items list is the list backing the table. filterItems replaces its contents.
     */
    public TimesFilter(EventState state, TableView<UIRunResult> timesTableView, ObservableList<UIRunResult> items, TimesTable owner) {
        super(10);
        setPadding(new Insets(5.0));
        this.eventState = state;
        this.items = items;
        this.dayFilterComboBox = new ComboBox<>();

        ObservableList<TimesFilterOption> dayOptions = FXCollections.observableArrayList();

        TimesFilterOption defaultView = TimesFilterOption.createDefaultFilter();
        dayOptions.addAll(defaultView, TimesFilterOption.createAllFilter(), TimesFilterOption.createTossedOutFilter());

        // Adds one option per day, stepping a full day from the start time up to the end's date.
        // For example, a start at day 1 09:00 and an end at day 3 08:00 give days 1, 2 and 3. A
        // start on a day after the end's gives no day option.
        OffsetDateTime dayIterator = state.event.getStartDateTime();
        OffsetDateTime eventEndTime = state.event.getEndDateTime();

        while (!dayIterator.toLocalDate().isAfter(eventEndTime.toLocalDate())) {
            dayOptions.add(new TimesFilterOption(dayIterator, null, null));
            dayIterator = dayIterator.plusDays(1);
        }

        this.dayFilterComboBox.setValue(defaultView);
        this.dayFilterComboBox.setItems(dayOptions);
        // The sort columns are copied before the items are replaced, then re-applied. The filtered
        // rows come back in the user's chosen order.
        this.dayFilterComboBox.getSelectionModel().selectedItemProperty().addListener((obj, oldVal, newVal) -> {
            // Store the current sort order
            ArrayList<TableColumn<UIRunResult, ?>> sortOrders = new ArrayList<>(timesTableView.getSortOrder());
                // Change the list filter
                owner.refresh();
            // Restore the sort order
            timesTableView.getSortOrder().setAll(sortOrders);
            timesTableView.sort();
        });

        this.setAlignment(Pos.CENTER_LEFT);
        this.getChildren().addAll(new Label("Filter:"), dayFilterComboBox);
    }

    /**
     * A null runResults list is treated as empty. A null selection, or "All Times", shows every
     * result.
     */
    public void filterItems() {
        TimesFilterOption selectedOption = this.dayFilterComboBox.getValue();
        List<UIRunResult> results = (this.eventState.runResults != null) ? this.eventState.runResults : new ArrayList<>(0);

        if (selectedOption == null || selectedOption.isForAll()) {
            this.items.setAll(results);
            return;
        }

        List<UIRunResult> filteredResults = new ArrayList<>(results.size());
        for (UIRunResult runResult : results) {
            if (selectedOption.matches(runResult)) {
                filteredResults.add(runResult);
            }
        }
        this.items.setAll(filteredResults);
    }

    /**
     * A null filter means no day filtering. toString supplies the text shown in the combo box.
     */
    public static class DayOption {
        public final TimingDateFilter filter;
        public final String display;

        public DayOption(String display) {
            this.filter = null;
            this.display = display;
        }

        public DayOption(int year, int monthValue, int dayOfMonth, String textDisplay) {
            this.filter = new TimingDateFilter();
            this.filter.filterYear = year;
            this.filter.filterMonth = monthValue;
            this.filter.filterDay = dayOfMonth;
            this.display = textDisplay;
        }

        @Override
        public String toString() {
            return display;
        }
    }
}
