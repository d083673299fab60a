/*
 * Maps an add-on record read from the server: its own id, the registration it belongs to, the
 * chosen payment option and whether it is paid. Gson sets the private fields by their snake_case
 * keys, and the fluent methods return this for chaining.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * An add-on as stored by the server.
 */
public class RegistrationAddOnSchema {
    @SerializedName("id")
    private Long id;

    @SerializedName("registration_id")
    private Long registrationId;

    @SerializedName("payment_option_id")
    private Long paymentOptionId;

    /**
     * This is a Boolean rather than a boolean, so it has three states: true, false, or null when
     * the key was absent. Unboxing a null, as in if (getPaid()), throws NullPointerException.
     */
    @SerializedName("paid")
    private Boolean paid;

    public RegistrationAddOnSchema() {
    }

    public RegistrationAddOnSchema id(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public RegistrationAddOnSchema registrationId(Long registrationId) {
        this.registrationId = registrationId;
        return this;
    }

    public Long getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(Long registrationId) {
        this.registrationId = registrationId;
    }

    public RegistrationAddOnSchema paymentOptionId(Long paymentOptionId) {
        this.paymentOptionId = paymentOptionId;
        return this;
    }

    public Long getPaymentOptionId() {
        return paymentOptionId;
    }

    public void setPaymentOptionId(Long paymentOptionId) {
        this.paymentOptionId = paymentOptionId;
    }

    public RegistrationAddOnSchema paid(Boolean paid) {
        this.paid = paid;
        return this;
    }

    public Boolean getPaid() {
        return paid;
    }

    public void setPaid(Boolean paid) {
        this.paid = paid;
    }
}
