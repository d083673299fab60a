/**
 * The scoring library: results tables, fun stats and their HTML rendering.
 */
module com.dormerix.timing_core {
    requires com.google.gson;
    requires com.j2html;

    exports com.dormerix.timing_core.dto;
    exports com.dormerix.timing_core.lib;

    // HTMLRenderer serialises its private FilterOptionHTML with Gson.
    opens com.dormerix.timing_core.lib to com.google.gson;
}
