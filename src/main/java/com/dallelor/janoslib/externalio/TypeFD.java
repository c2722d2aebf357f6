/*
 * Reads and drives a 10 V analog module found through the registry's device order, with one shared
 * instance per address. The static lookups turn a module number into its address and cache the
 * object there. The scaled getters turn raw counts from the last read() into engineering values,
 * using each channel's Min, Max and Units registry settings.
 */
package com.dallelor.janoslib.externalio;

import com.dallelor.janoslib.utils.ExternalUtils;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;

/**
 * The 10 V module: four inputs and two outputs, with 65535 as full scale. Percentages are 0-100.
 */
public class TypeFD extends AnalogModule {

    /**
     * index is 0-based, so index 0 looks up TypeFD_1.
     */
    public static TypeFD getByIndex(int index) throws IOException {
        return getByNumber(index + 1);
    }

    /**
     * Throws IOException when the device order has no TypeFD_<number>; later calls for the same
     * address return the cached object.
     */
    public static TypeFD getByNumber(int number) throws IOException {
        String deviceAddressString = ExternalUtils.getDeviceAddressFor("FD", number);
        if (!CACHED_DEVICES.containsKey(deviceAddressString)) {
            long address = HexUtils.parseHexAsLong(deviceAddressString);
            CACHED_DEVICES.put(deviceAddressString, new TypeFD(address, number));
        }
        return (TypeFD) CACHED_DEVICES.get(deviceAddressString);
    }

    public TypeFD(long address, int index) {
        super(address, index, "TypeFD");
    }

    @Override
    protected double getFullScale() {
        // setChannelPercentage(channel, 50) stores 65535 × 50 / 100 = 32767.5, cast to 32767.
        return 65535.0;
    }

    public double getPercentageInput(int channel) {
        return getPercent(getRawIn(channel)) * 100.0;
    }

    public double getPercentageOutput(int channel) {
        return getPercent(getRawOut(channel)) * 100.0;
    }

    /**
     * Scaled over the channel's registry Min and Max, 0 to 10 when unset.
     */
    @Override
    public double getScaledInput(int channel) {
        // Min and Max are read from the registry on every call, so changed settings apply without
        // another read() of the device.
        return scaleValue(getRawIn(channel), getSetting("Ain", channel, "Min", 0), getSetting("Ain", channel, "Max", 10));
    }

    @Override
    public double getScaledOutput(int channel) {
        return scaleValue(getRawOut(channel), getSetting("Aout", channel, "Min", 0), getSetting("Aout", channel, "Max", 10));
    }

    public String getInputUnits(int channel) {
        return JANOS.getRegistryString(String.format("Externals/%s/Ain%d/Units", AddressString, channel), "V");
    }

    public String getOutputUnits(int channel) {
        return JANOS.getRegistryString(String.format("Externals/%s/Aout%d/Units", AddressString, channel), "V");
    }

    /**
     * For example, getSetting("Aout", 2, "Max", 10) reads Externals/<AddressString>/Aout2/Max and
     * falls back to 10.
     */
    private double getSetting(String channelName, int channel, String setting, double defaultValue) {
        return JANOS.getRegistryDouble(String.format("Externals/%s/%s%d/%s", AddressString, channelName, channel, setting), defaultValue);
    }

    @Override
    public void printValues() {
        for (int i = 1; i <= 4; i++) {
            System.out.println(String.format("10v In[%d]: %.2f %s", i, getScaledInput(i), getInputUnits(i)));
        }
        for (int i = 1; i <= 2; i++) {
            System.out.println(String.format("10v Out[%d]: %.2f %s", i, getScaledOutput(i), getOutputUnits(i)));
        }
    }
}
