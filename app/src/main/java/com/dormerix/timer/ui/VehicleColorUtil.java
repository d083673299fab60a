package com.dormerix.timer.ui;

import javafx.scene.paint.Color;

/**
 * Reads the free-text colour of a vehicle.
 */
public class VehicleColorUtil {
    /**
     * Accepts CSS colour names and hex or rgb() values, ignoring case and spaces, so "Dark Blue"
     * reads as darkblue. Null, blank or unknown text gives null.
     */
    static public Color parse(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return Color.web(text.replace(" ", "").toLowerCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
