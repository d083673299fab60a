/*
 * Holds the payload of one event update as a Gson-mapped object with one field per kind of change,
 * eighteen in all, each bound to its own snake_case key. Nothing here enforces a single key: every
 * field is independent, so a reader finds the kind of change by checking which getter returns
 * non-null, and every field not sent stays null. Most fields hold a nested schema object that Gson
 * builds recursively from the JSON; the add-on deletion instead carries only a Long. Each field
 * has a fluent setter that returns this, a getter and a setter.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * The object an event update carries, as stored by the server after the change.
 * Only the key matching the update's type is set.
 */
public class EventUpdateDataSchema {
    /**
     * Typed as the create schema, so Gson maps only the keys that class declares; by Gson's
     * default, extra keys inside this object are dropped.
     */
    @SerializedName("entry_create")
    private CreateEventEntrySchema entryCreate;

    /**
     * Uses a different type from entryCreate, so a reader handling both kinds needs both getters.
     */
    @SerializedName("entry_update")
    private UpdateEventEntrySchema entryUpdate;

    /**
     * Null unless this update carried the penalty_create key.
     */
    @SerializedName("penalty_create")
    private CreatePenaltySchema penaltyCreate;

    /**
     * Typed as the update schema; it is separate from penaltyCreate, and both can be checked
     * independently.
     */
    @SerializedName("penalty_update")
    private UpdatePenaltySchema penaltyUpdate;

    /**
     * Filled only when the run_result_create key is present, otherwise null.
     */
    @SerializedName("run_result_create")
    private CreateRunResultSchema runResultCreate;

    /**
     * Typed as the update schema, distinct from the create type above.
     */
    @SerializedName("run_result_update")
    private UpdateRunResultSchema runResultUpdate;

    /**
     * Reuses CreateVehicleSchema, the same type used to create a vehicle directly.
     */
    @SerializedName("vehicle_create")
    private CreateVehicleSchema vehicleCreate;

    /**
     * Typed as the update schema rather than the create one above.
     */
    @SerializedName("vehicle_update")
    private UpdateVehicleSchema vehicleUpdate;

    /**
     * Null unless the comp_class_create key was present.
     */
    @SerializedName("comp_class_create")
    private CreateCompClassSchema compClassCreate;

    /**
     * Typed as the update schema, separate from compClassCreate.
     */
    @SerializedName("comp_class_update")
    private UpdateCompClassSchema compClassUpdate;

    /**
     * Create and update both use RegistrationAddOnSchema, so the object alone can't tell them
     * apart; only the key that was filled does.
     */
    @SerializedName("addon_create")
    private RegistrationAddOnSchema addonCreate;

    /**
     * Has the same type as addonCreate; see the note there.
     */
    @SerializedName("addon_update")
    private RegistrationAddOnSchema addonUpdate;

    /**
     * A plain Long rather than a nested object; null whenever the update is of another kind.
     */
    @SerializedName("addon_delete_registration_id")
    private Long addonDeleteRegistrationId;

    /**
     * Null unless the registration_create key was present.
     */
    @SerializedName("registration_create")
    private CreateRegistrationSchema registrationCreate;

    /**
     * Typed as the update schema, distinct from registrationCreate.
     */
    @SerializedName("registration_update")
    private UpdateRegistrationSchema registrationUpdate;

    /**
     * Create and update share DeferredPaymentSchema, so which key was filled is what separates
     * them.
     */
    @SerializedName("deferred_payment_create")
    private DeferredPaymentSchema deferredPaymentCreate;

    /**
     * Has the same type as deferredPaymentCreate, whose status and amount are passed through
     * unchecked.
     */
    @SerializedName("deferred_payment_update")
    private DeferredPaymentSchema deferredPaymentUpdate;

    /**
     * Uses GetPaymentSchema, and no matching payment update key exists in this class.
     */
    @SerializedName("payment_create")
    private GetPaymentSchema paymentCreate;

