/*
 * Holds the settings for an automatic timing device and maps its device type to one shared
 * TimingInterface through DeviceHolder. Capability checks such as displays, manual start and stop,
 * and start/finish events depend on the device type alone. The copy constructor and equals cover
 * all six fields, so two configs are equal only when type, port, both timing limits, display
 * config and sign delay all match.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.Logger;

import java.util.Objects;

public class AutoTimingConfig {
    public TimingDeviceType type;

    public String portPath;

    public Integer minTimeMS;
    public Integer debounceTimeMS; // Triggers closer than this to the previous one of the same kind are ignored

    // Timer-side display hardware configuration
    public DisplayConfig displayConfig;

    public Integer signDelaySeconds; // Sent to the base station as SET_SIGN_DELAY; null is sent as 0

    public AutoTimingConfig() {
    }

    /**
     * The copy gets its own DisplayConfig object, built from the other's, rather than sharing the
     * same reference.
     */
    public AutoTimingConfig(AutoTimingConfig other) {
        this.type = other.type;
        this.portPath = other.portPath;

        this.minTimeMS = other.minTimeMS;
        this.debounceTimeMS = other.debounceTimeMS;
        this.displayConfig = other.displayConfig != null ? new DisplayConfig(other.displayConfig) : null;
        this.signDelaySeconds = other.signDelaySeconds;
    }

    /**
     * Instances are cached by type alone: a config with a different port but the same type gets
     * the instance already stored, and a new one is created and stored only on the first request
     * for that type.
     */
    public TimingInterface getTimingInterface() {
        DeviceHolder holder = DeviceHolder.getInstance();
        if (holder.hasDevice(type)) {
            return holder.get(type);
        }
        Logger.log("AutoTimingConfig", "Instantiating timing device of type " + type);
        var ti = createTimingInterface(this);
        holder.set(type, ti);
        return ti;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AutoTimingConfig that = (AutoTimingConfig) o;
        if (type != that.type) return false;
        if (!Objects.equals(portPath, that.portPath)) return false;
        if (!Objects.equals(minTimeMS, that.minTimeMS)) return false;
        if (!Objects.equals(debounceTimeMS, that.debounceTimeMS)) return false;
        if (!Objects.equals(displayConfig, that.displayConfig)) return false;
        if (!Objects.equals(signDelaySeconds, that.signDelaySeconds)) return false;
        return true;
    }

    public boolean supportsDisplays() {
        return type == TimingDeviceType.SIDEWAYS_DATA_USB_TIMERS;
    }

    private TimingInterface createTimingInterface(AutoTimingConfig config) {
        // A null type yields no interface.
        if (config.type == null) return null;

        return switch(config.type) {
            case MICROGATE_RT_PRO -> new MicroGateRTPro(config);
            case FARMTEK_POLARIS -> new FarmTekPolaris(config);
            case RACE_AMERICA -> new RaceAmericaTimer(config);
            case RACE_AMERICA_T_LINK -> new RaceAmericaTLinkTimer(config);
            case JA_CIRCUITS -> new JACircuits(config);
            case SIDEWAYS_DATA_MOBILE -> new DormeRixMobile(config);
            case SIDEWAYS_DATA_USB_TIMERS -> new DormeRixUSBTimer(config);
            // Types without a case here are reported on stderr and give null.
            default -> {
                System.err.println("Unsupported timing type: " + config.type);
                yield null;
            }
        };
    }

    public boolean hasCustomUI() {
        return type == TimingDeviceType.SIDEWAYS_DATA_MOBILE;
    }
    public boolean supportsStartFinishEvents() {
        return type == TimingDeviceType.SIDEWAYS_DATA_MOBILE || type == TimingDeviceType.RACE_AMERICA_T_LINK || type == TimingDeviceType.SIDEWAYS_DATA_USB_TIMERS;
    }
    public boolean supportsManualStartStop() {
        return type == TimingDeviceType.SIDEWAYS_DATA_MOBILE || type == TimingDeviceType.SIDEWAYS_DATA_USB_TIMERS;
    }
    /**
     * Only the mobile type works without a local port; every other type, null included, reports
     * true.
     */
    public boolean usesLocalPorts() {
        if (type == TimingDeviceType.SIDEWAYS_DATA_MOBILE) {
            return false;
        }
        return true;
    }
}
