/*
 * Loads and saves the mobile timers' trigger settings as JSON in the data folder. Loading falls
 * back to a new, empty config when the file is missing, unreadable or empty, and failures in
 * either direction are logged rather than thrown.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.Logger;
import com.dormerix.timer.fs.FileSystem;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Settings of the mobile timers: which of the account's devices trigger starts and finishes.
 * Saved as JSON in the data folder.
 */
public class DormeRixMobileConfig {
    static private final String FILE_NAME = "mobile-timing.json";

    /**
     * A new default config leaves both ids null.
     */
    public Long startTriggerDeviceId;
    public Long finishTriggerDeviceId;

    static public DormeRixMobileConfig loadFromDiskOrCreateDefault() {
        File file = FileSystem.getFile(FILE_NAME);
        if (file.exists()) {
            try {
                DormeRixMobileConfig config = new Gson().fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), DormeRixMobileConfig.class);
                // Gson gives null for an empty file, which also falls through to the default.
                if (config != null) {
                    return config;
                }
            } catch (Exception e) {
                // Reached for a read failure and for malformed JSON alike.
                Logger.log("DormeRixMobileConfig", "Could not read " + file + ": " + e.getMessage());
            }
        }
        return new DormeRixMobileConfig();
    }

    public void save() {
        File file = FileSystem.getFile(FILE_NAME);
        try {
            // Replaces the whole file with the current field values.
            Files.writeString(file.toPath(), new Gson().toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.log("DormeRixMobileConfig", "Could not save " + file + ": " + e.getMessage());
        }
    }
}
