package com.dormerix.timer;

import com.dormerix.timer.fs.FileSystem;
import com.dormerix.timer.state.GlobalState;

import java.io.File;
import java.util.ArrayList;

import javafx.stage.Stage;

/**
 * "Reset & Logout": forgets the sign-in and everything saved on this machine, then starts over
 * at sign-in.
 */
public class Logout {
    private Logout() {
    }

    /**
     * Clears the device code, token and timing device setup, deletes every file in the data
     * folder except the program's log (event states, change logs, window layouts, recordings), and
     * closes the given main window and every other open window. Changes not yet uploaded are lost.
     * The sign-in dialog opens before the windows close, so the program keeps running (it is a
     * dialog, not a registered stage, so it stays open). FX thread only.
     */
    static public void resetAndLogout(Stage stage) {
        GlobalState globalState = GlobalState.getInstance();
        globalState.deviceCode = null;
        globalState.token = null;
        globalState.autoTimingConfig = null;

        Logger.log("Logout", "Reset and logout");
        DormeRixApplication.startSession();

        // Closing through StageCloseManager stops each window's timers and listeners, so nothing
        // writes the files again once they are deleted.
        StageCloseManager.close(stage);
        for (Stage open : new ArrayList<>(StageProvider.getOpenStages())) {
            StageCloseManager.close(open);
        }

        File[] files = FileSystem.getDataDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.getName().equals(Logger.LOG_FILE_NAME)) {
                    delete(file);
                }
            }
        }
    }

    static private void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            Logger.log("Logout", "Could not delete " + file);
        }
    }
}
