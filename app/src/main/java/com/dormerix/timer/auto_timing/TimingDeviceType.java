package com.dormerix.timer.auto_timing;

/**
 * The timing hardware a config can drive. Gson saves the constant's name in AutoTimingConfig.type,
 * so the names must not change.
 */
public enum TimingDeviceType {
    MICROGATE_RT_PRO("MicroGate RT Pro", false),
    FARMTEK_POLARIS("FarmTek Polaris", false),
    RACE_AMERICA("RaceAmerica", false),
    RACE_AMERICA_T_LINK("RaceAmerica T-Link", false),
    JA_CIRCUITS("JA Circuits", false),
    SIDEWAYS_DATA_MOBILE("DormeRix Mobile", true),
    SIDEWAYS_DATA_USB_TIMERS("DormeRix USB Timers", true);

    private final String deviceName;
    /**
     * Only the USB timers and the mobile timers read AutoTimingConfig.debounceTimeMS.
     */
    private final boolean debounce;

    TimingDeviceType(String deviceName, boolean debounce) {
        this.deviceName = deviceName;
        this.debounce = debounce;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean supportsDebounce() {
        return debounce;
    }

    /**
     * The device combo in the setup window shows this text.
     */
    @Override
    public String toString() {
        return deviceName;
    }
}
