package com.dormerix.timer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;

import com.dormerix.timer.fs.FileSystem;

/**
 * The program's log: each line goes to standard output and to the log file in the data folder.
 * Called from any thread.
 */
public final class Logger {
    static public final String LOG_FILE_NAME = "dormerix-timer.log";

    private Logger() {
    }

    static public synchronized void log(String tag, String message) {
        String line = LocalDateTime.now() + " [" + tag + "] " + message;
        System.out.println(line);
        try (FileWriter writer = new FileWriter(getLogFile(), true)) {
            writer.write(line + System.lineSeparator());
        } catch (IOException e) {
            System.out.println("Could not write to the log file: " + e.getMessage());
        }
    }

    static public File getLogFile() {
        return FileSystem.getFile(LOG_FILE_NAME);
    }
}
