/*
 * Models one competitor decoded by Gson, with each field bound to its JSON key through
 * SerializedName. All four fields are wrappers or strings, so keys the server omits stay null.
 * Fluent methods named after fields return this for chaining; get and set pairs read and replace
 * values.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * A competitor (driver) as stored by the server.
 */
public class GetCompetitorSchema {
    @SerializedName("id")
    private Long id;

    @SerializedName("name")
    private String name;

    /**
     * Email and phone are kept as raw strings, and nothing here checks their format.
     */
    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    public GetCompetitorSchema() {
    }

    public GetCompetitorSchema id(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public GetCompetitorSchema name(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GetCompetitorSchema email(String email) {
        this.email = email;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public GetCompetitorSchema phone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
