/*
 * A Button whose graphic combines an icon, a main label and an optional smaller sub-label. The
 * large form stacks them vertically with a 40 px icon; the small form places a 20 px icon to the
 * left of a text column. The four-argument constructor does all the layout, and the other
 * constructors supply the defaults of no sub-text and large. The setters change the existing
 * nodes' image or text in place without rebuilding the layout.
 */
package com.dormerix.timer.ui;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ImageTextButton extends Button {
    private Label subTextLabel;
    private ImageView imageView;
    private Label textLabel;

    public ImageTextButton(Image image, String text, String subText, boolean large) {
        imageView = new ImageView(image);

        // The icon is square, 40 by 40 in the large form and 20 by 20 in the small one.
        if (large) {
            imageView.setFitHeight(40);
            imageView.setFitWidth(40);
        } else {
            imageView.setFitHeight(20);
            imageView.setFitWidth(20);
        }

        imageView.setSmooth(true);
        textLabel = new Label(text);

        // Large buttons use 12px main text, while small ones use 14px.
        if (large) {
            textLabel.setStyle("-fx-font-size: 12px;");
        } else {
            textLabel.setStyle("-fx-font-size: 14px;");
        }


        // The sub-label node exists only if subText was non-null at construction.
        if (subText != null) {
            subTextLabel = new Label(subText);
            subTextLabel.setStyle("-fx-font-size: 10px;");
        }

        if (large) {
            VBox layout = new VBox(imageView, textLabel);
            if(subTextLabel != null) {
                layout.getChildren().add(subTextLabel);
            }
            layout.setAlignment(Pos.CENTER);
            // The large stack is given a preferred height of 70, which is more than the small
            // form's 35.
            layout.setPrefHeight(70);

            setGraphic(layout);

        } else {
            // Small version with inline layout
            VBox vLayout = new VBox(textLabel);
            HBox layout = new HBox(10, imageView, vLayout); // image left of text

            if(subTextLabel != null) {
                vLayout.getChildren().add(subTextLabel);
            } else {
                // Centering is applied only when the text column holds a single label, so that
                // label sits vertically centered beside the icon.
                vLayout.setAlignment(Pos.CENTER);
            }
            layout.setAlignment(Pos.CENTER);

            layout.setPrefHeight(35);
            setGraphic(layout);
        }
    }

    /**
     * This and the next two constructors fill in defaults: no sub-text unless one is given, and
     * the large form unless large is given.
     */
    public ImageTextButton(Image image, String text) {
        this(image, text, null, true);
    }

    public ImageTextButton(Image image, String text, String subText) {
        this(image, text, subText, true);
    }

    public ImageTextButton(Image image, String text, boolean large) {
        this(image, text, null, large);
    }

    public void setSubText(String text) {
        subTextLabel.setText(text);
    }

    public void setImage(Image image) {
        imageView.setImage(image);
    }

    public void updateText(String text) {
        textLabel.setText(text);
    }
}
