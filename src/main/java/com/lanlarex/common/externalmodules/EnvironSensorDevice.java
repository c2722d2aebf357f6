/*
 * Reads a type 0x7E sensor-port device that reports temperature and, for some ids, humidity.
 * update() runs at most every two seconds and calls this class's own read(). That read passes a
 * 35-byte frame through the port, takes an id from the first reply byte, and keeps the reply bytes
 * from the third onward as the block. update() then decodes temperature and humidity from that
 * block and fires a PropertyChangeEvent for each value that changes. The static read(channel,
 * field) finds the device in ExternalDeviceMap as Type7E_<channel>.
 */
package com.lanlarex.common.externalmodules;

import com.dallelor.system.ArrayUtils;

import java.beans.PropertyChangeEvent;
import java.io.IOException;

public class EnvironSensorDevice extends DeviceInfo {

    /**
     * Double.MIN_VALUE is the smallest positive double, used as a starting value so the first
     * decoded reading compares unequal and fires an event.
     */
    private double _celsius = Double.MIN_VALUE;
    private double _humidity = Double.MIN_VALUE;
    private int _id;
    private static final int READ_INTERVAL = 2000; // read at most every 2 seconds.
    private long _nextReadTime = System.currentTimeMillis();
    private static final int START_ADDR = 0x20;
    private static final int LENGTH = 32;

    /**
     * The 32 reply bytes are prefilled with 0xFF before each exchange; an id byte still reading
     * 0xFF is treated as a failed exchange.
     */
    private static final byte[] _initData = new byte[LENGTH];
    static {
        for (int n = 0; n < LENGTH; n++) {
            _initData[n] = (byte) 0xff;
        }
    }

    public static EnvironSensorDevice getModuleAtIndex(int moduleIndex) {
        long deviceAddress = DeviceInfo.getModuleAddressAtIndex("Type7E", moduleIndex);
        if (-1 != deviceAddress) {
            return new EnvironSensorDevice(deviceAddress, moduleIndex);
        }
        return null;
    }

    /**
     * Field names are case-insensitive: "c"/"celsius", "f"/"fahrenheit", "h"/"humidity". update()
     * runs first but may skip reading inside its interval, returning cached values.
     */
    public static Object read(int channel, String fieldName) {
        EnvironSensorDevice environSensor = (EnvironSensorDevice) ExternalDeviceMap.getByType("Type7E_" + channel);
        if (null != environSensor) {
            environSensor.update();

            if (("c".equalsIgnoreCase(fieldName)) || ("celsius".equalsIgnoreCase(fieldName))) {
                return environSensor._celsius;
            }

            if (("f".equalsIgnoreCase(fieldName)) || ("fahrenheit".equalsIgnoreCase(fieldName))) {
                return environSensor.getFahrenheit();
            }

            if (("h".equalsIgnoreCase(fieldName)) || ("humidity".equalsIgnoreCase(fieldName))) {
                return environSensor._humidity;
            }

            throw new RuntimeException("Temp Probe unknown field name: " + fieldName);
        }
        throw new RuntimeException("Temp Probe not present for index " + channel);
    }

    public EnvironSensorDevice(long deviceAddress, int index) {
        super(deviceAddress, index);

    }

