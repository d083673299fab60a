/*
 * Request body naming the email address and phone number for a payment link; the client's Gson
 * sends both keys, with null for whichever is unset, and neither value is checked or formatted
 * here.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * Where the payment link for an entry is sent (either may be null).
 */
public class CreatePaymentLinkSchema {
    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    public CreatePaymentLinkSchema() {
    }

    public CreatePaymentLinkSchema email(String email) {
        this.email = email;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public CreatePaymentLinkSchema phone(String phone) {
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
