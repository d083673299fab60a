/*
 * Request body for creating one event entry, built with the chained methods and written to JSON by
 * the client's Gson. Because that Gson serializes nulls, every one of the sixteen fields is sent,
 * and unset ones arrive as JSON null rather than being omitted. The class does no checking of its
 * own: nothing here tests that a driver id or a driver name is present, or that any id exists.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An event entry to create. Driver names are used when no competitor is linked.
 */
public class CreateEventEntrySchema {
    /**
     * Boxed Long, so the id can be absent; with serializeNulls an unset value still goes out as
     * "event_id": null.
     */
    @SerializedName("event_id")
    private Long eventId;

    /**
     * driverId and driverName can both be set; this class sends both as given and does not clear
     * one when the other is filled.
     */
    @SerializedName("driver_id")
    private Long driverId;

    /**
     * Same pairing as driverId and driverName, for a second person; both may stay null.
     */
    @SerializedName("co_driver_id")
    private Long coDriverId;

    @SerializedName("driver_name")
    private String driverName;

    @SerializedName("co_driver_name")
    private String coDriverName;

    @SerializedName("comp_class_id")
    private Long compClassId;

    @SerializedName("vehicle_id")
    private Long vehicleId;

    /**
     * vehicleNumber is numeric while vehicleNumberDisplay is free text; nothing here derives one
     * from the other, so each must be set on its own.
     */
    @SerializedName("vehicle_number")
    private Integer vehicleNumber;

    @SerializedName("vehicle_number_display")
    private String vehicleNumberDisplay;

    /**
     * Id of the chosen payment option; null is sent as null, and no lookup of the option happens
     * in this class.
     */
    @SerializedName("payment_option_id")
    private Long paymentOptionId;

    /**
     * Boxed Boolean: null sends paid_flag as null, which is not the same JSON as false.
     */
    @SerializedName("paid_flag")
    private Boolean paidFlag;

    /**
     * Sent exactly as the caller formats it; no date type or formatting is applied here.
     */
    @SerializedName("registered_at")
    private String registeredAt;

    @SerializedName("note")
    private String note;

    /**
     * Passed through as typed; no address format is checked here.
     */
    @SerializedName("invite_email")
    private String inviteEmail;

    /**
     * The list is stored by reference, not copied, so changes made to it after this call and
     * before buildCall serializes the body still appear in the JSON; an empty list is sent as []
     * and a null one as null.
     */
    @SerializedName("segment_ids")
    private List<Long> segmentIds;

    /**
     * Each EntryAttributeSchema is written through its own Gson mapping; the same by-reference and
     * null-versus-empty rules as segmentIds apply.
     */
    @SerializedName("attributes")
    private List<EntryAttributeSchema> attributes;

    public CreateEventEntrySchema() {
    }

    public CreateEventEntrySchema eventId(Long eventId) {
        this.eventId = eventId;
        return this;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    /**
     * Returns this, so calls chain: new CreateEventEntrySchema().eventId(7L).driverId(12L) yields
     * one object with both fields set and the rest null.
     */
    public CreateEventEntrySchema driverId(Long driverId) {
        this.driverId = driverId;
        return this;
    }

    public Long getDriverId() {
        return driverId;
    }

    public void setDriverId(Long driverId) {
        this.driverId = driverId;
    }

    public CreateEventEntrySchema coDriverId(Long coDriverId) {
        this.coDriverId = coDriverId;
        return this;
    }

    public Long getCoDriverId() {
        return coDriverId;
    }

    public void setCoDriverId(Long coDriverId) {
        this.coDriverId = coDriverId;
    }

    public CreateEventEntrySchema driverName(String driverName) {
        this.driverName = driverName;
        return this;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public CreateEventEntrySchema coDriverName(String coDriverName) {
        this.coDriverName = coDriverName;
        return this;
    }

    public String getCoDriverName() {
        return coDriverName;
    }

    public void setCoDriverName(String coDriverName) {
        this.coDriverName = coDriverName;
    }

    public CreateEventEntrySchema compClassId(Long compClassId) {
        this.compClassId = compClassId;
        return this;
    }

    public Long getCompClassId() {
        return compClassId;
    }

    public void setCompClassId(Long compClassId) {
        this.compClassId = compClassId;
    }

    public CreateEventEntrySchema vehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
        return this;
    }

    public Long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public CreateEventEntrySchema vehicleNumber(Integer vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
        return this;
    }

    public Integer getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(Integer vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public CreateEventEntrySchema vehicleNumberDisplay(String vehicleNumberDisplay) {
        this.vehicleNumberDisplay = vehicleNumberDisplay;
        return this;
    }

    public String getVehicleNumberDisplay() {
        return vehicleNumberDisplay;
    }

    public void setVehicleNumberDisplay(String vehicleNumberDisplay) {
        this.vehicleNumberDisplay = vehicleNumberDisplay;
    }

    public CreateEventEntrySchema paymentOptionId(Long paymentOptionId) {
        this.paymentOptionId = paymentOptionId;
        return this;
    }

    public Long getPaymentOptionId() {
        return paymentOptionId;
    }

    public void setPaymentOptionId(Long paymentOptionId) {
        this.paymentOptionId = paymentOptionId;
    }

    public CreateEventEntrySchema paidFlag(Boolean paidFlag) {
        this.paidFlag = paidFlag;
        return this;
    }

    public Boolean getPaidFlag() {
        return paidFlag;
    }

    public void setPaidFlag(Boolean paidFlag) {
        this.paidFlag = paidFlag;
    }

    public CreateEventEntrySchema registeredAt(String registeredAt) {
        this.registeredAt = registeredAt;
        return this;
    }

    public String getRegisteredAt() {
        return registeredAt;
    }

    public void setRegisteredAt(String registeredAt) {
        this.registeredAt = registeredAt;
    }

    public CreateEventEntrySchema note(String note) {
        this.note = note;
        return this;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public CreateEventEntrySchema inviteEmail(String inviteEmail) {
        this.inviteEmail = inviteEmail;
        return this;
    }

    public String getInviteEmail() {
        return inviteEmail;
    }

    public void setInviteEmail(String inviteEmail) {
        this.inviteEmail = inviteEmail;
    }

    public CreateEventEntrySchema segmentIds(List<Long> segmentIds) {
        this.segmentIds = segmentIds;
        return this;
    }

    public List<Long> getSegmentIds() {
        return segmentIds;
    }

    public void setSegmentIds(List<Long> segmentIds) {
        this.segmentIds = segmentIds;
    }

    public CreateEventEntrySchema attributes(List<EntryAttributeSchema> attributes) {
        this.attributes = attributes;
        return this;
    }

    public List<EntryAttributeSchema> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<EntryAttributeSchema> attributes) {
        this.attributes = attributes;
    }
}
