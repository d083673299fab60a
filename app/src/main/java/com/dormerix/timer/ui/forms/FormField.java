package com.dormerix.timer.ui.forms;

import javafx.scene.Node;

/**
 * One row of a SimpleForm: a title, the input node and an optional help text, which may be null.
 */
public class FormField {
    private final String title;
    private final Node node;
    private final String optionalHelp;

    public FormField(String title, Node node, String optionalHelp) {
        this.title = title;
        this.node = node;
        this.optionalHelp = optionalHelp;
    }

    public String getTitle() {
        return title;
    }

    public Node getNode() {
        return node;
    }

    public String getOptionalHelp() {
        return optionalHelp;
    }
}
