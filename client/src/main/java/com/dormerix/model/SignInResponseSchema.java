/*
 * Holds the token string from a sign-in reply. DefaultApiTest reads it with getToken and passes it
 * to the later API calls.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * The token issued for this device code.
 */
public class SignInResponseSchema {
    @SerializedName("token")
    private String token;

    public SignInResponseSchema() {
    }

    public SignInResponseSchema token(String token) {
        this.token = token;
        return this;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
