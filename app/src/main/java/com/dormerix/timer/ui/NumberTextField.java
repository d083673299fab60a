package com.dormerix.timer.ui;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * A text field that only takes digits. It may be left empty, so callers still check the text
 * before parsing it.
 */
public class NumberTextField extends TextField {
    public NumberTextField() {
        setTextFormatter(new TextFormatter<String>(change -> change.getControlNewText().matches("\\d*") ? change : null));
    }
}
