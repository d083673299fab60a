/* packages "com.dormerix.timer", "com.dormerix.timer.audio", "com.dormerix.timer.auto_timing", "com.dormerix.timer.diagnostics", "com.dormerix.timer.fs", "com.dormerix.timer.mainwindow_components", "com.dormerix.timer.mainwindow_components.cells", "com.dormerix.timer.mainwindow_components.columns", "com.dormerix.timer.objects", "com.dormerix.timer.server", "com.dormerix.timer.state", "com.dormerix.timer.state.fetch", "com.dormerix.timer.state.upload", "com.dormerix.timer.tools", "com.dormerix.timer.ui", "com.dormerix.timer.ui.forms", "com.dormerix.timer.windows" */
/* main class "com.dormerix.timer.DormeRixApplication" */
module DormeRixTimer {
    /* implied requires: version "21.0.8" */
    requires javafx.controls;
    requires javafx.graphics;
    requires javafx.media;
    /* version "21.0.8" */ requires java.desktop;
    requires com.dormerix.client;
    requires com.dormerix.timing_core;
    requires org.jetbrains.annotations;
    requires com.google.gson;
    requires com.fazecast.jSerialComm;
    requires okhttp3;
    requires kotlin.stdlib;
    /* version "21.0.8" */ requires jdk.crypto.cryptoki;
    requires org.apache.commons.text;
    requires com.j2html;
    requires org.eclipse.jetty.http;
    requires org.eclipse.jetty.server;
    requires org.eclipse.jetty.servlet;
    requires org.controlsfx.controls;


    // Qualified exports and opens give Gson reflective access, including private fields through
    // opens, to classes in these packages without exposing them to any other module.
    exports com.dormerix.timer.auto_timing to com.google.gson;
    exports com.dormerix.timer.diagnostics to com.google.gson;
    exports com.dormerix.timer.objects to com.google.gson;
    exports com.dormerix.timer.state to com.google.gson;
    exports com.dormerix.timer.server to com.google.gson;
    // Opened to javafx.graphics so the JavaFX launcher can reflectively construct the Application
    // class in this package.
    opens com.dormerix.timer to javafx.graphics;
    opens com.dormerix.timer.auto_timing to com.google.gson;
    opens com.dormerix.timer.objects to com.google.gson;
    opens com.dormerix.timer.state to com.google.gson;

    // Unqualified exports are readable by every module; packages not listed here stay internal.
    exports com.dormerix.timer;
    exports com.dormerix.timer.mainwindow_components;
    exports com.dormerix.timer.windows;
    exports com.dormerix.timer.ui.forms;
}
