/*
 * Asks the user for one line of text and returns it when OK is pressed, or null for any other
 * button. When the owner stage has a scene, the dialog is attached to it without blocking other
 * windows. The owner's size, position and maximized flag are captured at construction and restored
 * after the dialog hides, and then the owner is focused and brought to the front.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageProvider;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class TextPromptDialog extends Dialog<String> {
    public TextPromptDialog(String title, String header, String prompt) {
        // Uses the stage from StageProvider.getOwnerStage; if that is null or has no scene, the
        // dialog gets no owner and nothing is restored.
        this(title, header, prompt, StageProvider.getOwnerStage());
    }

    public TextPromptDialog(String title, String header, String prompt, Stage ownerStage) {
        this.setTitle(title);
        this.setHeaderText(header);

        if (ownerStage != null && ownerStage.getScene() != null) {
            initOwner(ownerStage);
            initModality(Modality.NONE);
            // Geometry is read here, before the dialog shows, so the restore puts back the owner's
            // state as it was at construction.
            double width = ownerStage.getWidth();
            double height = ownerStage.getHeight();
            double x = ownerStage.getX();
            double y = ownerStage.getY();
            boolean maximized = ownerStage.isMaximized();
            setOnHidden(e ->
                Platform.runLater(() -> {
                    // A maximized owner is only re-maximized; the stored size and position are
                    // applied only when it was not maximized.
                    if (maximized) {
                        ownerStage.setMaximized(true);
                    } else {
                        ownerStage.setWidth(width);
                        ownerStage.setHeight(height);
                        ownerStage.setX(x);
                        ownerStage.setY(y);
                    }
                    ownerStage.requestFocus();
                    ownerStage.toFront();
                })
            );
        }

        ButtonType okButtonType = ButtonType.OK;
        this.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        TextField editField = new TextField();
        editField.setPromptText(prompt);

        VBox box = new VBox();
        box.getChildren().add(editField);
        this.getDialogPane().setContent(box);
        // Compares by identity with ButtonType.OK, so OK yields the text, possibly empty; Cancel
        // or any other close yields null.
        this.setResultConverter(dialogButton -> dialogButton == okButtonType ? editField.getText() : null);

        // Runs on a later pulse, after the constructor returns, so the request reaches the
        // finished dialog's text field.
        Platform.runLater(editField::requestFocus);
    }
}
