/*
 * Base for devices on the shared sensor port, each known by a 64-bit address, its 16-digit hex
 * form and an index. Subclasses implement update() to decode raw blocks into values and report
 * changes to PropertyChangeListeners. read() fetches the device block and sets Updated only when
 * the bytes differ from the previous read. commit() writes _writeBlock. Both count consecutive
 * failures and stop using the device after the third, until setPresent(true) turns it back on.
 */
package com.lanlarex.common.externalmodules;

import com.lanlarex.common.utils.HexUtils;
import com.dallelor.sensor.SensorPort;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;

public abstract class DeviceInfo {
    public final long DeviceAddress;
    public final String DeviceAddressString;
    public final int DeviceIndex;
    /**
     * Holds the last block that differed from the one before it; a read returning identical bytes
     * leaves it unchanged.
     */
    public byte[] DeviceBlock;
    public boolean Updated = false;
    public int FailureCount = 0;

    /**
     * Comparison copy of the previous block. It is allocated at the first read's length with all
     * zeros, so the first read counts as updated unless the device returns only zeros.
     */
    protected byte[] _savedBlock = null;
    protected byte[] _writeBlock = null;

    protected int _significantDecimalPlaces = -1;
    protected String _precisionString = "%f";

    /**
     * Gates read and commit. It turns false after three failures in a row; setPresent sets it
     * back.
     */
    protected boolean _present = true;

    protected int[] _rawIn;
    protected int[] _rawOut;

    protected static final SensorPort SENSOR_PORT = new SensorPort();

    protected final ArrayList<PropertyChangeListener> _propertyChangeListeners = new ArrayList<>();

    public abstract void update();

    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        if (null != propertyChangeListener) {
            _propertyChangeListeners.add(propertyChangeListener);
        }
    }

    protected void alertPropertyChangeListeners(PropertyChangeEvent event) {
        if (0 != _propertyChangeListeners.size()) {
            for (PropertyChangeListener listener : _propertyChangeListeners) {
                listener.propertyChange(event);
            }
        }
    }

    /**
     * Builds a key such as externals/deviceorder/Type28_1 and parses the uppercased hex address
     * stored there. An empty entry returns -1, which callers treat as not configured, and an index
     * below 1 throws.
     */
    public static long getModuleAddressAtIndex(String moduleType, int moduleIndex) {
        if (1 > moduleIndex) {
            throw new RuntimeException(moduleType + " module index out of bounds: " + moduleIndex);
        }
        String deviceTypeString = moduleType + "_" + moduleIndex;
        System.out.println("deviceTypeString: " + deviceTypeString);
        String deviceTypeAddressKey = String.format("externals/deviceorder/%s", deviceTypeString);
        System.out.println("deviceTypeAddressKey: " + deviceTypeAddressKey);
        String deviceAddressString = JANOS.getRegistryString(deviceTypeAddressKey, "").toUpperCase();
        System.out.println("deviceAddressString: " + deviceAddressString);
        if (!"".equals(deviceAddressString)) {
            return HexUtils.parseHexAsLong(deviceAddressString);
        }
        return -1;
    }

    public DeviceInfo(long deviceAddress, int index) {

        this.DeviceAddress = deviceAddress;

        // Left-pads with zeros and keeps the last 16 characters, so address 0x28AB becomes
        // "00000000000028ab" in lowercase hex.
        String deviceAddressString = "0000000000000000" + Long.toHexString(deviceAddress);
        deviceAddressString = deviceAddressString.substring(deviceAddressString.length() - 16);
        this.DeviceAddressString = deviceAddressString;
        this.DeviceIndex = index;

    }

    public int getRawIn(int index) {
        if ((0 > index) || (_rawIn.length <= index)) {
            throw new RuntimeException(DeviceAddressString + " getRawIn index out of bounds: " + index);
        }

        return _rawIn[index];
    }

    public int getRawOut(int index) {
        if ((0 > index) || (_rawOut.length <= index)) {
            throw new RuntimeException(DeviceAddressString + " getRawOut index out of bounds: " + index);
        }

        return _rawOut[index];
    }

    /**
     * Checks the cached registry present list, not _present, so it can report true while reads
     * remain disabled after failures.
     */
    public boolean isPresent() {
        boolean present = PresentDevices.isPresent(DeviceAddressString);
        System.out.println(DeviceAddressString + ".present: " + present);
        return present;
    }

    public void setPresent(boolean present) {
        this._present = present;
    }

    /**
     * For example, 2 gives the format string "%.2f".
     */
    public void setSignificantDecimalPlaces(int decimalPlaces) {
        _significantDecimalPlaces = decimalPlaces;
        _precisionString = "%." + decimalPlaces + "f";
    }

    public byte[] read() {
        byte[] deviceBlock = null;
        Updated = false;
        if (_present) {
            try {
                deviceBlock = SensorPort.readDeviceBlock(DeviceAddress);
                if (null == _savedBlock) {
                    _savedBlock = new byte[deviceBlock.length];
                }

                Updated = !ArrayUtils.arrayComp(_savedBlock, 0, deviceBlock, 0, deviceBlock.length);
                if (Updated) {
                    ArrayUtils.arraycopy(deviceBlock, 0, _savedBlock, 0, deviceBlock.length);
                    this.DeviceBlock = deviceBlock;
                }

                // A success resets the count, so only three consecutive failures disable the
                // device. A failed read returns null.
                FailureCount = 0;
            } catch (IOException ex) {
                FailureCount++;
                System.out.println(String.format("could not read %s device: %s %d times", DeviceAddressString, ex.getMessage(), FailureCount));
                if (3 <= FailureCount) {
                    _present = false;
                }
            }
        }
        return deviceBlock;
    }

    /**
     * Does nothing when the device is disabled. A write failure is counted and then rethrown to
     * the caller.
     */
    public void commit() throws IOException {
        if (_present) {
            try {
                System.out.println(String.format("write device %s", this.DeviceAddressString));
                SensorPort.writeDeviceBlock(DeviceAddress, _writeBlock);
                FailureCount = 0;
            } catch (IOException ex) {
                FailureCount++;
                System.out.println(String.format("could not write %s device: %s %d times", DeviceAddressString, ex.getMessage(), FailureCount));
                if (3 <= FailureCount) {
                    _present = false;
                }
                throw ex;
            }
        }
    }
}
