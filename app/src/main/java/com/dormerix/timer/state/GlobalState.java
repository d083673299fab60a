package com.dormerix.timer.state;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.dormerix.timer.Logger;
import com.dormerix.timer.auto_timing.AutoTimingConfig;
import com.dormerix.timer.fs.FileSystem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Settings of the whole program, kept in one file in the data folder: the device code and token
 * every server call sends, and the timing device setup. The two buses live only while the program
 * runs.
 */
public class GlobalState {
    static public final String FILE_NAME = "global-state.json";

    static private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    static private GlobalState instance;

    public String deviceCode;

    public String token;

    // Null until a timing device has been set up.
    public AutoTimingConfig autoTimingConfig;

    // Every recorded or tailed change of an event, published on the FX thread.
    public transient EventBus<AppEvent> eventBus = new EventBus<>();

    // A new timing device setup, published once the setup window is gone.
    public transient EventBus<AutoTimingConfig> timingConfigEventBus = new EventBus<>();

    private GlobalState() {
    }

    /**
     * Loaded from disk on first use. A missing or unreadable file gives empty settings.
     */
    static public synchronized GlobalState getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    static private GlobalState load() {
        File file = FileSystem.getFile(FILE_NAME);
        if (file.exists()) {
            try {
                GlobalState state = gson.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), GlobalState.class);
                if (state != null) {
                    return state;
                }
            } catch (Exception e) {
                Logger.log("GlobalState", "Could not read " + file + ": " + e.getMessage());
            }
        }
        return new GlobalState();
    }

    public synchronized void save() {
        File file = FileSystem.getFile(FILE_NAME);
        try {
            Files.writeString(file.toPath(), gson.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.log("GlobalState", "Could not write " + file + ": " + e.getMessage());
        }
    }
}
