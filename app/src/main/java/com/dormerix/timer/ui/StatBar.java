package com.dormerix.timer.ui;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * A row of text slots, one per key, in the order the keys are first set. Setting a key again
 * updates its slot in place.
 */
public class StatBar<K> extends HBox {
    private final Map<K, Label> labels = new HashMap<>();

    public StatBar() {
        super(20);
        setPadding(new Insets(0, 10, 0, 10));
    }

    /**
     * The text keeps the default colour.
     */
    public void set(K key, String text) {
        set(key, text, null);
    }

    /**
     * The colour is a CSS text fill such as "red" or "#333333"; null means the default colour.
     */
    public void set(K key, String text, String color) {
        Label label = labels.get(key);
        if (label == null) {
            label = new Label();
            labels.put(key, label);
            getChildren().add(label);
        }
        label.setText(text);
        label.setStyle(color != null ? "-fx-text-fill: " + color + ";" : "");
    }
}
