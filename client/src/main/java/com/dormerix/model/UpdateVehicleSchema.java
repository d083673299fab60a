/*
 * Forms the body for changing a vehicle: the competitor id, year, make, model, color and number.
 * Gson writes each private field under its key, the fluent methods return this for chaining, and
 * each field stays null until set.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * The editable fields of a vehicle.
 */
public class UpdateVehicleSchema {
    @SerializedName("competitor_id")
    private Long competitorId;

    /**
     * year and number are Integers, while make, model and color are free strings. None of them are
     * range-checked or format-checked here.
     */
    @SerializedName("year")
    private Integer year;

    @SerializedName("make")
    private String make;

    @SerializedName("model")
    private String model;

    @SerializedName("color")
    private String color;

    /**
     * number is an Integer with no display string beside it, unlike the vehicle_number and
     * vehicle_number_display pair in UpdateEventEntrySchema.
     */
    @SerializedName("number")
    private Integer number;

    public UpdateVehicleSchema() {
    }

    public UpdateVehicleSchema competitorId(Long competitorId) {
        this.competitorId = competitorId;
        return this;
    }

    public Long getCompetitorId() {
        return competitorId;
    }

    public void setCompetitorId(Long competitorId) {
        this.competitorId = competitorId;
    }

    public UpdateVehicleSchema year(Integer year) {
        this.year = year;
        return this;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public UpdateVehicleSchema make(String make) {
        this.make = make;
        return this;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public UpdateVehicleSchema model(String model) {
        this.model = model;
        return this;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public UpdateVehicleSchema color(String color) {
        this.color = color;
        return this;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public UpdateVehicleSchema number(Integer number) {
        this.number = number;
        return this;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }
}
