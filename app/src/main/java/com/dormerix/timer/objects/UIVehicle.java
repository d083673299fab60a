package com.dormerix.timer.objects;

import com.dormerix.model.CreateVehicleSchema;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.model.UpdateVehicleSchema;

import java.util.ArrayList;

/**
 * Wraps either a saved vehicle or an unsaved one, like UIPenalty. A vehicle with no competitor is
 * offered to every entry.
 */
public class UIVehicle {
    private GetVehicleSchema vehicle;

    private CreateVehicleSchema unsavedVehicle;

    private ID id;

    private ID competitorId;

    private UIVehicle() {
        this.vehicle = null;
        this.unsavedVehicle = null;
        this.id = null;
        this.competitorId = null;
    }

    public UIVehicle(GetVehicleSchema vehicle) {
        this.vehicle = vehicle;
        this.unsavedVehicle = null;
        this.id = new ID(vehicle.getId());
        this.competitorId = ID.holderFor(null, vehicle.getCompetitorId());
    }

    // Wraps a vehicle that has not been saved yet.
    public UIVehicle(CreateVehicleSchema unsavedVehicle, ID id) {
        this.vehicle = null;
        this.unsavedVehicle = unsavedVehicle;
        this.id = id;
        this.competitorId = ID.holderFor(null, unsavedVehicle.getCompetitorId());
    }

    /**
     * Builds the saved form of a vehicle created elsewhere, as the tail delivers it.
     */
    public static GetVehicleSchema convertCreateToGet(long id, CreateVehicleSchema c) {
        return new GetVehicleSchema()
                .id(id)
                .competitorId(c.getCompetitorId())
                .year(c.getYear())
                .make(c.getMake())
                .model(c.getModel())
                .color(c.getColor())
                .number(c.getNumber());
    }

    /** Applies a server update to whichever schemas are present. */
    public void updateFrom(UpdateVehicleSchema s) {
        if (vehicle != null) {
            vehicle.competitorId(s.getCompetitorId()).year(s.getYear()).make(s.getMake())
                    .model(s.getModel()).color(s.getColor()).number(s.getNumber());
        }

        if (unsavedVehicle != null) {
            unsavedVehicle.competitorId(s.getCompetitorId()).year(s.getYear()).make(s.getMake())
                    .model(s.getModel()).color(s.getColor()).number(s.getNumber());
        }

        competitorId = ID.holderFor(competitorId, s.getCompetitorId());
    }

    /** The create body; an unsaved vehicle returns its held schema. */
    public CreateVehicleSchema toCreate() {
        var c = unsavedVehicle != null ? unsavedVehicle : new CreateVehicleSchema()
                .year(vehicle.getYear())
                .make(vehicle.getMake())
                .model(vehicle.getModel())
                .color(vehicle.getColor())
                .number(vehicle.getNumber());

        return c.competitorId(competitorId != null ? competitorId.id : null);
    }

    public ID getId() {
        return id;
    }

    /** Null for a vehicle offered to every entry. */
    public ID getCompetitorId() {
        return competitorId;
    }

    public String getColor() {
        return vehicle != null ? vehicle.getColor() : unsavedVehicle.getColor();
    }

    public Integer getYear() {
        return vehicle != null ? vehicle.getYear() : unsavedVehicle.getYear();
    }

    public Integer getNumber() {
        return vehicle != null ? vehicle.getNumber() : unsavedVehicle.getNumber();
    }

    public String getMake() {
        return vehicle != null ? vehicle.getMake() : unsavedVehicle.getMake();
    }

    public String getModel() {
        return vehicle != null ? vehicle.getModel() : unsavedVehicle.getModel();
    }

    /** The combo-box text: year, make, model and colour, leaving out what is unknown. */
    @Override
    public String toString() {
        var parts = new ArrayList<String>(4);

        if (getYear() != null) {
            parts.add(getYear().toString());
        }

        if (getMake() != null) {
            parts.add(getMake());
        }

        if (getModel() != null) {
            parts.add(getModel());
        }

        var out = String.join(" ", parts);

        if (getColor() != null) {
            out += " (" + getColor() + ")";
        }

        return out.trim();
    }
}
