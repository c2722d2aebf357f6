/*
 * Reads a temperature module whose address comes from family "28". getByNumber caches one instance
 * per address. read() fetches an 8-byte block under the port lock and, when it has changed, reads
 * the bytes as a double in Celsius and derives Fahrenheit. The static get(channel, field) does the
 * lookup, a read and a field fetch in one call.
 */
package com.dallelor.janoslib.externalio;

import com.dallelor.janoslib.utils.ExternalUtils;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.sensor.SensorPort;
import com.dallelor.system.ArrayUtils;

import java.io.IOException;

public class Type28 extends ExternalModule {

    /**
     * The index is zero-based, so index 0 is device number 1.
     */
    public static Type28 getByIndex(int index) throws IOException {
        return getByNumber(index + 1);
    }

    /**
     * The first call for an address creates the instance and caches it, and later calls return
     * that same object.
     */
    public static Type28 getByNumber(int number) throws IOException {
        String deviceAddressString = ExternalUtils.getDeviceAddressFor("28", number);
        if (!CACHED_DEVICES.containsKey(deviceAddressString)) {
            long address = HexUtils.parseHexAsLong(deviceAddressString);
            CACHED_DEVICES.put(deviceAddressString, new Type28(address, number));
        }
        return (Type28) CACHED_DEVICES.get(deviceAddressString);
    }

    /**
     * Both fields stay 0.0 until a read finds changed bytes.
     */
    private double _tempC;
    private double _tempF;

    public Type28(long address) {
        super(address, -1, "Type28");
    }

    public Type28(long address, int index) {
        super(address, index, "Type28");
    }

    @Override
    public long getMinReadInterval() {
        return 1000L;
    }

    public double getTempC() {
        return _tempC;
    }

    public double getTempF() {
        return _tempF;
    }

    @Override
    public void read() throws Throwable {
        try {
            // This is reset first, so a read that throws leaves the module reporting no change.
            _hasChanged = false;
            synchronized (SENSOR_PORT_LOCK) {
                _dataBlock = SensorPort.readDeviceBlock(Address);
                // A double needs exactly 8 bytes, so any other length is treated as a failed read.
                if (null == _dataBlock || 8 != _dataBlock.length) {
                    throw new IOException("Unable to read " + AddressString);
                }
            }
            LastReadTime = System.currentTimeMillis();
            // The temperatures are recomputed only when the bytes differ from the last read, and
            // otherwise the previous values stay.
            if (checkForChange()) {
                long celsiusBits = ArrayUtils.getLong(_dataBlock, 0);
                _tempC = Double.longBitsToDouble(celsiusBits);
                // For example, 25.0 C gives 25 * 9 / 5 + 32 = 77.0 F.
                _tempF = (_tempC * 9.0) / 5.0 + 32.0;
            }
        } catch (IOException ex) {
            // Only IOExceptions are wrapped here, and any other Throwable from the read passes
            // through unchanged.
            throw (IOException) new IOException("Error reading temperature module").initCause(ex);
        }
    }

    @Override
    public void commit() {
        return;
    }

    @Override
    public void printValues() {
        return;
    }

    /**
     * The channel is one-based and maps to device number channel. Each call does a fresh read, and
     * any failure comes back as a RuntimeException.
     */
    public static Object get(int channel, String fieldName) {
        try {
            int index = channel - 1;
            Type28 device = getByIndex(index);
            if (null == device) {
                throw new RuntimeException("Ten Volt Module not present for index " + index);
            }
            device.read();
            return device.get(fieldName);
        } catch (Throwable ex) {
            throw new RuntimeException("Error getting value for Type28." + fieldName, ex);
        }
    }

    @Override
    public Object get(String fieldName) {
        // Field names are matched without regard to case, and any name other than tempf or tempc
        // throws.
        if ("tempf".equalsIgnoreCase(fieldName)) {
            return getTempF();
        } else if ("tempc".equalsIgnoreCase(fieldName)) {
            return getTempC();
        } else {
            throw new RuntimeException("Invalid Field Name: " + fieldName);
        }
    }

    @Override
    public String toString() {
        return String.format("   %s: %.3f C, %.3f F", AddressString, getTempC(), getTempF());
    }
}
