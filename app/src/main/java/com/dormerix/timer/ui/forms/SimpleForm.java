/*
 * Lays out fields in a centered two-column grid, one row per field: the title label goes in column
 * 0 and the field's node in column 1. A field with non-empty help text gets one shared Tooltip.
 */
package com.dormerix.timer.ui.forms;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;

public class SimpleForm extends GridPane {
    public SimpleForm(List<FormField> fields) {
        super();

        this.setAlignment(Pos.CENTER);
        this.setHgap(10);
        this.setVgap(10);
        this.setPadding(new Insets(25, 25, 25, 25));

        // Row index, so rows follow list order; an empty list yields an empty grid.
        int i = 0;
        for (FormField field : fields) {
            Label label = new Label(field.getTitle());
            this.add(label, 0, i);
            Node node = field.getNode();
            this.add(node, 1, i);
            // Null or empty help adds no tooltip.
            if (field.getOptionalHelp() != null && !field.getOptionalHelp().isEmpty()) {
                String helpText = field.getOptionalHelp();
                Tooltip tooltip = new Tooltip(helpText);

                // Set the tooltip on the label and, for text fields and combo boxes, on the input.
                label.setTooltip(tooltip);
                // Other node types get the tooltip on their label only.
                if (node instanceof TextField) {
                    ((TextField) node).setTooltip(tooltip);
                } else if (node instanceof ComboBox) {
                    ((ComboBox) node).setTooltip(tooltip);
                }
            }
            i++;
        }
    }
}
