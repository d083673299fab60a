/*
 * Decodes one event entry through Gson, covering the driver and co-driver as both ids and names,
 * the class, vehicle, payment option and paid flag, a timestamp and notes, plus three lists. Each
 * field binds to its JSON key through SerializedName. Because the fields are boxed, a key the
 * server omits reads as null, so paidFlag can be true, false or null. Fluent methods set a field
 * and return this so calls can chain, and the get and set pairs read and replace values. Nothing
 * here checks that ids refer to existing objects or that names match ids.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An event entry as stored by the server. Action items are things the organiser
 * still has to settle for this entry.
 */
public class GetEventEntrySchema {
    @SerializedName("id")
    private Long id;

    @SerializedName("event_id")
    private Long eventId;

    @SerializedName("driver_id")
    private Long driverId;

    /**
     * Null when the JSON carries no co_driver_id; coDriverName is a separate field, and nothing
     * here links the two.
     */
    @SerializedName("co_driver_id")
    private Long coDriverId;

    /**
     * Stored alongside driverId, and nothing here keeps the name and id consistent if only one of
     * them is changed with a setter.
     */
    @SerializedName("driver_name")
    private String driverName;

    @SerializedName("co_driver_name")
    private String coDriverName;

    @SerializedName("comp_class_id")
    private Long compClassId;

    @SerializedName("vehicle_id")
    private Long vehicleId;

    /**
     * The number is kept as an Integer and the display form as a separate String; nothing here
     * derives one from the other, so changing one with its setter leaves the other as it was.
     */
    @SerializedName("vehicle_number")
    private Integer vehicleNumber;

    @SerializedName("vehicle_number_display")
    private String vehicleNumberDisplay;

    @SerializedName("payment_option_id")
    private Long paymentOptionId;

    /**
     * Unboxing a null Boolean into boolean throws NullPointerException, so test the result with
     * Boolean.TRUE.equals(getPaidFlag()) rather than in an if condition directly.
     */
    @SerializedName("paid_flag")
    private Boolean paidFlag;

    /**
     * Kept as the raw JSON string with no date parsing here, so its format is whatever arrived in
     * the response.
     */
    @SerializedName("registered_at")
    private String registeredAt;

    @SerializedName("note")
    private String note;

    @SerializedName("invite_email")
    private String inviteEmail;

    /**
     * Lists are held by reference: the setter and fluent method store the list passed in, and the
     * getter returns that same list, so changes made through either reach this object. A missing
     * key leaves null, not an empty list.
     */
    @SerializedName("segment_ids")
    private List<Long> segmentIds;

    /**
     * Gson reads the generic type of this List field, so each element decodes as an
     * EntryAttributeSchema.
     */
    @SerializedName("attributes")
    private List<EntryAttributeSchema> attributes;

    /**
     * Null (key absent) and an empty list are distinct values, so code that iterates the items
     * must check for null first.
     */
    @SerializedName("action_items")
    private List<String> actionItems;

    public GetEventEntrySchema() {
    }

    public GetEventEntrySchema id(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public GetEventEntrySchema eventId(Long eventId) {
        this.eventId = eventId;
        return this;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public GetEventEntrySchema driverId(Long driverId) {
        this.driverId = driverId;
        return this;
    }

    public Long getDriverId() {
        return driverId;
    }

    public void setDriverId(Long driverId) {
        this.driverId = driverId;
    }

    public GetEventEntrySchema coDriverId(Long coDriverId) {
        this.coDriverId = coDriverId;
        return this;
    }

    public Long getCoDriverId() {
        return coDriverId;
    }

    public void setCoDriverId(Long coDriverId) {
        this.coDriverId = coDriverId;
    }

    public GetEventEntrySchema driverName(String driverName) {
        this.driverName = driverName;
        return this;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public GetEventEntrySchema coDriverName(String coDriverName) {
        this.coDriverName = coDriverName;
        return this;
    }

    public String getCoDriverName() {
        return coDriverName;
    }

    public void setCoDriverName(String coDriverName) {
        this.coDriverName = coDriverName;
    }

    public GetEventEntrySchema compClassId(Long compClassId) {
        this.compClassId = compClassId;
        return this;
    }

    public Long getCompClassId() {
        return compClassId;
    }

    public void setCompClassId(Long compClassId) {
        this.compClassId = compClassId;
    }

    public GetEventEntrySchema vehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
        return this;
    }

    public Long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public GetEventEntrySchema vehicleNumber(Integer vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
        return this;
    }

    public Integer getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(Integer vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public GetEventEntrySchema vehicleNumberDisplay(String vehicleNumberDisplay) {
        this.vehicleNumberDisplay = vehicleNumberDisplay;
        return this;
    }

    public String getVehicleNumberDisplay() {
        return vehicleNumberDisplay;
    }

    public void setVehicleNumberDisplay(String vehicleNumberDisplay) {
        this.vehicleNumberDisplay = vehicleNumberDisplay;
    }

    public GetEventEntrySchema paymentOptionId(Long paymentOptionId) {
        this.paymentOptionId = paymentOptionId;
        return this;
    }

    public Long getPaymentOptionId() {
        return paymentOptionId;
    }

    public void setPaymentOptionId(Long paymentOptionId) {
        this.paymentOptionId = paymentOptionId;
    }

    public GetEventEntrySchema paidFlag(Boolean paidFlag) {
        this.paidFlag = paidFlag;
        return this;
    }

    public Boolean getPaidFlag() {
        return paidFlag;
    }

    public void setPaidFlag(Boolean paidFlag) {
        this.paidFlag = paidFlag;
    }

    public GetEventEntrySchema registeredAt(String registeredAt) {
        this.registeredAt = registeredAt;
        return this;
    }

    public String getRegisteredAt() {
        return registeredAt;
    }

    public void setRegisteredAt(String registeredAt) {
        this.registeredAt = registeredAt;
    }

    public GetEventEntrySchema note(String note) {
        this.note = note;
        return this;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public GetEventEntrySchema inviteEmail(String inviteEmail) {
        this.inviteEmail = inviteEmail;
        return this;
    }

    public String getInviteEmail() {
        return inviteEmail;
    }

    public void setInviteEmail(String inviteEmail) {
        this.inviteEmail = inviteEmail;
    }

    public GetEventEntrySchema segmentIds(List<Long> segmentIds) {
        this.segmentIds = segmentIds;
        return this;
    }

    public List<Long> getSegmentIds() {
        return segmentIds;
    }

    public void setSegmentIds(List<Long> segmentIds) {
        this.segmentIds = segmentIds;
    }

    public GetEventEntrySchema attributes(List<EntryAttributeSchema> attributes) {
        this.attributes = attributes;
        return this;
    }

    public List<EntryAttributeSchema> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<EntryAttributeSchema> attributes) {
        this.attributes = attributes;
    }

    public GetEventEntrySchema actionItems(List<String> actionItems) {
        this.actionItems = actionItems;
        return this;
    }

    public List<String> getActionItems() {
        return actionItems;
    }

    public void setActionItems(List<String> actionItems) {
        this.actionItems = actionItems;
    }
}
