/*
 * Describes one modifier, linked to a competition class by compClassId, as sent to or read from
 * the API in JSON. type is a free string, so this class does not restrict which kinds of modifier
 * exist.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * A factor or offset applied to one class's times.
 */
public class ClassModifierSchema {
    @SerializedName("type")
    private String type;

    /**
     * BigDecimal keeps the JSON number exactly as written, so 0.95 stays 0.95 instead of the
     * nearest double; compare with compareTo, since equals also checks scale (1.0 differs from
     * 1.00).
     */
    @SerializedName("amount")
    private BigDecimal amount;

    @SerializedName("comp_class_id")
    private Long compClassId;

    public ClassModifierSchema() {
    }

    public ClassModifierSchema type(String type) {
        this.type = type;
        return this;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ClassModifierSchema amount(BigDecimal amount) {
        this.amount = amount;
        return this;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public ClassModifierSchema compClassId(Long compClassId) {
        this.compClassId = compClassId;
        return this;
    }

    public Long getCompClassId() {
        return compClassId;
    }

    public void setCompClassId(Long compClassId) {
        this.compClassId = compClassId;
    }
}
