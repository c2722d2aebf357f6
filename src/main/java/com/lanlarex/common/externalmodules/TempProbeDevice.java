/*
 * Reads a type 0x28 sensor-port device as a Celsius temperature. update() is rate-limited to a
 * one-second step and calls the inherited read(). When the block changed, it takes the block's
 * first eight bytes as the bit pattern of a double and notifies listeners if the value differs.
 * The static read(channel, field) finds the device as Type28_<channel> in ExternalDeviceMap and
 * returns Celsius or Fahrenheit.
 */
package com.lanlarex.common.externalmodules;

import com.dallelor.system.ArrayUtils;

import java.beans.PropertyChangeEvent;

public class TempProbeDevice extends DeviceInfo {

    private double _celsius = Double.MIN_VALUE;
    private static final int READ_INTERVAL = 1000; // read at most every second.
    private long _nextReadTime = System.currentTimeMillis();

    public static TempProbeDevice getModuleAtIndex(int moduleIndex) {
        long deviceAddress = DeviceInfo.getModuleAddressAtIndex("Type28", moduleIndex);
        if (-1 != deviceAddress) {
            return new TempProbeDevice(deviceAddress, moduleIndex);
        }
        return null;
    }

    /**
     * Field names are case-insensitive. update() may skip the read within its interval and return
     * the cached value.
     */
    public static Object read(int channel, String fieldName) {
        TempProbeDevice tempProbe = (TempProbeDevice) ExternalDeviceMap.getByType("Type28_" + channel);
        if (null != tempProbe) {
            tempProbe.update();

            if (("c".equalsIgnoreCase(fieldName)) || ("celsius".equalsIgnoreCase(fieldName))) {
                return tempProbe.getCelsius();
            }

            if (("f".equalsIgnoreCase(fieldName)) || ("fahrenheit".equalsIgnoreCase(fieldName))) {
                return tempProbe.getFahrenheit();
            }
            throw new RuntimeException("Temp Probe unknown field name: " + fieldName);
        }
        throw new RuntimeException("Temp Probe not present for index " + channel);
    }

    public TempProbeDevice(long deviceAddress, int index) {
        super(deviceAddress, index);

    }

    @Override
    public void update() {
        // As in the other devices, the deadline moves by a fixed step, so calls after a pause read
        // several times in a row.
        if (System.currentTimeMillis() > _nextReadTime) {
            _nextReadTime += READ_INTERVAL;

            byte[] deviceBlock = read();
            if (Updated) {
                // The long's bits are reinterpreted as a double, not converted numerically; the
                // byte order is whatever ArrayUtils.getLong uses.
                long longBits = ArrayUtils.getLong(deviceBlock, 0);
                double celsius = Double.longBitsToDouble(longBits);
                // NaN never equals itself, so a NaN reading fires an event on every update whose
                // block changed.
                if (_celsius != celsius) {
                    alertPropertyChangeListeners(new PropertyChangeEvent(this, "Celsius", _celsius, celsius));
                    _celsius = celsius;
                }
            }
        }

    }

    public double getCelsius() {
        return _celsius;
    }

    public double getFahrenheit() {
        return _celsius * 9.0 / 5.0 + 32.0;
    }

}
