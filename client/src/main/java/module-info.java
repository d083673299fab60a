/**
 * The cloud API client: the HTTP plumbing (invoker), the JSON models (model) and the operations
 * class (api) that com.dormerix.timer.API holds.
 */
module com.dormerix.client {
    requires okhttp3;
    requires okio;
    requires com.google.gson;

    exports com.dormerix.invoker;
    exports com.dormerix.model;
    exports com.dormerix.api;

    // Gson reads and writes the models' private fields.
    opens com.dormerix.model to com.google.gson;
}
