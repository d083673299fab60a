/*
 * The constructor builds the window around a spinner and calls showGroups once for the starting
 * count of 3; every later spinner change calls it again with the new count. showGroups works out
 * the split from the event's current entries and classes each time and replaces the whole contents
 * of groupsBox, which the two methods share. Entries without a class and classes without entries
 * take no part in the split.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * Suggests run groups (Tools > Run Group Creator): the classes that have entries are split into
 * the chosen number of groups so that the groups' entry counts come out as even as possible. Only
 * shown; nothing in the event changes. Shown from the constructor.
 */
public class RunGroupsWindow {
    /**
     * Read again on every showGroups call, so each recount sees entries and classes as they are at
     * that moment.
     */
    private final EventState eventState;
    /**
     * Filled only by showGroups, which clears it first, so one group count's listing never mixes
     * with another's.
     */
    private final VBox groupsBox = new VBox(10.0);

    public RunGroupsWindow(EventState eventState) {
        this.eventState = eventState;
        Stage stage = StageProvider.createStage();
        BorderPane root = new BorderPane();

        Label groupCountLabel = new Label("Number of run groups:");
        // Allows 1 to 20 groups and starts at 3; the value 3 is what the first showGroups call
        // below uses.
        Spinner<Integer> groupCountSpinner = new Spinner<>(1, 20, 3);
        groupCountSpinner.setEditable(true);
        groupCountSpinner.setMaxWidth(80);
        // A typed value below 1 is passed on before the spinner clamps it to 1.
        groupCountSpinner.valueProperty().addListener((obs, oldValue, newValue) -> showGroups(Math.max(1, newValue)));
        HBox top = new HBox(10, groupCountLabel, groupCountSpinner);
        top.setAlignment(Pos.CENTER_LEFT);
        top.setPadding(new Insets(20.0, 20.0, 0, 20.0));

        groupsBox.setPadding(new Insets(20.0));
        // Fills the box before the window is shown; the listener above only fires on later
        // changes.
        showGroups(groupCountSpinner.getValue());

        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> StageCloseManager.close(stage));
        HBox bottom = new HBox(closeButton);
        bottom.setPadding(new Insets(10.0, 20.0, 20.0, 20.0));

        root.setTop(top);
        root.setCenter(new ScrollPane(groupsBox));
        root.setBottom(bottom);

        Scene scene = new Scene(root, 600, 500);
        ShortcutManager shortcutManager = new ShortcutManager(scene);
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ESCAPE), "Close", () -> StageCloseManager.close(stage)));

        stage.setTitle("Run Group Creator - " + eventState.event.toString());
        stage.setScene(scene);
        stage.show();
        Platform.runLater(stage::centerOnScreen);
    }

    /**
     * Largest class first, each class goes to the group with the fewest entries so far (the
     * first such group on a tie).
     */
    private void showGroups(int groupCount) {
        // Entries per class id, for example two entries in class A and one in B give {A=2, B=1};
        // the lookups below find these counts through ID equality.
        Map<ID, Integer> counts = new HashMap<>();
        for (UIEventEntry entry : eventState.entries) {
            if (entry.getCompClassId() != null) {
                counts.merge(entry.getCompClassId(), 1, Integer::sum);
            }
        }

        // Keeps only the event's classes that have at least one entry, in the event's own class
        // order.
        List<UICompClass> classes = new ArrayList<>();
        for (UICompClass compClass : eventState.compClasses) {
            if (counts.containsKey(compClass.getId())) {
                classes.add(compClass);
            }
        }
        // Largest count first; the sort is stable, so classes with equal counts keep the event's
        // class order.
        classes.sort(Comparator.comparing((UICompClass c) -> counts.get(c.getId())).reversed());

        List<List<UICompClass>> groups = new ArrayList<>();
        // Running entry total per group, used both to choose a group and for the titles below.
        int[] groupSizes = new int[groupCount];
        for (int i = 0; i < groupCount; i++) {
            groups.add(new ArrayList<>());
        }
        // With counts 5, 4, 3, 2 and two groups the sizes go [0,0] → [5,0] → [5,4] → [5,7] →
        // [7,7]: 5 and 2 end in Group 1, 4 and 3 in Group 2.
        for (UICompClass compClass : classes) {
            // Starts at the first group and moves only on a strictly smaller size, which is what
            // sends ties to the lower-numbered group.
            int smallest = 0;
            for (int i = 1; i < groupCount; i++) {
                if (groupSizes[i] < groupSizes[smallest]) {
                    smallest = i;
                }
            }
            groups.get(smallest).add(compClass);
            groupSizes[smallest] += counts.get(compClass.getId());
        }

        groupsBox.getChildren().clear();
        for (int i = 0; i < groupCount; i++) {
            Text groupTitle = new Text(String.format("Group %d - %d entries", i + 1, groupSizes[i]));
            groupTitle.setFont(Font.font("Arial", FontWeight.BOLD, 14));

            List<String> names = new ArrayList<>();
            for (UICompClass compClass : groups.get(i)) {
                names.add(String.format("%s (%d)", compClass.getName(), counts.get(compClass.getId())));
            }
            // A group gets no classes when there are more groups than classes with entries.
            Label classesLabel = new Label(names.isEmpty() ? "(no classes)" : String.join(", ", names));
            classesLabel.setWrapText(true);

            groupsBox.getChildren().addAll(groupTitle, classesLabel);
        }
    }
}
