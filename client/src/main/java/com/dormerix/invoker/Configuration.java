package com.dormerix.invoker;

/**
 * Holds the shared configuration for the API client.
 */
public class Configuration {
    /**
     * The version string of the API client.
     */
    public static final String VERSION = "1.7.31";

    /**
     * Created when the class loads, so getDefaultApiClient returns a usable client until another
     * one is set.
     */
    private static ApiClient defaultApiClient = new ApiClient();

    /**
     * Get the default API client, which would be used when creating API instances without providing
     * an API client.
     *
     * @return Default API client
     */
    public static ApiClient getDefaultApiClient() {
        return defaultApiClient;
    }

    /**
     * Set the default API client, which would be used when creating API instances without providing
     * an API client.
     *
     * @param apiClient API client
     */
    public static void setDefaultApiClient(ApiClient apiClient) {
        // No null check; a null passed here is what getDefaultApiClient returns afterwards.
        defaultApiClient = apiClient;
    }
}
