/*
 * Describes a vehicle as a Gson-mapped object with six fields, each bound to a JSON key through
 * @SerializedName and each with a fluent setter, a getter and a setter. Fluent setters return
 * this, so a vehicle can be built in one chain such as new
 * CreateVehicleSchema().year(2004).number(12).
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * A vehicle to create. No competitor id means a vehicle offered to every entry.
 */
public class CreateVehicleSchema {
    /**
     * Null both when the key is absent and when a caller never sets it, so those two cases can't
     * be told apart from this object.
     */
    @SerializedName("competitor_id")
    private Long competitorId;

    @SerializedName("year")
    private Integer year;

    @SerializedName("make")
    private String make;

    @SerializedName("model")
    private String model;

    @SerializedName("color")
    private String color;

    /**
     * An Integer with no range or uniqueness check here; null when absent.
     */
    @SerializedName("number")
    private Integer number;

    /**
     * Gson can use this no-arg constructor before filling fields from the JSON.
     */
    public CreateVehicleSchema() {
    }

    public CreateVehicleSchema competitorId(Long competitorId) {
        this.competitorId = competitorId;
        return this;
    }

    public Long getCompetitorId() {
        return competitorId;
    }

    public void setCompetitorId(Long competitorId) {
        this.competitorId = competitorId;
    }

    public CreateVehicleSchema year(Integer year) {
        this.year = year;
        return this;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public CreateVehicleSchema make(String make) {
        this.make = make;
        return this;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public CreateVehicleSchema model(String model) {
        this.model = model;
        return this;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public CreateVehicleSchema color(String color) {
        this.color = color;
        return this;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public CreateVehicleSchema number(Integer number) {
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
