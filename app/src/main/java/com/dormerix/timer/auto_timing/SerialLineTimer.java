package com.dormerix.timer.auto_timing;

import com.dormerix.timer.Logger;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A third-party timer on a serial port (9600 baud, 8N1) sending newline-ended ASCII lines. The
 * program holds no protocol for these timers, so the format is assumed: the first number on a
 * line is a finish time in seconds, e.g. "45.123".
 */
abstract class SerialLineTimer extends TimingInterface {
    static private final Pattern SECONDS = Pattern.compile("\\d+(?:\\.\\d+)?");

    /** Bytes of the line read so far; a line may arrive over several reads. */
    private final ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();

    SerialLineTimer(AutoTimingConfig config) {
        super(config, 9600);
    }

    @Override
    public boolean startListening() {
        var port = openPort();
        if (port == null)
            return false;

        PortHolder.getInstance().subscribeToPort(config.portPath, this);
        amListening = true;
        return true;
    }

    @Override
    public void handleSerialEvent(SerialPortEvent event) {
        if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
            handleClosed();
            return;
        }
        var port = PortHolder.getInstance().get(config.portPath);
        if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE || port == null)
            return;

        var buffer = new byte[Math.max(port.bytesAvailable(), 1024)];
        var numRead = port.readBytes(buffer, buffer.length);
        for (var i = 0; i < numRead; i++) {
            if (buffer[i] == '\n' || buffer[i] == '\r') {
                var line = lineBytes.toString(StandardCharsets.US_ASCII).trim();
                lineBytes.reset();
                if (!line.isEmpty())
                    handleLine(line);
            } else {
                lineBytes.write(buffer[i]);
            }
        }
    }

    /**
     * One line from the timer, without its line end.
     */
    void handleLine(String line) {
        Matcher matcher = SECONDS.matcher(line);
        if (!matcher.find()) {
            Logger.log(getClass().getSimpleName(), "Unknown line: " + line);
            return;
        }
        var ms = (int) Math.round(Double.parseDouble(matcher.group()) * 1000);
        handleNewTimingEvent(new TimingEvent(ms));
    }
}
