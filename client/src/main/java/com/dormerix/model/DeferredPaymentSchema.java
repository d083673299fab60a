/*
 * Mirrors one deferred payment record as Gson reads and writes it, with five fields bound to
 * snake_case keys and a fluent setter, a getter and a setter per field. Nothing here checks that
 * status holds one of the codes in the class comment or that the amount is non-negative; values
 * pass through unchanged.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * A payment to be charged later for an entry. Status "PE" pending, "CH" charged,
 * "FA" failed. The amount is in cents.
 */
public class DeferredPaymentSchema {
    @SerializedName("id")
    private Long id;

    @SerializedName("entry_id")
    private Long entryId;

    @SerializedName("status")
    private String status;

    /**
     * Whole cents in an Integer, so 1250 stands for 12.50 of the main unit. The int range caps one
     * amount at 2147483647 cents, about 21.4 million units.
     */
    @SerializedName("amount_cents")
    private Integer amountCents;

    /**
     * Plain text; nothing here ties it to the status value, so it can be set with any status or
     * left null.
     */
    @SerializedName("charge_error_message")
    private String chargeErrorMessage;

    public DeferredPaymentSchema() {
    }

    public DeferredPaymentSchema id(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DeferredPaymentSchema entryId(Long entryId) {
        this.entryId = entryId;
        return this;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public DeferredPaymentSchema status(String status) {
        this.status = status;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public DeferredPaymentSchema amountCents(Integer amountCents) {
        this.amountCents = amountCents;
        return this;
    }

    public Integer getAmountCents() {
        return amountCents;
    }

    public void setAmountCents(Integer amountCents) {
        this.amountCents = amountCents;
    }

    public DeferredPaymentSchema chargeErrorMessage(String chargeErrorMessage) {
        this.chargeErrorMessage = chargeErrorMessage;
        return this;
    }

    public String getChargeErrorMessage() {
        return chargeErrorMessage;
    }

    public void setChargeErrorMessage(String chargeErrorMessage) {
        this.chargeErrorMessage = chargeErrorMessage;
    }
}
