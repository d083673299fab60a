package com.dormerix.timer.fs;

import java.io.File;

/**
 * Files of the program live in one data folder. The system property dormerix.dataDir moves it
 * (tests use a temporary folder); the default is .dormerix-timer in the user's home folder.
 */
public class FileSystem {
    static public final String DATA_DIR_PROPERTY = "dormerix.dataDir";

    static public File getDataDir() {
        String dir = System.getProperty(DATA_DIR_PROPERTY);
        File dataDir = dir != null ? new File(dir) : new File(System.getProperty("user.home"), ".dormerix-timer");
        dataDir.mkdirs();
        return dataDir;
    }

    /**
     * A file or folder inside the data folder; it need not exist.
     */
    static public File getFile(String name) {
        return new File(getDataDir(), name);
    }
}
