/**
 * Declares the application module, the JavaFX, serial, HTTP server, JSON and other modules it
 * reads, and which of its packages other modules may access.
 */
module DormeRixTimer {
    requires javafx.controls;
    requires javafx.graphics;
    requires javafx.media;
    requires java.desktop;
    requires com.dormerix.client;
    requires com.dormerix.timing_core;
    requires org.jetbrains.annotations;
    requires com.google.gson;
    requires com.fazecast.jSerialComm;
    requires okhttp3;
    requires kotlin.stdlib;
    requires jdk.crypto.cryptoki;
    requires org.apache.commons.text;
    requires com.j2html;
    requires org.eclipse.jetty.http;
    requires org.eclipse.jetty.server;
    requires org.eclipse.jetty.servlet;
    requires org.controlsfx.controls;


    // These exports give Gson access to public types only; the opens below also allow reflection
    // on private fields.
    exports com.dormerix.timer.auto_timing to com.google.gson;
    exports com.dormerix.timer.diagnostics to com.google.gson;
    exports com.dormerix.timer.objects to com.google.gson;
    exports com.dormerix.timer.state to com.google.gson;
    exports com.dormerix.timer.server to com.google.gson;
    // Lets the JavaFX runtime reflectively create classes in the main package.
    opens com.dormerix.timer to javafx.graphics;
    opens com.dormerix.timer.auto_timing to com.google.gson;
    opens com.dormerix.timer.objects to com.google.gson;
    opens com.dormerix.timer.state to com.google.gson;

    exports com.dormerix.timer;
    exports com.dormerix.timer.mainwindow_components;
    exports com.dormerix.timer.windows;
    exports com.dormerix.timer.ui.forms;
}
