package com.dormerix.timer.state;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.dormerix.timer.Logger;
import com.dormerix.timer.fs.FileSystem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import javafx.beans.InvalidationListener;
import javafx.stage.Stage;

/**
 * Keeps the window layout per event in one file in the data folder. A session starts with
 * setCurrentEvent: the layout stored for that event stays readable through getCurrentWindowState,
 * and the first window tracked in the session starts the new layout that replaces it. FX thread
 * only.
 */
public class WindowStateManager {
    static public final String FILE_NAME = "window-state.json";

    static private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    static private WindowStateManager instance;

    // Event id -> stored layout.
    private final Map<Long, WindowState> stored;

    private Long currentEventId;

    // The layout stored for the current event when the session started.
    private WindowState previousState;

    // The layout of this session; stored once a window is tracked.
    private WindowState sessionState;

    private final Map<Stage, Tracked> tracked = new HashMap<>();

    private static class Tracked {
        WindowState state;
        WindowState.WindowInfo info;
        InvalidationListener listener;
    }

    private WindowStateManager() {
        stored = load();
    }

    static public WindowStateManager getInstance() {
        if (instance == null) {
            instance = new WindowStateManager();
        }
        return instance;
    }

    public void setCurrentEvent(long eventId) {
        currentEventId = eventId;
        previousState = stored.get(eventId);
        sessionState = new WindowState();
    }

    public boolean hasStoredWindows(long eventId) {
        WindowState state = stored.get(eventId);
        return state != null && !state.getWindows().isEmpty();
    }

    /**
     * The layout stored for the current event when it was set, or null.
     */
    public WindowState getCurrentWindowState() {
        return previousState;
    }

    /**
     * Adds the window to the current event's layout with its present geometry and keeps that
     * geometry up to date while the window moves or changes size.
     */
    public void trackWindow(Stage stage, WindowState.WindowType type) {
        if (currentEventId == null || tracked.containsKey(stage)) {
            return;
        }

        Tracked t = new Tracked();
        t.state = sessionState;
        t.info = new WindowState.WindowInfo();
        t.info.type = type;
        // The first geometry is taken as it is, so a window that opened maximized still has a size
        // to return to.
        t.info.x = stage.getX();
        t.info.y = stage.getY();
        t.info.width = stage.getWidth();
        t.info.height = stage.getHeight();
        update(stage, t.info);
        t.listener = observable -> {
            update(stage, t.info);
            save();
        };
        stage.xProperty().addListener(t.listener);
        stage.yProperty().addListener(t.listener);
        stage.widthProperty().addListener(t.listener);
        stage.heightProperty().addListener(t.listener);
        stage.maximizedProperty().addListener(t.listener);
        stage.fullScreenProperty().addListener(t.listener);
        tracked.put(stage, t);

        sessionState.getWindows().add(t.info);
        stored.put(currentEventId, sessionState);
        save();
    }

    /**
     * The window leaves the layout; a closed window is not opened again next time.
     */
    public void untrackWindow(Stage stage) {
        Tracked t = tracked.remove(stage);
        if (t == null) {
            return;
        }

        stage.xProperty().removeListener(t.listener);
        stage.yProperty().removeListener(t.listener);
        stage.widthProperty().removeListener(t.listener);
        stage.heightProperty().removeListener(t.listener);
        stage.maximizedProperty().removeListener(t.listener);
        stage.fullScreenProperty().removeListener(t.listener);
        t.state.getWindows().remove(t.info);
        save();
    }

    private void update(Stage stage, WindowState.WindowInfo info) {
        info.maximized = stage.isMaximized();
        info.fullScreen = stage.isFullScreen();
        // A maximized or full-screen window keeps the geometry it had before.
        if (!info.maximized && !info.fullScreen) {
            info.x = stage.getX();
            info.y = stage.getY();
            info.width = stage.getWidth();
            info.height = stage.getHeight();
        }
    }

    static private Map<Long, WindowState> load() {
        File file = FileSystem.getFile(FILE_NAME);
        if (file.exists()) {
            try {
                Type type = new TypeToken<HashMap<Long, WindowState>>() {}.getType();
                Map<Long, WindowState> map = gson.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), type);
                if (map != null) {
                    return map;
                }
            } catch (Exception e) {
                Logger.log("WindowStateManager", "Could not read " + file + ": " + e.getMessage());
            }
        }
        return new HashMap<>();
    }

    private void save() {
        File file = FileSystem.getFile(FILE_NAME);
        try {
            Files.writeString(file.toPath(), gson.toJson(stored), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.log("WindowStateManager", "Could not write " + file + ": " + e.getMessage());
        }
    }
}
