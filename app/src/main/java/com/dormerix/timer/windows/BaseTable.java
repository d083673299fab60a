package com.dormerix.timer.windows;

import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * The common type of the main window's three views (entries, times, results). The main window
 * switches the shown table's shortcuts on and places its toolbar bottom-left.
 */
public abstract class BaseTable extends VBox {
    public abstract void setShortcutsEnabled(boolean enabled);

    /**
     * May return null; the main window then shows only its own buttons.
     */
    public abstract Pane getToolbar();
}
