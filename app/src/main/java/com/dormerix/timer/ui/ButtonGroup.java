package com.dormerix.timer.ui;

import java.util.List;

/**
 * Highlights one of a group of buttons at a time: the active one gets the second colour as its
 * background, all others the first.
 */
public class ButtonGroup {
    private final List<ImageTextButton> buttons;
    private final String inactiveColor;
    private final String activeColor;

    public ButtonGroup(List<ImageTextButton> buttons, String inactiveColor, String activeColor) {
        this.buttons = buttons;
        this.inactiveColor = inactiveColor;
        this.activeColor = activeColor;
        for (ImageTextButton button : buttons) {
            button.setStyle("-fx-background-color: " + inactiveColor + ";");
        }
    }

    public void setActive(ImageTextButton active) {
        for (ImageTextButton button : buttons) {
            String color = button == active ? activeColor : inactiveColor;
            button.setStyle("-fx-background-color: " + color + ";");
        }
    }
}
