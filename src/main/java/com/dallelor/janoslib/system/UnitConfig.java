package com.dallelor.janoslib.system;

import com.dallelor.system.JANOS;

/**
 * The unit's identity and I/O: its serial number, its hostname from the registry and the number of
 * its digital inputs and relay outputs.
 */
public class UnitConfig {

    public static final int SERIAL_NUMBER = JANOS.getSerialNumber();

    public static String getHostname() {
        return JANOS.getRegistryString("IpConfig/Hostname", "");
    }

    public static int getInputCount() {
        return JANOS.getInputCount();
    }

    public static int getOutputCount() {
        return JANOS.getOutputCount();
    }
}
