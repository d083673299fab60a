/*
 * Holds the single id that Gson reads from the JSON key id. The fluent id method sets it and
 * returns the same object, so calls can chain.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * The stored timer diagnostic's id.
 */
public class CreateTimerDiagnosticResponse {
    @SerializedName("id")
    private Long id;

    public CreateTimerDiagnosticResponse() {
    }

    public CreateTimerDiagnosticResponse id(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
