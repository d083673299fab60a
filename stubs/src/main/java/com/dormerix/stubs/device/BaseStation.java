package com.dormerix.stubs.device;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the USB base station of the DormeRix timers (the device DormeRixUSBTimer talks to
 * over a serial port at 115200 baud). It works on one end of a pseudo-terminal pair made by socat;
 * the program's port setting points at the other end:
 *
 * <pre>
 * socat -d -d pty,raw,echo=0,link=DIR/ttyHOST pty,raw,echo=0,link=DIR/ttyDEV &amp;
 * java -cp stubs/target/classes com.dormerix.stubs.device.BaseStation DIR/ttyDEV [--auto SECONDS]
 * </pre>
 *
 * It answers the host's lines (GET_VERSION, QUERY_STATUS, DIS:, TIMESTAMP:, SET_SIGN_DELAY:) and,
 * on commands typed on standard input (see HELP) or every run with --auto, writes what the
 * station reports: timing pulses from its remotes, hardware button presses, display and split
 * timer status and DIAG lines. Pulse timestamps are the station clock in epoch ms (set from the
 * host's TIMESTAMP sync), so they share one clock with the host's manual triggers.
 */
public class BaseStation {
    static private final String HELP = String.join("\n",
            "Commands:",
            "  start [remote]              a START pulse (remote id, default 1)",
            "  split <n> [remote]          a SPLIT_<n> pulse",
            "  finish [remote]             a FINISH pulse",
            "  run <seconds> [remote]      a START now and a FINISH after <seconds>",
            "  btn START|FINISH|RESET_START|RESET_FINISH   a hardware button press",
            "  display on|off <id>         a display comes online or goes offline",
            "  splittimer on|off <id>      a split timer (e.g. SPLIT_1) comes online or goes offline",
            "  diag [type]                 a DIAG line for the unit type (default base)",
            "  raw <text>                  write <text> as a line",
            "  quit");

    /** Version 3 or above makes the host send TIMESTAMP syncs; DISPLAY says a display is fitted. */
    static private final String VERSION_LINE = "SDBS:VERSION:3:DISPLAY";

    private final OutputStream out;
    private final Random random = new Random();
    private final Set<String> onlineDisplays = new LinkedHashSet<>();
    private final Set<String> onlineSplitTimers = new LinkedHashSet<>();
    /** Start timestamps per remote id that have no finish yet, oldest first. */
    private final Map<Long, ArrayDeque<Long>> openStarts = new HashMap<>();
    /** Station clock minus this machine's clock, from the last TIMESTAMP sync. */
    private long clockOffsetMs = 0;
    private boolean clockSynced = false;
    private long lastTimestamp = 0;
    private int signDelaySeconds = 0;
    private int displayTimeouts = 0;
    private boolean hostSeen = false;

    public BaseStation(OutputStream out) {
        this.out = out;
        onlineDisplays.add("1");
    }

    static public void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: BaseStation <path of the device end of the pty pair> [--auto <seconds>]");
            System.exit(2);
        }
        Integer autoSeconds = null;
        if (args.length >= 3 && args[1].equals("--auto")) {
            autoSeconds = Integer.valueOf(args[2]);
        }

        var station = new BaseStation(new FileOutputStream(args[0]));
        var hostReader = new Thread(() -> station.readHost(args[0]), "host-reader");
        hostReader.setDaemon(true);
        hostReader.start();

        if (autoSeconds != null) {
            int seconds = autoSeconds;
            var auto = new Thread(() -> station.autoRuns(seconds), "auto-runs");
            auto.setDaemon(true);
            auto.start();
        }

        System.out.println("Base station on " + args[0] + ". Type 'help' for commands.");
        var console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit")) {
                break;
            }
            if (!line.isEmpty()) {
                try {
                    station.command(line);
                } catch (RuntimeException e) {
                    System.out.println("? " + e.getMessage() + "\n" + HELP);
                }
            }
        }
        System.exit(0);
    }

    /**
     * Reads the host's lines until the pty closes.
     */
    void readHost(String path) {
        try (var in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.US_ASCII))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    hostLine(line);
                }
            }
        } catch (IOException e) {
            System.out.println("Host link closed: " + e.getMessage());
        }
    }

    synchronized void hostLine(String line) {
        System.out.println("host> " + line);
        hostSeen = true;
        if (line.equals("GET_VERSION")) {
            write(VERSION_LINE);
        } else if (line.equals("QUERY_STATUS")) {
            for (String id : onlineDisplays) {
                write("DISP_ONLINE:" + id);
            }
            for (String id : onlineSplitTimers) {
                write("SPLIT_ONLINE:" + id);
            }
        } else if (line.startsWith("TIMESTAMP:")) {
            clockOffsetMs = Long.parseLong(line.substring("TIMESTAMP:".length())) - System.currentTimeMillis();
            clockSynced = true;
        } else if (line.startsWith("SET_SIGN_DELAY:")) {
            signDelaySeconds = Integer.parseInt(line.substring("SET_SIGN_DELAY:".length()));
            System.out.println("Sign delay is now " + signDelaySeconds + " s");
        } else if (line.startsWith("DIS:")) {
            // DIS:<display id>:<MMSScc>
            String[] parts = line.split(":");
            String id = parts[1];
            write("TX display cmd " + id);
            if (onlineDisplays.contains(id)) {
                String t = parts[2];
                int len = t.length();
                System.out.println("Display " + id + " shows " + t.substring(0, len - 4) + ":" + t.substring(len - 4, len - 2) + "." + t.substring(len - 2));
                write("DISP_ACK:" + id);
            } else {
                displayTimeouts++;
                write("DISP_TIMEOUT:" + id);
            }
        } else {
            write("Ignoring unknown packet: " + line);
        }
    }

    synchronized void command(String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "help" -> System.out.println(HELP);
            case "start" -> start(remote(w, 1));
            case "split" -> split(Integer.parseInt(w[1]), remote(w, 2));
            case "finish" -> finish(remote(w, 1));
            case "run" -> {
                long remote = remote(w, 2);
                long ms = Math.round(Double.parseDouble(w[1]) * 1000);
                start(remote);
                var finisher = new Thread(() -> {
                    sleep(ms);
                    synchronized (this) {
                        finish(remote);
                    }
                });
                finisher.setDaemon(true);
                finisher.start();
            }
            case "btn" -> write("BTN:" + w[1].toUpperCase());
            case "display" -> status("DISP", onlineDisplays, w[1], w[2]);
            case "splittimer" -> status("SPLIT", onlineSplitTimers, w[1], w[2]);
            case "diag" -> write(String.format("DIAG:%s:rst=1,rc=0,st=0,df=%d,dd=0,sync=%d,rej=0",
                    w.length > 1 ? w[1] : "base", displayTimeouts, clockSynced ? 1 : 0));
            case "raw" -> write(line.substring(4));
            default -> throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    /**
     * With --auto: once the host has spoken, a run of about the given length, then a pause of two
     * seconds, over and over.
     */
    void autoRuns(int seconds) {
        while (true) {
            sleep(1000);
            synchronized (this) {
                if (!hostSeen) {
                    continue;
                }
                start(1);
            }
            sleep(seconds * 1000L + random.nextInt(2000));
            synchronized (this) {
                finish(1);
            }
            sleep(2000);
        }
    }

    private void start(long remote) {
        long ts = timestamp();
        openStarts.computeIfAbsent(remote, r -> new ArrayDeque<>()).add(ts);
        pulse(remote, "START", ts, 0);
        write("Sending ACK: " + remote);
    }

    private void split(int n, long remote) {
        long ts = timestamp();
        Long startTs = openStarts.getOrDefault(remote, new ArrayDeque<>()).peekFirst();
        write(String.format("Received: EVT:%d:SPLIT_%d:%d:%s", remote, n, ts, seconds(startTs == null ? 0 : ts - startTs)));
        write("Sending ACK: " + remote);
    }

    private void finish(long remote) {
        long ts = timestamp();
        Long startTs = openStarts.getOrDefault(remote, new ArrayDeque<>()).pollFirst();
        pulse(remote, "FINISH", ts, startTs == null ? 0 : ts - startTs);
        write("Sending ACK: " + remote);
    }

    private void pulse(long remote, String point, long ts, long elapsedMs) {
        write(String.format("Received: %d:%s:%d:%s", remote, point, ts, seconds(elapsedMs)));
    }

    private void status(String prefix, Set<String> online, String onOff, String id) {
        boolean on = onOff.equals("on");
        if (on) {
            online.add(id);
        } else {
            online.remove(id);
        }
        write(prefix + (on ? "_ONLINE:" : "_OFFLINE:") + id);
    }

    /**
     * The station clock in epoch ms; never the same value twice, so the host's duplicate check
     * (remote id and timestamp) passes every pulse.
     */
    private long timestamp() {
        lastTimestamp = Math.max(System.currentTimeMillis() + clockOffsetMs, lastTimestamp + 1);
        return lastTimestamp;
    }

    static private String seconds(long ms) {
        return String.format("%d.%03d", ms / 1000, ms % 1000);
    }

    static private long remote(String[] words, int index) {
        return words.length > index ? Long.parseLong(words[index]) : 1;
    }

    static private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void write(String line) {
        System.out.println("dev> " + line);
        try {
            out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException e) {
            System.out.println("Could not write: " + e.getMessage());
        }
    }
}
