/*
 * Reads and drives a 4-20 mA analog module found through the registry's device order, with one
 * cached instance per address. Raw counts from the last read() become fractions of 65520, which
 * are then mapped linearly onto each channel's registry Min and Max. printValues instead shows the
 * currents themselves.
 */
package com.dallelor.janoslib.externalio;

import com.dallelor.janoslib.utils.ExternalUtils;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;

/**
 * Four 4-20 mA inputs and two outputs. Inputs are four shorts at bytes 0-7; outputs are two shorts
 * at bytes 8-11.
 */
public class TypeFE extends AnalogModule {

    /**
     * index 0 looks up TypeFE_1.
     */
    public static TypeFE getByIndex(int index) throws IOException {
        return getByNumber(index + 1);
    }

    /**
     * Throws IOException when TypeFE_<number> is missing from the device order; otherwise returns
     * the object cached for that address.
     */
    public static TypeFE getByNumber(int number) throws IOException {
        String deviceAddressString = ExternalUtils.getDeviceAddressFor("FE", number);
        if (!CACHED_DEVICES.containsKey(deviceAddressString)) {
            long address = HexUtils.parseHexAsLong(deviceAddressString);
            CACHED_DEVICES.put(deviceAddressString, new TypeFE(address, number));
        }
        return (TypeFE) CACHED_DEVICES.get(deviceAddressString);
    }

    public TypeFE(long address, int index) {
        super(address, index, "TypeFE");
    }

    /**
     * Full scale 65520 maps to 20 mA, so raw 32760 gives 12.0 mA.
     */
    @Override
    protected double getFullScale() {
        // Used by setChannelPercentage: 50 percent stores 65520 × 50 / 100 = 32760.
        return 65520.0;
    }

    /**
     * Returns a fraction of full scale from 0.0 to 1.0, not a percent: raw 32760 gives 0.5.
     */
    public double getPercentageInput(int channel) {
        return getRawIn(channel) / 65520.0;
    }

    @Override
    public double getScaledInput(int channel) {
        // Min and Max default to 0 and 100.
        String channelBaseString = String.format("Externals/%s/Ain%d", AddressString, channel);
        double min = JANOS.getRegistryDouble(channelBaseString + "/Min", 0);
        double max = JANOS.getRegistryDouble(channelBaseString + "/Max", 100);
        // A linear map: raw 32760 is 0.5, which gives 50.0 with the defaults, or 12.0 with Min 4
        // and Max 20.
        return (getPercentageInput(channel) * (max - min)) + min;
    }

    /**
     * This is the fraction of full scale for the output value as last read, not as prepared for
     * commit().
     */
    public double getPercentageOutput(int channel) {
        return getRawOut(channel) / 65520.0;
    }

    @Override
    public double getScaledOutput(int channel) {
        String channelBaseString = String.format("Externals/%s/Aout%d", AddressString, channel);
        double min = JANOS.getRegistryDouble(channelBaseString + "/Min", 0);
        double max = JANOS.getRegistryDouble(channelBaseString + "/Max", 100);
        return (getPercentageOutput(channel) * (max - min)) + min;
    }

    public String getInputUnits(int channel) {
        String channelBaseString = String.format("Externals/%s/Ain%d", AddressString, channel);
        return JANOS.getRegistryString(channelBaseString + "/Units", "ma");
    }

    public String getOutputUnits(int channel) {
        String channelBaseString = String.format("Externals/%s/Aout%d", AddressString, channel);
        return JANOS.getRegistryString(channelBaseString + "/Units", "ma");
    }

    @Override
    public void printValues() {
        for (int i = 1; i <= 4; i++) {
            // Ignores the registry: fraction × 16 + 4 gives mA, so raw 0 prints 4.00 and raw 65520
            // prints 20.00.
            System.out.println(String.format("4-20ma In[%d]: %.2f", i, getPercentageInput(i) * 16.0 + 4.0));
        }
        for (int i = 1; i <= 2; i++) {
            System.out.println(String.format("4-20ma Out[%d]: %.2f", i, getPercentageOutput(i) * 16.0 + 4.0));
        }
    }
}
