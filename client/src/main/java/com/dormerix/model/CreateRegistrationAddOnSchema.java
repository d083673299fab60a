/*
 * Request body that attaches one add-on to an existing registration by its id, together with the
 * payment option it represents and whether it is already paid. The client's Gson sends all three
 * keys, writing null for any left unset.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * An add-on (an add-on payment option) to create on a registration.
 */
public class CreateRegistrationAddOnSchema {
    @SerializedName("registration_id")
    private Long registrationId;

    @SerializedName("payment_option_id")
    private Long paymentOptionId;

    /**
     * Boxed Boolean: null is sent as null, a different JSON value from false, so set it explicitly
     * when the paid state is known.
     */
    @SerializedName("paid")
    private Boolean paid;

    public CreateRegistrationAddOnSchema() {
    }

    public CreateRegistrationAddOnSchema registrationId(Long registrationId) {
        this.registrationId = registrationId;
        return this;
    }

    public Long getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(Long registrationId) {
        this.registrationId = registrationId;
    }

    public CreateRegistrationAddOnSchema paymentOptionId(Long paymentOptionId) {
        this.paymentOptionId = paymentOptionId;
        return this;
    }

    public Long getPaymentOptionId() {
        return paymentOptionId;
    }

    public void setPaymentOptionId(Long paymentOptionId) {
        this.paymentOptionId = paymentOptionId;
    }

    public CreateRegistrationAddOnSchema paid(Boolean paid) {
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
