/*
 * Represents one payment decoded by Gson: the entry it belongs to, which payment options it
 * covered, a status string, the amount and its creation time. Fields bind to JSON keys by
 * SerializedName and are boxed, so absent keys read as null.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A payment made for an entry. The sub total is in cents.
 */
public class GetPaymentSchema {
    @SerializedName("id")
    private Long id;

    @SerializedName("entry_id")
    private Long entryId;

    /**
     * A list of ids rather than a single one, so one payment can cover several options. The list
     * is stored and returned by reference, not copied.
     */
    @SerializedName("payment_option_ids")
    private List<Long> paymentOptionIds;

    /**
     * Status is a free string, so any status value the server sends passes through without a
     * decode error.
     */
    @SerializedName("status")
    private String status;

    /**
     * Whole cents avoid fractional rounding: 2550 means 25.50 in the currency unit. Dividing by
     * 100 for display must use decimal arithmetic, not integer division, or the 50 is lost. An
     * Integer holds at most 2,147,483,647 cents.
     */
    @SerializedName("sub_total_cents")
    private Integer subTotalCents;

    @SerializedName("created_at")
    private String createdAt;

    public GetPaymentSchema() {
    }

    public GetPaymentSchema id(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public GetPaymentSchema entryId(Long entryId) {
        this.entryId = entryId;
        return this;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public GetPaymentSchema paymentOptionIds(List<Long> paymentOptionIds) {
        this.paymentOptionIds = paymentOptionIds;
        return this;
    }

    public List<Long> getPaymentOptionIds() {
        return paymentOptionIds;
    }

    public void setPaymentOptionIds(List<Long> paymentOptionIds) {
        this.paymentOptionIds = paymentOptionIds;
    }

    public GetPaymentSchema status(String status) {
        this.status = status;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public GetPaymentSchema subTotalCents(Integer subTotalCents) {
        this.subTotalCents = subTotalCents;
        return this;
    }

    public Integer getSubTotalCents() {
        return subTotalCents;
    }

    public void setSubTotalCents(Integer subTotalCents) {
        this.subTotalCents = subTotalCents;
    }

    public GetPaymentSchema createdAt(String createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
