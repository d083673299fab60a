/*
 * Holds the server's answer to a charge request, filled by Gson from JSON whose keys match the
 * @SerializedName values; each field stays null when its key is absent. The fluent methods return
 * this, so one object can be built in a single chain.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * Outcome of a charge: on success the payment made, otherwise the card processor's error message.
 */
public class ChargeEntryResponseSchema {
    /**
     * A Boolean, not boolean, so it may be null; test it with Boolean.TRUE.equals rather than
     * unboxing it, which throws on null.
     */
    @SerializedName("success")
    private Boolean success;

    /**
     * Whole cents: 1250 means 12.50, and an Integer cannot hold more than 2147483647 cents.
     */
    @SerializedName("total_amount_cents")
    private Integer totalAmountCents;

    @SerializedName("payment")
    private GetPaymentSchema payment;

    @SerializedName("error_message")
    private String errorMessage;

    public ChargeEntryResponseSchema() {
    }

    public ChargeEntryResponseSchema success(Boolean success) {
        this.success = success;
        return this;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public ChargeEntryResponseSchema totalAmountCents(Integer totalAmountCents) {
        this.totalAmountCents = totalAmountCents;
        return this;
    }

    public Integer getTotalAmountCents() {
        return totalAmountCents;
    }

    public void setTotalAmountCents(Integer totalAmountCents) {
        this.totalAmountCents = totalAmountCents;
    }

    public ChargeEntryResponseSchema payment(GetPaymentSchema payment) {
        this.payment = payment;
        return this;
    }

    public GetPaymentSchema getPayment() {
        return payment;
    }

    public void setPayment(GetPaymentSchema payment) {
        this.payment = payment;
    }

    public ChargeEntryResponseSchema errorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