    /**
     * Gson can use this no-arg constructor, then fill only the keys present in the JSON.
     */
    public EventUpdateDataSchema() {
    }

    /**
     * Fluent form for building a payload in code: new EventUpdateDataSchema().vehicleCreate(v)
     * sets only that field and leaves the other seventeen null.
     */
    public EventUpdateDataSchema entryCreate(CreateEventEntrySchema entryCreate) {
        this.entryCreate = entryCreate;
        return this;
    }

    /**
     * Returns null unless this update carried entry_create, so check for null before use.
     */
    public CreateEventEntrySchema getEntryCreate() {
        return entryCreate;
    }

    public void setEntryCreate(CreateEventEntrySchema entryCreate) {
        this.entryCreate = entryCreate;
    }

    public EventUpdateDataSchema entryUpdate(UpdateEventEntrySchema entryUpdate) {
        this.entryUpdate = entryUpdate;
        return this;
    }

    public UpdateEventEntrySchema getEntryUpdate() {
        return entryUpdate;
    }

    public void setEntryUpdate(UpdateEventEntrySchema entryUpdate) {
        this.entryUpdate = entryUpdate;
    }

    public EventUpdateDataSchema penaltyCreate(CreatePenaltySchema penaltyCreate) {
        this.penaltyCreate = penaltyCreate;
        return this;
    }

    public CreatePenaltySchema getPenaltyCreate() {
        return penaltyCreate;
    }

    public void setPenaltyCreate(CreatePenaltySchema penaltyCreate) {
        this.penaltyCreate = penaltyCreate;
    }

    public EventUpdateDataSchema penaltyUpdate(UpdatePenaltySchema penaltyUpdate) {
        this.penaltyUpdate = penaltyUpdate;
        return this;
    }

    public UpdatePenaltySchema getPenaltyUpdate() {
        return penaltyUpdate;
    }

    public void setPenaltyUpdate(UpdatePenaltySchema penaltyUpdate) {
        this.penaltyUpdate = penaltyUpdate;
    }

    public EventUpdateDataSchema runResultCreate(CreateRunResultSchema runResultCreate) {
        this.runResultCreate = runResultCreate;
        return this;
    }

    public CreateRunResultSchema getRunResultCreate() {
        return runResultCreate;
    }

    public void setRunResultCreate(CreateRunResultSchema runResultCreate) {
        this.runResultCreate = runResultCreate;
    }

    public EventUpdateDataSchema runResultUpdate(UpdateRunResultSchema runResultUpdate) {
        this.runResultUpdate = runResultUpdate;
        return this;
    }

    public UpdateRunResultSchema getRunResultUpdate() {
        return runResultUpdate;
    }

    public void setRunResultUpdate(UpdateRunResultSchema runResultUpdate) {
        this.runResultUpdate = runResultUpdate;
    }

    public EventUpdateDataSchema vehicleCreate(CreateVehicleSchema vehicleCreate) {
        this.vehicleCreate = vehicleCreate;
        return this;
    }

    public CreateVehicleSchema getVehicleCreate() {
        return vehicleCreate;
    }

    public void setVehicleCreate(CreateVehicleSchema vehicleCreate) {
        this.vehicleCreate = vehicleCreate;
    }

    public EventUpdateDataSchema vehicleUpdate(UpdateVehicleSchema vehicleUpdate) {
        this.vehicleUpdate = vehicleUpdate;
        return this;
    }

    public UpdateVehicleSchema getVehicleUpdate() {
        return vehicleUpdate;
    }

    public void setVehicleUpdate(UpdateVehicleSchema vehicleUpdate) {
        this.vehicleUpdate = vehicleUpdate;
    }

    public EventUpdateDataSchema compClassCreate(CreateCompClassSchema compClassCreate) {
        this.compClassCreate = compClassCreate;
        return this;
    }

    public CreateCompClassSchema getCompClassCreate() {
        return compClassCreate;
    }

    public void setCompClassCreate(CreateCompClassSchema compClassCreate) {
        this.compClassCreate = compClassCreate;
    }

