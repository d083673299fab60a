package com.dormerix.invoker;

public class Configuration {
    public static final String VERSION = "1.7.2";

    /**
     * Static, so one client is shared across the whole process; setDefaultApiClient replaces it
     * for all later callers.
     */
    private static ApiClient defaultApiClient = new ApiClient();

    /**
     * Get the default API client, which would be used when creating API instances
     * without providing an API client
     * 
     * @return Default API client
     */
    public static ApiClient getDefaultApiClient() {
        return defaultApiClient;
    }

    /**
     * Set the default API client, which would be used when creating API instances
     * without providing an API client
     * 
     * @param apiClient API client
     */
    public static void setDefaultApiClient(ApiClient apiClient) {
        defaultApiClient = apiClient;        
    }
}
