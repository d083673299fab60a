/*
 * Wraps a server deferred-payment schema, reading and writing every field straight through it, so
 * status and amount edits change the wrapped schema itself. The id and entry-id holders are built
 * once in the constructor and not changed afterwards. The status checks compare the stored code,
 * and the display methods turn the code and the cents amount into text.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.DeferredPaymentSchema;

/**
 * A payment for an entry that is charged later, at check-in. Status "PE" pending, "CH" charged,
 * "FA" failed. Deferred payments come from the server; local changes are not uploaded.
 */
public class UIDeferredPayment {
    private DeferredPaymentSchema deferredPayment;

    private ID id;

    private ID entryId;

    private UIDeferredPayment() {
        this.deferredPayment = null;
        this.id = null;
        this.entryId = null;
    }

    public UIDeferredPayment(DeferredPaymentSchema deferredPayment) {
        this.deferredPayment = deferredPayment;
        this.id = new ID(deferredPayment.getId());
        // No existing holder is passed to holderFor here, unlike the entry's later updates.
        this.entryId = ID.holderFor(null, deferredPayment.getEntryId());
    }

    public ID getId() {
        return id;
    }

    public ID getEntryId() {
        return entryId;
    }

    public String getStatus() {
        return deferredPayment.getStatus();
    }

    public void setStatus(String status) {
        deferredPayment.setStatus(status);
    }

    public Integer getAmountCents() {
        return deferredPayment.getAmountCents();
    }

    public void setAmountCents(Integer amountCents) {
        deferredPayment.setAmountCents(amountCents);
    }

    public String getChargeErrorMessage() {
        return deferredPayment.getChargeErrorMessage();
    }

    public void setChargeErrorMessage(String message) {
        deferredPayment.setChargeErrorMessage(message);
    }

    public boolean isPending() {
        // The constant comes first so a null status yields false instead of throwing.
        return "PE".equals(getStatus());
    }

    public boolean isCharged() {
        return "CH".equals(getStatus());
    }

    public boolean isFailed() {
        return "FA".equals(getStatus());
    }

    /** "$12.50"; no amount shows as "$0.00". */
    public String getAmountDisplay() {
        // formatCents divides by 100.0, so 1250 cents becomes "$12.50".
        return UIPayment.formatCents(getAmountCents());
    }

    public String getStatusDisplay() {
        if (isPending()) {
            return "Pending";
        }

        if (isCharged()) {
            return "Charged";
        }

        if (isFailed()) {
            return "Failed";
        }

        // An unrecognised code such as "XX" is shown as it is, and a null status is shown as an
        // empty string.
        return getStatus() != null ? getStatus() : "";
    }
}
