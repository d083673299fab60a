/*
 * Each public helper builds its alert with the four-argument createAlert, which sets title, header
 * and content. The variants that take a Stage pass it through withOwner before showAndWait. The
 * confirm variants turn the chosen button into a boolean through isOk. The two-string showInfo and
 * confirm pass null as the header, and the variants without a Stage leave the alert without an
 * owner.
 */
package com.dormerix.timer.ui;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

/**
 * Builds and shows the program's alerts. createAlert only builds; the show and confirm methods
 * block until the user closes the alert. Call on the FX thread.
 */
public class AlertHelper {
    /**
     * Only the type is set, so title, header and content keep whatever defaults JavaFX gives that
     * alert type.
     */
    static public Alert createAlert(Alert.AlertType type) {
        return new Alert(type);
    }

    /**
     * A null owner leaves the alert without one.
     */
    static public Alert createAlert(Alert.AlertType type, Stage owner) {
        Alert alert = new Alert(type);
        if (owner != null) {
            alert.initOwner(owner);
        }
        return alert;
    }

    static public Alert createAlert(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        return alert;
    }

    static public void showInfo(String title, String content) {
        // Passes null as the header, so only the title and content come from the caller.
        showInfo(title, null, content);
    }

    static public void showInfo(String title, String header, String content) {
        // No owner is set here, so the alert is not tied to any window.
        createAlert(Alert.AlertType.INFORMATION, title, header, content).showAndWait();
    }

    static public void showInfo(String title, String header, String content, Stage owner) {
        show(Alert.AlertType.INFORMATION, title, header, content, owner);
    }

    static public void showError(String title, String header, String content, Stage owner) {
        show(Alert.AlertType.ERROR, title, header, content, owner);
    }

    static public void showWarning(String title, String content, Stage owner) {
        show(Alert.AlertType.WARNING, title, null, content, owner);
    }

    static public boolean confirm(String title, String content) {
        return confirm(title, null, content);
    }

    static public boolean confirm(String title, String header, String content) {
        // Same as the owner variant below, but the alert has no owner.
        return isOk(createAlert(Alert.AlertType.CONFIRMATION, title, header, content).showAndWait());
    }

    /**
     * True only when the user picks OK; closing the alert counts as cancel.
     */
    static public boolean confirm(String title, String header, String content, Stage owner) {
        return isOk(withOwner(createAlert(Alert.AlertType.CONFIRMATION, title, header, content), owner).showAndWait());
    }

    /**
     * Shared body of showInfo, showError and showWarning when they take an owner; it returns
     * nothing because these alerts only inform.
     */
    static private void show(Alert.AlertType type, String title, String header, String content, Stage owner) {
        withOwner(createAlert(type, title, header, content), owner).showAndWait();
    }

    static private Alert withOwner(Alert alert, Stage owner) {
        // initOwner must run before the alert is shown, because JavaFX rejects it on a stage that
        // is already showing; both callers call this before showAndWait.
        if (owner != null) {
            alert.initOwner(owner);
        }
        return alert;
    }

    static private boolean isOk(Optional<ButtonType> result) {
        // The identity check works because ButtonType.OK is a shared constant; an empty result or
        // any other button gives false.
        return result.isPresent() && result.get() == ButtonType.OK;
    }
}
