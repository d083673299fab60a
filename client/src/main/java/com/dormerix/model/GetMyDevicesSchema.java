/*
 * Wraps the devices list the server returns under the devices key, with Gson decoding each element
 * as a DeviceSchema; a missing key leaves the list null.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The timing devices (phones) registered to the account.
 */
public class GetMyDevicesSchema {
    @SerializedName("devices")
    private List<DeviceSchema> devices;

    public GetMyDevicesSchema() {
    }

    public GetMyDevicesSchema devices(List<DeviceSchema> devices) {
        this.devices = devices;
        return this;
    }

    public List<DeviceSchema> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceSchema> devices) {
        this.devices = devices;
    }
}