    public EventUpdateDataSchema compClassUpdate(UpdateCompClassSchema compClassUpdate) {
        this.compClassUpdate = compClassUpdate;
        return this;
    }

    public UpdateCompClassSchema getCompClassUpdate() {
        return compClassUpdate;
    }

    public void setCompClassUpdate(UpdateCompClassSchema compClassUpdate) {
        this.compClassUpdate = compClassUpdate;
    }

    public EventUpdateDataSchema addonCreate(RegistrationAddOnSchema addonCreate) {
        this.addonCreate = addonCreate;
        return this;
    }

    public RegistrationAddOnSchema getAddonCreate() {
        return addonCreate;
    }

    public void setAddonCreate(RegistrationAddOnSchema addonCreate) {
        this.addonCreate = addonCreate;
    }

    public EventUpdateDataSchema addonUpdate(RegistrationAddOnSchema addonUpdate) {
        this.addonUpdate = addonUpdate;
        return this;
    }

    public RegistrationAddOnSchema getAddonUpdate() {
        return addonUpdate;
    }

    public void setAddonUpdate(RegistrationAddOnSchema addonUpdate) {
        this.addonUpdate = addonUpdate;
    }

    public EventUpdateDataSchema addonDeleteRegistrationId(Long addonDeleteRegistrationId) {
        this.addonDeleteRegistrationId = addonDeleteRegistrationId;
        return this;
    }

    public Long getAddonDeleteRegistrationId() {
        return addonDeleteRegistrationId;
    }

    public void setAddonDeleteRegistrationId(Long addonDeleteRegistrationId) {
        this.addonDeleteRegistrationId = addonDeleteRegistrationId;
    }

    public EventUpdateDataSchema registrationCreate(CreateRegistrationSchema registrationCreate) {
        this.registrationCreate = registrationCreate;
        return this;
    }

    public CreateRegistrationSchema getRegistrationCreate() {
        return registrationCreate;
    }

    public void setRegistrationCreate(CreateRegistrationSchema registrationCreate) {
        this.registrationCreate = registrationCreate;
    }

    public EventUpdateDataSchema registrationUpdate(UpdateRegistrationSchema registrationUpdate) {
        this.registrationUpdate = registrationUpdate;
        return this;
    }

    public UpdateRegistrationSchema getRegistrationUpdate() {
        return registrationUpdate;
    }

    public void setRegistrationUpdate(UpdateRegistrationSchema registrationUpdate) {
        this.registrationUpdate = registrationUpdate;
    }

    public EventUpdateDataSchema deferredPaymentCreate(DeferredPaymentSchema deferredPaymentCreate) {
        this.deferredPaymentCreate = deferredPaymentCreate;
        return this;
    }

    public DeferredPaymentSchema getDeferredPaymentCreate() {
        return deferredPaymentCreate;
    }

    public void setDeferredPaymentCreate(DeferredPaymentSchema deferredPaymentCreate) {
        this.deferredPaymentCreate = deferredPaymentCreate;
    }

    public EventUpdateDataSchema deferredPaymentUpdate(DeferredPaymentSchema deferredPaymentUpdate) {
        this.deferredPaymentUpdate = deferredPaymentUpdate;
        return this;
    }

    public DeferredPaymentSchema getDeferredPaymentUpdate() {
        return deferredPaymentUpdate;
    }

    public void setDeferredPaymentUpdate(DeferredPaymentSchema deferredPaymentUpdate) {
        this.deferredPaymentUpdate = deferredPaymentUpdate;
    }

    public EventUpdateDataSchema paymentCreate(GetPaymentSchema paymentCreate) {
        this.paymentCreate = paymentCreate;
        return this;
    }

    public GetPaymentSchema getPaymentCreate() {
        return paymentCreate;
    }

    public void setPaymentCreate(GetPaymentSchema paymentCreate) {
        this.paymentCreate = paymentCreate;
    }
}
