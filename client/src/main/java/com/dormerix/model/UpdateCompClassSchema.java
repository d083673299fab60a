/*
 * Forms the body for changing a competition class: a full name, a short name, and an alternative
 * name under the key alt_2wd_name. All three are plain strings with no length or format check
 * here, and the fluent methods return this so they can be set in one chain.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * The editable fields of a competition class.
 */
public class UpdateCompClassSchema {
    @SerializedName("name")
    private String name;

    @SerializedName("name_short")
    private String nameShort;

    /**
     * The Java name alt2wdName differs from the JSON key only by the underscores, which the
     * annotation supplies.
     */
    @SerializedName("alt_2wd_name")
    private String alt2wdName;

    public UpdateCompClassSchema() {
    }

    public UpdateCompClassSchema name(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UpdateCompClassSchema nameShort(String nameShort) {
        this.nameShort = nameShort;
        return this;
    }

    public String getNameShort() {
        return nameShort;
    }

    public void setNameShort(String nameShort) {
        this.nameShort = nameShort;
    }

    public UpdateCompClassSchema alt2wdName(String alt2wdName) {
        this.alt2wdName = alt2wdName;
        return this;
    }

    public String getAlt2wdName() {
        return alt2wdName;
    }

    public void setAlt2wdName(String alt2wdName) {
        this.alt2wdName = alt2wdName;
    }
}
