package com.dallelor.janoslib.externalio;

import com.dallelor.sensor.SensorPort;
import com.dallelor.system.ArrayUtils;

import java.io.IOException;

/**
 * Base of the analog modules (TypeFD, TypeFE): four inputs as shorts at bytes 0-7 and two outputs
 * as shorts at bytes 8-11 of the data block, read back as written. Channels are 1-based.
 */
public abstract class AnalogModule extends ExternalModule {

    protected final int[] _rawIn = new int[4];
    protected final int[] _rawOut = new int[2];

    protected AnalogModule(long address, int number, String typeString) {
        super(address, number, typeString);
    }

    /**
     * The inputs and the outputs of a module are reported one after the other, each after a read:
     * a read this soon after the last, with no write between, keeps the values and the change
     * flag of the last read, so both see a change.
     */
    @Override
    public long getMinReadInterval() {
        return 1000L;
    }

    @Override
    public void read() throws IOException {
        if (System.currentTimeMillis() - LastReadTime < getMinReadInterval() && LastWriteTime < LastReadTime) {
            return;
        }
        synchronized (SENSOR_PORT_LOCK) {
            _dataBlock = SensorPort.readDeviceBlock(Address);
            if (null == _dataBlock || 12 > _dataBlock.length) {
                throw new IOException("Unable to read " + AddressString);
            }
        }
        LastReadTime = System.currentTimeMillis();
        if (checkForChange()) {
            // Masking keeps the shorts unsigned.
            for (int i = 0; i < 4; i++) {
                _rawIn[i] = ArrayUtils.getShort(_dataBlock, i * 2) & 0xffff;
            }
            for (int i = 0; i < 2; i++) {
                _rawOut[i] = ArrayUtils.getShort(_dataBlock, (i * 2) + 8) & 0xffff;
            }
        }
    }

    /**
     * Sends the outputs as prepared by setChannelPercentage; nothing reaches the device before this
     * call.
     */
    @Override
    public void commit() throws IOException {
        synchronized (SENSOR_PORT_LOCK) {
            SensorPort.writeDeviceBlock(Address, _outBytes);
        }
        LastWriteTime = System.currentTimeMillis();
    }

    public int getRawIn(int channel) {
        return _rawIn[channel - 1];
    }

    public int getRawOut(int channel) {
        return _rawOut[channel - 1];
    }

    public abstract double getScaledInput(int channel);

    public abstract double getScaledOutput(int channel);

    /**
     * Prepares output channel (0-based) at percentage (0-100), the other output at its value as
     * last read; it takes effect on commit(). Values above 32767 wrap to a negative short but keep
     * the same 16 bits.
     */
    public void setChannelPercentage(int channel, double percentage) {
        for (int i = 0; i < 2; i++) {
            ArrayUtils.setShort(_outBytes, i * 2, (short) _rawOut[i]);
        }
        ArrayUtils.setShort(_outBytes, channel * 2, (short) (getFullScale() * percentage / 100.0));
    }

    protected abstract double getFullScale();

    /**
     * Field names are ain1 to ain4 and aout1 to aout2, giving the scaled value of that channel.
     */
    @Override
    public Object get(String fieldName) {
        String name = fieldName.toLowerCase();
        if (name.matches("ain[1-4]")) {
            return getScaledInput(name.charAt(3) - '0');
        } else if (name.matches("aout[1-2]")) {
            return getScaledOutput(name.charAt(4) - '0');
        } else {
            throw new RuntimeException("Invalid Field Name: " + fieldName);
        }
    }
}
