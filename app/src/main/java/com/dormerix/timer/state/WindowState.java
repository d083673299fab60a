package com.dormerix.timer.state;

import java.util.ArrayList;
import java.util.List;

/**
 * The extra windows open for one event, with their place on screen, so the next session with the
 * event can open them again.
 */
public class WindowState {
    public enum WindowType {
        TIMES_LIST,
        RESULTS,
        LAST_TIME,
        ANNOUNCER
    }

    /**
     * One window: its kind and geometry. x, y, width and height are the last values seen while the
     * window was neither maximized nor full screen.
     */
    public static class WindowInfo {
        public WindowType type;
        public double x;
        public double y;
        public double width;
        public double height;
        public boolean maximized;
        public boolean fullScreen;
    }

    private List<WindowInfo> windows = new ArrayList<>();

    public List<WindowInfo> getWindows() {
        return windows;
    }
}
