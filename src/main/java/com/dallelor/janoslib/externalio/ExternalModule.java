/*
 * Base class for addressed external devices that share one sensor port. Subclasses fill _dataBlock
 * in read(), and checkForChange compares it with a saved copy to record whether the bytes changed.
 * All subclasses share two static pieces of state: a device cache keyed by address string, and a
 * SensorPort object they synchronize on while they use the port. The constructor turns the address
 * into 16 uppercase hex digits, and when the given number is negative it looks the index up from
 * that string.
 */
package com.dallelor.janoslib.externalio;

import com.dallelor.janoslib.text.QuickDateFormat;
import com.dallelor.janoslib.utils.ExternalUtils;
import com.dallelor.sensor.SensorPort;
import com.dallelor.system.ArrayUtils;

import java.io.IOException;
import java.util.Hashtable;

public abstract class ExternalModule {

    /**
     * Shared by every subclass and keyed by the 16-digit address string, so each address maps to
     * one cached instance.
     */
    protected static final Hashtable<String, ExternalModule> CACHED_DEVICES = new Hashtable<>();
    /**
     * Subclasses both lock on this object and call the port through it, so only one thread uses
     * the port at a time.
     */
    protected static final SensorPort SENSOR_PORT_LOCK = new SensorPort();
    protected static QuickDateFormat QUICK_DATE_FORMAT = new QuickDateFormat("yyyy-MM-dd HH:mm:ss zzz");

    public long Address;
    public String AddressString;
    public int TypeIndex;
    public String TypeString;
    public long LastReadTime;
    public long LastWriteTime;

    protected byte[] _dataBlock;
    protected byte[] _savedDataBlock;

    /**
     * Fixed 8-byte output buffer, handed out as-is by getWriteBlock.
     */
    protected final byte[] _outBytes = new byte[8];

    protected boolean _hasChanged = false;
    protected static String[] _externalDevices;
    protected boolean _dirty = false;

    protected ExternalModule(long address, int number, String typeString) {
        // This must run before the index lookup below, because the lookup reads AddressString.
        setAddress(address);
        if (0 > number) {
            number = ExternalUtils.getIndexForAddress(AddressString);
            System.out.println(AddressString + " index is now " + number);
        }
        TypeIndex = number;
        // For example, type "Type28" with number 3 gives "Type28_3".
        TypeString = typeString + "_" + number;
    }

    private void setAddress(long address) {
        Address = address;
        // The string is padded with sixteen zeros and only the last 16 characters are kept, so
        // 0x28AB becomes "00000000000028AB". A negative long already has 16 hex digits and passes
        // through unchanged.
        AddressString = "0000000000000000" + Long.toHexString(address);
        AddressString = AddressString.substring(AddressString.length() - 16);
        AddressString = AddressString.toUpperCase();
    }

    public boolean isDirty() {
        return _dirty;
    }

    public long getMinReadInterval() {
        return 0;
    }

    protected boolean checkForChange() {
        boolean hasChanged = false;

        // On the first call, or when the block size changes, the saved copy is a fresh zeroed
        // array and the block counts as changed. The compare-and-copy below then fills the saved
        // copy.
        if (null == _savedDataBlock || _dataBlock.length != _savedDataBlock.length) {
            _savedDataBlock = new byte[_dataBlock.length];
            hasChanged = true;
        }

        // Whenever the bytes differ, they are copied over, so the next call compares against this
        // read.
        if (!ArrayUtils.arrayComp(_dataBlock, 0, _savedDataBlock, 0, _dataBlock.length)) {
            ArrayUtils.arraycopy(_dataBlock, 0, _savedDataBlock, 0, _dataBlock.length);
            hasChanged = true;
        }

        _hasChanged = hasChanged;
        return _hasChanged;
    }

    public boolean hasChanged() {
        return _hasChanged;
    }

    abstract public void read() throws Throwable;

    abstract public void commit() throws IOException;

    public byte[] getDataBlock() {
        return _dataBlock;
    }

    public byte[] getWriteBlock() {
        return _outBytes;
    }

    abstract public void printValues();

    public float getPercent(int raw) {
        // Maps a raw 16-bit reading onto 0..1, so 65535 gives 1.0.
        return (float) (raw / 65535.0);
    }

    public float scaleValue(int raw, double min, double max) {
        // The raw value is scaled linearly between min and max, so 32768 with a range of 0..10
        // gives about 5.0.
        double percent = raw / 65535.0;
        return (float) ((percent * (max - min)) + min);
    }

    abstract public Object get(String fieldName);

    public boolean isPresent() {
        return ExternalUtils.isPresent(AddressString);
    }

    @Override
    public String toString() {
        return String.format("%s: %s  %s", TypeString, AddressString, isPresent() ? "present" : "not present");
    }
}
