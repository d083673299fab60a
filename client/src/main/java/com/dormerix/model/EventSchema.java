/*
 * Holds an event as Gson reads it: scalar fields plus a nested EventTypeSchema and a list of
 * EventPaymentOptionSchema, each bound to a snake_case key. Gson fills the nested object and the
 * list recursively from the same JSON, so one parse yields the whole tree. Every field has a
 * fluent setter that returns this, a getter and a setter, and the nested object and list are
 * stored by reference, not copied.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An event as the server sends it. Start and end are ISO offset date-times.
 */
public class EventSchema {
    @SerializedName("id")
    private Long id;

    @SerializedName("name")
    private String name;

    @SerializedName("location_name")
    private String locationName;

    /**
     * A nested object carrying the type's classes and scoring rules; it is null when the key is
     * absent, in which case getType().getName() throws NullPointerException.
     */
    @SerializedName("type")
    private EventTypeSchema type;

    /**
     * Kept as a String and not parsed; converting it to a date-time is left to the reader, so a
     * malformed value only fails there.
     */
    @SerializedName("start_date")
    private String startDate;

    /**
     * Also unparsed text; nothing here checks that it falls after startDate.
     */
    @SerializedName("end_date")
    private String endDate;

    /**
     * Each element is built by Gson from the payment_options array. An empty array gives an empty
     * list, and an absent key gives null.
     */
    @SerializedName("payment_options")
    private List<EventPaymentOptionSchema> paymentOptions;

    /**
     * A plain String with no check against any set of values here.
     */
    @SerializedName("charge_timing")
    private String chargeTiming;

    /**
     * Gson can use this no-arg constructor, then set each field from its key.
     */
    public EventSchema() {
    }

    public EventSchema id(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public EventSchema name(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EventSchema locationName(String locationName) {
        this.locationName = locationName;
        return this;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public EventSchema type(EventTypeSchema type) {
        this.type = type;
        return this;
    }

    public EventTypeSchema getType() {
        return type;
    }

    public void setType(EventTypeSchema type) {
        this.type = type;
    }

    public EventSchema startDate(String startDate) {
        this.startDate = startDate;
        return this;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public EventSchema endDate(String endDate) {
        this.endDate = endDate;
        return this;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public EventSchema paymentOptions(List<EventPaymentOptionSchema> paymentOptions) {
        this.paymentOptions = paymentOptions;
        return this;
    }

    public List<EventPaymentOptionSchema> getPaymentOptions() {
        return paymentOptions;
    }

    public void setPaymentOptions(List<EventPaymentOptionSchema> paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    public EventSchema chargeTiming(String chargeTiming) {
        this.chargeTiming = chargeTiming;
        return this;
    }

    public String getChargeTiming() {
        return chargeTiming;
    }

    public void setChargeTiming(String chargeTiming) {
        this.chargeTiming = chargeTiming;
    }
}
