package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.WindowState;
import com.dormerix.timer.state.WindowStateManager;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The stage of the Last Time and Announcer windows: shown with the saved geometry (maximized
 * without one), kept in the window layout, and rendered again on every app event until it closes.
 */
class LiveWindows {
    private LiveWindows() {
    }

    static void show(Scene scene, String title, WindowState.WindowInfo info, WindowState.WindowType type, Runnable render) {
        Stage stage = StageProvider.createStage();
        stage.setTitle(title);
        stage.setScene(scene);
        stage.show();
        // Only a window without a saved place is centred (on the next pulse, once it has its size).
        if (info == null) Platform.runLater(stage::centerOnScreen);

        if (info != null) {
            stage.setX(info.x);
            stage.setY(info.y);
            stage.setWidth(info.width);
            stage.setHeight(info.height);
            stage.setMaximized(info.maximized);
            stage.setFullScreen(info.fullScreen);
        } else {
            stage.setMaximized(true);
        }

        // Tracking starts only after the saved geometry is applied.
        WindowStateManager.getInstance().trackWindow(stage, type);

        Callback<AppEvent> listener = event -> render.run();
        render.run();
        GlobalState.getInstance().eventBus.subscribe(listener);

        StageCloseManager.addCloseListener(stage, s -> {
            GlobalState.getInstance().eventBus.unsubscribe(listener);
            WindowStateManager.getInstance().untrackWindow(stage);
        });
    }
}
