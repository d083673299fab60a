/*
 * Forms the body that names a timing event by id and sets its is_consumed flag. The getter is
 * getIsConsumed because the field is called isConsumed. The flag is a Boolean, so it stays null
 * unless isConsumed or setIsConsumed is called.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * Marks a timing event as consumed.
 */
public class UpdateTimingEventSchema {
    @SerializedName("id")
    private Long id;

    @SerializedName("is_consumed")
    private Boolean isConsumed;

    public UpdateTimingEventSchema() {
    }

    public UpdateTimingEventSchema id(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public UpdateTimingEventSchema isConsumed(Boolean isConsumed) {
        this.isConsumed = isConsumed;
        return this;
    }

    public Boolean getIsConsumed() {
        return isConsumed;
    }

    public void setIsConsumed(Boolean isConsumed) {
        this.isConsumed = isConsumed;
    }
}
