package com.dormerix.timer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.scene.control.Dialog;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Every window of the program gets its stage here, so the open stages can be listed (the test
 * harness finds nodes through them) and dialogs get the primary stage as their owner. FX thread
 * only.
 */
public class StageProvider {
    static private final List<Stage> stages = new ArrayList<>();

    static private Stage primaryStage;

    /**
     * The stage stays in the registry until it is hidden.
     */
    static public Stage createStage() {
        Stage stage = new Stage();
        stages.add(stage);
        stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> stages.remove(stage));
        return stage;
    }

    static public void setPrimaryStage(Stage stage) {
        primaryStage = stage;
    }

    /**
     * The primary stage, or null before one is set.
     */
    static public Stage getOwnerStage() {
        return primaryStage;
    }

    /**
     * The stage blocks the rest of the program until it is closed. It gets the primary stage as its
     * owner when that is another stage; call this before the stage is shown.
     */
    static public void configureAsModal(Stage stage) {
        if (primaryStage != null && primaryStage != stage && stage.getOwner() == null) {
            stage.initOwner(primaryStage);
        }
        stage.initModality(Modality.APPLICATION_MODAL);
    }

    /**
     * The dialog is owned by the primary stage once that stage has a scene.
     */
    static public void configureDialog(Dialog<?> dialog) {
        if (primaryStage != null && primaryStage.getScene() != null) {
            dialog.initOwner(primaryStage);
        }
    }

    /**
     * The registered stages that are showing, in the order they were created.
     */
    static public Collection<Stage> getOpenStages() {
        List<Stage> open = new ArrayList<>();
        for (Stage stage : stages) {
            if (stage.isShowing()) {
                open.add(stage);
            }
        }
        return open;
    }
}
