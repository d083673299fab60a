/*
 * Forms the body for changing an add-on, limited to its payment option and paid flag. The ids that
 * RegistrationAddOnSchema carries, its own and its registration's, are not part of this body. The
 * fluent methods return this, and paid is a Boolean that may be null.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * The editable fields of an add-on.
 */
public class UpdateRegistrationAddOnSchema {
    @SerializedName("payment_option_id")
    private Long paymentOptionId;

    @SerializedName("paid")
    private Boolean paid;

    public UpdateRegistrationAddOnSchema() {
    }

    public UpdateRegistrationAddOnSchema paymentOptionId(Long paymentOptionId) {
        this.paymentOptionId = paymentOptionId;
        return this;
    }

    public Long getPaymentOptionId() {
        return paymentOptionId;
    }

    public void setPaymentOptionId(Long paymentOptionId) {
        this.paymentOptionId = paymentOptionId;
    }

    public UpdateRegistrationAddOnSchema paid(Boolean paid) {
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
