package com.dormerix.timer.ui;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

/**
 * The toolbar and button icons, loaded once from the resource folder /icons ("add" is
 * /icons/add.png). A missing icon gives a blank 1x1 image instead of failing.
 */
public class ImageAssets {
    private static final Map<String, Image> cache = new HashMap<>();

    static public Image get(String name) {
        Image image = cache.get(name);
        if (image == null) {
            InputStream stream = ImageAssets.class.getResourceAsStream("/icons/" + name + ".png");
            image = stream != null ? new Image(stream) : new WritableImage(1, 1);
            cache.put(name, image);
        }
        return image;
    }
}
