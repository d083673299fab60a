package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * Asks the server to charge the card on file for an entry; the amount the user confirmed is sent so the server can refuse a different total.
 */
public class ChargeEntryRequestSchema {
    @SerializedName("expected_charge_amount_cents")
    private Integer expectedChargeAmountCents;

    public ChargeEntryRequestSchema() {
    }

    public ChargeEntryRequestSchema expectedChargeAmountCents(Integer expectedChargeAmountCents) {
        this.expectedChargeAmountCents = expectedChargeAmountCents;
        return this;
    }

    public Integer getExpectedChargeAmountCents() {
        return expectedChargeAmountCents;
    }

    public void setExpectedChargeAmountCents(Integer expectedChargeAmountCents) {
        this.expectedChargeAmountCents = expectedChargeAmountCents;
    }
}
