package com.dormerix.timer;

import com.dormerix.api.DefaultApi;

/**
 * Holds the program's cloud API client. It talks to the base URL that the system property
 * dormerix.apiBaseUrl names (default http://localhost:8787); tests may replace the instance.
 */
public class API {
    static public DefaultApi instance = new DefaultApi();

    private API() {
    }
}
