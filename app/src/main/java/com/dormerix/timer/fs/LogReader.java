/*
 * Replays a JSON Lines event log in file order. Each reader is bound to a base file name, and
 * forEvent builds that name from an event's id. processEvents resolves the name plus ".jsonl"
 * through FileSystem, parses each non-blank line into an AppEvent with Gson, and passes it to the
 * caller's consumer. A missing file, an unparsable line or a read error is logged rather than
 * thrown.
 */
package com.dormerix.timer.fs;

import com.google.gson.Gson;
import com.dormerix.timer.Logger;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

public class LogReader {
    private final String filename;
    private final Gson gson = new Gson();

    public LogReader(String filename) {
        this.filename = filename;
    }

    public static LogReader forEvent(EventState eventState) {
        return new LogReader("log-" + eventState.eventId);
    }

    public void processEvents(Consumer<AppEvent> callback) {
        // The ".jsonl" suffix is added here, so filename holds only the base name.
        String filePath = FileSystem.getFile(filename + ".jsonl").getAbsolutePath();
        
        if (!Files.exists(Paths.get(filePath))) {
            Logger.log("LogReader", String.format("Log file does not exist: %s", filePath));
            return;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }

                AppEvent event;
                try {
                    event = gson.fromJson(line, AppEvent.class);
                } catch (Exception e) {
                    // A malformed line is logged and skipped, so one bad record does not stop the
                    // remaining events from replaying.
                    Logger.log("LogReader", String.format("Failed to parse log line: %s", line));
                    e.printStackTrace();
                    continue;
                }
                // A failure of the callback is its own, not a parse failure; it ends the replay.
                if (event != null) {
                    callback.accept(event);
                }
            }
        } catch (IOException e) {
            // An I/O failure stops the replay, but the events read before it have already reached
            // the callback.
            Logger.log("LogReader", String.format("Error reading log file: %s", filePath));
            e.printStackTrace();
        }
    }
}
