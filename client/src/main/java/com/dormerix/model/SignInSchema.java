/*
 * Forms the JSON body of a sign-in request from an email and a password. DefaultApiTest builds it
 * with the fluent email and password methods, which return this, and a wrong password leads to an
 * ApiException with code 401.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * Sign-in credentials; the device code travels as a header.
 */
public class SignInSchema {
    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    public SignInSchema() {
    }

    public SignInSchema email(String email) {
        this.email = email;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public SignInSchema password(String password) {
        this.password = password;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