    @Override
    public void update() {
        // The deadline advances by a fixed step from its old value, not from now. After 10 seconds
        // idle, about five calls in a row pass this check before it catches up.
        if (System.currentTimeMillis() > _nextReadTime) {
            _nextReadTime += READ_INTERVAL;

            read();
            if (Updated) {
                // Bytes 0-1 hold the signed temperature in sixteenths of a degree, low byte first:
                // 0x90 0x01 is 400, which gives 25.0 C. Both bytes 0xFF means no value and yields NaN.
                double celsius = getValue(0, 2);
                // The short cast restores the sign of the 16-bit value: 0xFFF0 becomes -16, giving
                // -1.0 C.
                if (Integer.MIN_VALUE != celsius) {
                    celsius = ((short) celsius) / 16.0;

                    // Throwing here leaves _celsius and _humidity unchanged and propagates out of
                    // update() and the static read().
                    if ((-20 > celsius) || (85 < celsius)) {
                        throw new RuntimeException("celcius temperature out of range: " + celsius);
                    }
                } else {
                    celsius = Double.NaN;
                }
                if (_celsius != celsius) {
                    alertPropertyChangeListeners(new PropertyChangeEvent(this, "Celsius", _celsius, celsius));
                    _celsius = celsius;
                }

                // After a failed exchange, read() leaves Updated true, _id 0xFF and DeviceBlock
                // null. Both values therefore become NaN through this path.
                if ((0xff == _id) || (0x65 == _id) || (0x68 == _id)) {
                    double humidity = getValue(2, 2);
                    if (Integer.MIN_VALUE != humidity) {
                        // Humidity is treated as unsigned sixteenths, so 800 gives 50.0.
                        humidity /= 16.0;
                    } else {
                        humidity = Double.NaN;
                    }
                    if (_humidity != humidity) {
                        alertPropertyChangeListeners(new PropertyChangeEvent(this, "Humidity", _humidity, humidity));
                        _humidity = humidity;
                    }
                }
            }
        }

    }

    @Override
    public byte[] read() {
        Updated = false;
        if (_present) {
            try {
                // The frame is a command byte, start address 0x20 and a zero byte, followed by 32
                // bytes of reply space.
                byte[] data = new byte[3 + LENGTH];

                data[0] = (byte) 0xf0;
                data[1] = (byte) START_ADDR;
                data[2] = 0;

                ArrayUtils.arraycopy(_initData, 0, data, 3, LENGTH);

                // All DeviceInfo instances share the static SENSOR_PORT, so locking it keeps
                // exchanges from interleaving. Exceptions from open, select or data are only
                // printed; the id check below decides whether the read failed.
                synchronized (SENSOR_PORT) {
                    try {
                        SENSOR_PORT.open();

                        SENSOR_PORT.select(DeviceAddress);
                        SENSOR_PORT.data(data, 0, data.length);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            SENSOR_PORT.close();
                        } catch (Exception ex1) {
                        }
                    }

                    _id = data[3] & 0x00ff;
                    if (0xff == _id) {
                        // Updated is set true before throwing, so update() still decodes and
                        // publishes NaN values.
                        Updated = true;
                        DeviceBlock = null;
                        throw new IOException("comm err -3");
                    }

                    if (null == _savedBlock) {
                        // Keeps the 30 reply bytes from data[5] on. DeviceBlock refers to this
                        // same array, so it changes in place on later updates.
                        _savedBlock = new byte[LENGTH - 2];
                    }

                    Updated = !ArrayUtils.arrayComp(_savedBlock, 0, data, 5, LENGTH - 2);
                    if (Updated) {
                        ArrayUtils.arraycopy(data, 5, _savedBlock, 0, LENGTH - 2);
                        this.DeviceBlock = _savedBlock;
                    }

                }

            } catch (IOException ex) {
                DeviceBlock = null;
                FailureCount++;
                System.out.println(String.format("could not read %s device: %s %d times", DeviceAddressString, ex.getMessage(), FailureCount));
                if (3 <= FailureCount) {
                    _present = false;
                }
            }

        }
        return DeviceBlock;
    }

    /**
     * Combines len bytes starting at idx, least significant first, by walking from the last byte
     * down and shifting left each step. For example, 0x20 0x03 gives 0x0320 = 800. Returns
     * Integer.MIN_VALUE for a null block or when every byte is 0xFF.
     */
    private int getValue(int idx, int len) {
        if (null == DeviceBlock) {
            return Integer.MIN_VALUE;
        }

        int b;
        int value = 0;
        boolean invalid = true;
        while (len-- > 0) {
            value <<= 8;
            b = DeviceBlock[idx + len] & 0xff;
            invalid &= (0xff == b);
            value += b;

        }
        if (invalid) {
            value = Integer.MIN_VALUE;
        }
        return value;
    }

    public double getCelsius() {
        return _celsius;
    }

    /**
     * Computed from the cached Celsius on each call: 25.0 gives 77.0, and NaN stays NaN.
     */
    public double getFahrenheit() {
        return _celsius * 9.0 / 5.0 + 32.0;
    }

    public double getHumidity() {
        return _humidity;
    }
}
