package com.dormerix.timer.auto_timing;

import com.dormerix.model.DeviceSchema;

/**
 * One of the account's devices in the mobile timers' trigger combos.
 */
class DeviceOption {
    final DeviceSchema schema;

    DeviceOption(DeviceSchema schema) {
        this.schema = schema;
    }

    @Override
    public String toString() {
        return schema.getName() != null ? schema.getName() : "Device " + schema.getId();
    }
}
