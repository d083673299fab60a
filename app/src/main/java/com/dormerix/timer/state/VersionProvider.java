package com.dormerix.timer.state;

/**
 * The program's version, shown in the About window.
 */
public class VersionProvider {
    static public final String VERSION = "1.0.0";

    static public String getVersion() {
        return VERSION;
    }
}
