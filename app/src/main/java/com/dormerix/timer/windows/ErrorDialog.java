package com.dormerix.timer.windows;

import javafx.scene.control.Alert;

/**
 * A blocking error message. Call on the FX thread.
 */
public class ErrorDialog {
    static public void showAndWait(String title, String header, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }
}
