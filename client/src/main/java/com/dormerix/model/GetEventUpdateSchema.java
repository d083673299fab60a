/*
 * Records one change to an event: a sequence id, a TypeEnum saying which kind of object changed
 * and how, the changed object's id, and an EventUpdateDataSchema payload. Gson maps the type by
 * matching the JSON string to a constant name, so the strings the server sends must spell the
 * constants exactly.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * One change to an event, in server order. Deletes carry only the object id
 * (and, for add-ons, the registration id in the data).
 */
public class GetEventUpdateSchema {
    @SerializedName("id")
    private Long id;

    /**
     * If the JSON holds a type string that matches no constant, Gson's enum adapter sets this
     * field to null rather than failing, so handlers should expect a null type.
     */
    @SerializedName("type")
    private TypeEnum type;

    @SerializedName("object_id")
    private Long objectId;

    @SerializedName("data")
    private EventUpdateDataSchema data;

    /**
     * What changed.
     */
    public enum TypeEnum {
        /**
         * Constants come in created, updated and deleted groups for each object kind, but vehicles
         * and deferred payments have no deleted constant and payments have only a created one, so
         * a switch over this enum has no such cases to handle.
         */
        ENTRY_CREATED, ENTRY_UPDATED, ENTRY_DELETED,
        PENALTY_CREATED, PENALTY_UPDATED, PENALTY_DELETED,
        RUN_RESULT_CREATED, RUN_RESULT_UPDATED, RUN_RESULT_DELETED,
        VEHICLE_CREATED, VEHICLE_UPDATED,
        COMP_CLASS_CREATED, COMP_CLASS_UPDATED, COMP_CLASS_DELETED,
        REGISTRATION_ADDON_CREATED, REGISTRATION_ADDON_UPDATED, REGISTRATION_ADDON_DELETED,
        REGISTRATION_CREATED, REGISTRATION_UPDATED, REGISTRATION_DELETED,
        DEFERRED_PAYMENT_CREATED, DEFERRED_PAYMENT_UPDATED,
        PAYMENT_CREATED
    }

    public GetEventUpdateSchema() {
    }

    public GetEventUpdateSchema id(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public GetEventUpdateSchema type(TypeEnum type) {
        this.type = type;
        return this;
    }

    public TypeEnum getType() {
        return type;
    }

    public void setType(TypeEnum type) {
        this.type = type;
    }

    public GetEventUpdateSchema objectId(Long objectId) {
        this.objectId = objectId;
        return this;
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public GetEventUpdateSchema data(EventUpdateDataSchema data) {
        this.data = data;
        return this;
    }

    public EventUpdateDataSchema getData() {
        return data;
    }

    public void setData(EventUpdateDataSchema data) {
        this.data = data;
    }
}
