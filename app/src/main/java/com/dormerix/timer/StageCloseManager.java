package com.dormerix.timer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Allows multiple listeners to be attached to a stage when it closes.
 *
 * This is necessary because JavaFX only allows ONE listener for close. If we add a second one it
 * removes the first.
 *
 * Also supports close guards (BooleanSupplier) that can veto X-button close.
 */
public class StageCloseManager {
    static private final Map<Stage, List<Callback<Stage>>> stageListeners = new HashMap<>();
    static private final Map<Stage, BooleanSupplier> closeGuards = new HashMap<>();
    static private final List<Stage> mainStages = new ArrayList<>();

    static public void addCloseListener(Stage stage, Callback<Stage> callback) {
        ensureHandlerInstalled(stage);
        stageListeners.get(stage).add(callback);
    }

    /**
     * Mark a main window. The user's close of the last one showing ends the program: Platform.exit
     * runs no close listener of the windows still open, so the window layout keeps them.
     */
    static public void addMainStage(Stage stage) {
        ensureHandlerInstalled(stage);
        mainStages.add(stage);
    }

    /**
     * Set a close guard for a stage.
     *
     * On X-button close request, the guard's supplier is checked.
     * Return false to veto/prevent the close, true to allow it.
     *
     * Only one guard per stage. Calling again replaces the previous guard.
     * A null guard allows the close.
     *
     * @param stage  the stage to guard
     * @param guard  supplier returning true to allow close, false to block
     */
    static public void setCloseGuard(Stage stage, BooleanSupplier guard) {
        ensureHandlerInstalled(stage);
        closeGuards.put(stage, guard);
    }

    /**
     * Install our close handler on the stage if it hasn't been installed yet.
     * Preserves any existing handler so it still gets called.
     */
    static private void ensureHandlerInstalled(Stage stage) {
        // computeIfAbsent runs the lambda only while the map holds no list for the stage: the
        // first time it is seen, or when a closed stage gets a listener before it is shown again.
        // That second install wraps our own handler, yet listeners fire once, as the first
        // invokeCloseListeners takes them out of the map.
        stageListeners.computeIfAbsent(stage, ignored -> {
            // Captured before being replaced so an earlier handler still runs first and can cancel
            // the close by consuming the event.
            EventHandler<WindowEvent> prevHandler = stage.getOnCloseRequest();

            stage.setOnCloseRequest(evt -> {
                if (prevHandler != null) {
                    prevHandler.handle(evt);
                }

                if (evt.isConsumed()) {
                    return;  // Another handler consumed it
                }

                // Check close guard before proceeding
                var guard = closeGuards.get(stage);
                if (guard != null && !guard.getAsBoolean()) {
                    evt.consume();
                    return;
                }

                invokeCloseListeners(stage);
                if (mainStages.remove(stage) && mainStages.stream().noneMatch(Stage::isShowing)) {
                    Platform.exit();
                }
            });

            // A closed stage leaves the map (see invokeCloseListeners); shown again, it gets its
            // listeners back.
            List<Callback<Stage>> listeners = new ArrayList<>();
            stage.addEventHandler(WindowEvent.WINDOW_SHOWING, e -> stageListeners.put(stage, listeners));
            return listeners;
        });
    }

    /**
     * JavaFX fires onCloseRequest only for external requests such as the X button, not for
     * stage.close(), so listeners are invoked here directly. The close guard is not consulted on
     * this path.
     */
    static public void close(Stage stage) {
        stage.close();
        invokeCloseListeners(stage);
    }

    static private void invokeCloseListeners(Stage stage) {
        // Removed so the map does not keep a closed stage; the stage itself keeps its listeners.
        var listeners = stageListeners.remove(stage);
        if (listeners != null) {
            // Listeners run in the order they were added. A stage with no listeners does nothing.
            listeners.forEach(listener -> listener.call(stage));
        }
    }
}
