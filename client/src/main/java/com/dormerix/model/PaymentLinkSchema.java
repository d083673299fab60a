/*
 * Carries one payment link between client and server as JSON. Gson reads and writes the private
 * fields through the snake_case keys in @SerializedName. Callers either chain the fluent methods,
 * which return this, or use the plain getters and setters. Every field is a boxed type, so a key
 * absent from the JSON leaves its field null rather than zero.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * A payment link made for an entry.
 */
public class PaymentLinkSchema {
    @SerializedName("id")
    private Long id;

    /**
     * The Java name is entryId and the wire name is entry_id. Renaming the field keeps the JSON
     * the same, but changing the annotation changes the key that is read and written.
     */
    @SerializedName("entry_id")
    private Long entryId;

    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    @SerializedName("url")
    private String url;

    public PaymentLinkSchema() {
    }

    public PaymentLinkSchema id(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public PaymentLinkSchema entryId(Long entryId) {
        this.entryId = entryId;
        return this;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public PaymentLinkSchema email(String email) {
        this.email = email;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public PaymentLinkSchema phone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public PaymentLinkSchema url(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
