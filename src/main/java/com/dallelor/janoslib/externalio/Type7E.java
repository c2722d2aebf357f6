/*
 * Reads an environmental sensor module whose address comes from family "7e". read() sends a
 * 35-byte frame of command 0xF0, length 32, a zero byte and 32 bytes of 0xFF through the shared
 * port, then reads the reply back from the same array. Byte 3 is a sensor id, and the 30 bytes
 * from byte 5 are the payload kept in _data. When the payload changes it decodes temperature for
 * every id, plus humidity, dew point and heat index for ids 101 and 104, pressure for 102 and 104,
 * and light for 103 and 104. Reads less than 2 s apart return early, and NULL_DEVICE serves as a
 * class-wide lock.
 */
package com.dallelor.janoslib.externalio;

import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.utils.ExternalUtils;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.system.ArrayUtils;

import java.io.IOException;

public class Type7E extends ExternalModule {

    /**
     * It is used only as the monitor in read(), so only one instance of the class reads at a time.
     */
    private static final Type7E NULL_DEVICE = new Type7E(0);
    private static final int START_ADDR = 0x20;
    /**
     * The number of bytes requested from the module. The stored payload is LENGTH - 2, which is 30
     * bytes.
     */
    private static final int LENGTH = 32;

    private final byte[] _data;

    /**
     * Each value is NaN until decoded, and light is -1.
     */
    private double _tempC = Double.NaN;
    private double _tempF = Double.NaN;
    private double _heatIndexC = Double.NaN;
    private double _heatIndexF = Double.NaN;
    private double _dewPointC = Double.NaN;
    private double _dewPointF = Double.NaN;
    private double _humidity = Double.NaN;
    private double _pressureMillibars = Double.NaN;
    private double _pressureInHg = Double.NaN;
    private int _lightLux = -1;
    private boolean _lastReadResult = true;

    public boolean Updated = false;

    /**
     * 32 bytes of 0xFF. They fill the request frame and also reset _data after an out-of-range
     * reading.
     */
    private static final byte[] _initData = new byte[LENGTH];

    static {
        for (int n = 0; n < LENGTH; n++) {
            _initData[n] = (byte) 0xFF;
        }
    }

    public static Type7E getByIndex(int index) throws IOException {
        return getByNumber(index + 1);
    }

    public static Type7E getByNumber(int number) throws IOException {
        String deviceAddressString = ExternalUtils.getDeviceAddressFor("7e", number);
        if (!CACHED_DEVICES.containsKey(deviceAddressString)) {
            long address = HexUtils.parseHexAsLong(deviceAddressString);
            CACHED_DEVICES.put(deviceAddressString, new Type7E(address, number));
        }
        return (Type7E) CACHED_DEVICES.get(deviceAddressString);
    }

    Type7E(long address) {
        super(address, -1, "Type7E");
        // The payload starts all zero, so the first good reply usually counts as changed.
        _data = new byte[LENGTH - 2];
    }

    Type7E(long address, int index) {
        super(address, index, "Type7E");
        _data = new byte[LENGTH - 2];
    }

    @Override
    public boolean hasChanged() {
        return Updated;
    }

    @Override
    public long getMinReadInterval() {
        return 1000L;
    }

    public boolean getLastReadResult() {
        return _lastReadResult;
    }

    public double getTempC() {
        return _tempC;
    }

    public double getTempF() {
        return _tempF;
    }

    public double getHeatIndexF() {
        return _heatIndexF;
    }

    public double getHumidity() {
        return _humidity;
    }

    public double getPressureInHg() {
        return _pressureInHg;
    }

    public double getLightLux() {
        return _lightLux;
    }

    @Override
    public void read() throws IOException {
        synchronized (NULL_DEVICE) {
            long now = System.currentTimeMillis();
            // LastReadTime starts at 0, so the first call always goes ahead.
            long readDelta = now - LastReadTime;
            System.out.println("readDelta = " + readDelta);
            // An early return leaves Updated and every value as they were.
            if (readDelta < 2000L) {
                return;
            }
            // It is stamped again after the exchange, so the 2 s gap is measured from when the
            // port was released.
            LastReadTime = now;
            final byte[] data = new byte[LENGTH + 3];
            int id = -1;
            data[0] = (byte) 0xF0;
            data[1] = (byte) LENGTH;
            data[2] = 0;
            ArrayUtils.arraycopy(_initData, 0, data, 3, LENGTH);
            synchronized (SENSOR_PORT_LOCK) {
                try {
                    SENSOR_PORT_LOCK.open();
                    SENSOR_PORT_LOCK.select(Address);
                    SENSOR_PORT_LOCK.data(data, 0, data.length);
                } catch (Exception ex) {
                    _lastReadResult = false;
                    AppLog.error(ex);
                } finally {
                    // Errors while closing are ignored so that the reply is still processed.
                    try {
                        SENSOR_PORT_LOCK.close();
                    } catch (Exception ex) {
                    }
                }
                LastReadTime = System.currentTimeMillis();
                // 0xFF here means the module did not answer.
                id = data[3] & 0x0FF;
                if (0xFF == id) {
                    // a failed read keeps the last payload, and is a change only after a good one
                    Updated = _lastReadResult;
                    _lastReadResult = false;
                } else {
                    _lastReadResult = true;
                    // Updated is true only when the payload differs from the previous one.
                    Updated = !ArrayUtils.arrayComp(data, 5, _data, 0, LENGTH - 2);
                    ArrayUtils.arraycopy(data, 5, _data, 0, LENGTH - 2);
                }
            }
            if (Updated) {
                AppLog.info("Type7E: " + HexUtils.bytesToHex(data));
                // Two bytes, little-endian, signed and in 1/16 degree units, e.g. 0x0190 = 400
                // gives 25.0 C. All-0xFF gives NaN.
                _tempC = getValue(0, 2);
                // An int compared with a double is promoted, so the all-0xFF marker is caught
                // here. The short cast makes 0xFFF0 become -16, which is -1.0 C.
                if (Integer.MIN_VALUE != _tempC) {
                    _tempC = ((short) _tempC) / 16.0;
                } else {
                    _tempC = Double.NaN;
                }
                // A reading outside -20..85 C throws, and its payload is forgotten, so that the
                // next read is decoded and checked again.
                if (-20.0 > _tempC || 85.0 < _tempC) {
                    AppLog.warn("Environ data: " + HexUtils.bytesToHex(data));
                    ArrayUtils.arraycopy(_initData, 0, _data, 0, LENGTH - 2);
                    throw new RuntimeException("celcius temperature out of range: " + _tempC);
                }
                // A NaN temperature gets past the range check because every comparison with NaN is
                // false, and then yields NaN in Fahrenheit.
                if (Integer.MIN_VALUE != _tempC) {
                    _tempF = (_tempC * 9.0) / 5.0 + 32.0;
                } else {
                    _tempF = Double.NaN;
                }
                if (101 == id || 104 == id) {
                    // Has Humidity
                    double humidity = getValue(2, 2);
                    if (Integer.MIN_VALUE != humidity) {
                        humidity /= 16.0;
                    } else {
                        humidity = Double.NaN;
                    }
                    _humidity = humidity;
                    if (_humidity > 100.0 || _humidity < 0) {
                        AppLog.warn("Environ data: " + HexUtils.bytesToHex(data));
                        ArrayUtils.arraycopy(_initData, 0, _data, 0, LENGTH - 2);
                        throw new RuntimeException("humidity out of range: " + _humidity);
                    }

                    // Dew point is signed and in 1/16 degree units, decoded the same way as
                    // temperature.
                    _dewPointC = getValue(4, 2);
                    if (Integer.MIN_VALUE != _dewPointC) {
                        _dewPointC = ((short) _dewPointC) / 16.0;
                    } else {
                        _dewPointC = Double.NaN;
                    }
                    if (Integer.MIN_VALUE != _dewPointC) {
                        _dewPointF = (_dewPointC * 9.0) / 5.0 + 32.0;
                    } else {
                        _dewPointF = Double.NaN;
                    }

                    double humIndexC = getValue(6, 2);
                    if (Integer.MIN_VALUE != humIndexC) {
                        humIndexC /= 16.0;
                    } else {
                        humIndexC = Double.NaN;
                    }

                    _heatIndexC = getValue(8, 2);
                    if (Integer.MIN_VALUE != _heatIndexC) {
                        _heatIndexC = ((short) _heatIndexC) / 16.0;
                    } else {
                        _heatIndexC = Double.NaN;
                    }
                    // The Celsius value is copied first, so an invalid heat index stays NaN in
                    // Fahrenheit.
                    _heatIndexF = _heatIndexC;
                    if (Integer.MIN_VALUE != _heatIndexC) {
                        _heatIndexF = (_heatIndexC * 9.0) / 5.0 + 32.0;
                    }
                }

                if (102 == id || 104 == id) {
                    // Three bytes in little-endian order, in 1/2048 units, so 0x1FAA00 = 2075136
                    // gives 1013.25 millibars.
                    _pressureMillibars = getValue(10, 3) / 2048.0;
                    // This value is divided by 2048 only when the field is valid.
                    _pressureInHg = getValue(13, 3);
                    if (Integer.MIN_VALUE != _pressureInHg) {
                        _pressureInHg /= 2048.0;
                    }
                }

                if (103 == id || 104 == id) {
                    // The raw three-byte value is stored unscaled, and it is Integer.MIN_VALUE
                    // when all three bytes are 0xFF.
                    _lightLux = getValue(16, 3);
                }
            }
        }
    }

    @Override
    public void commit() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void printValues() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Reads len bytes from _data starting at idx, most significant byte last, as an unsigned
     * value. For bytes 0x90, 0x01 the loop takes 0x01 first, then shifts it and adds 0x90, giving
     * 0x0190 = 400. If every byte is 0xFF it returns Integer.MIN_VALUE as a marker.
     */
    private int getValue(int idx, int len) {
        int value = 0;
        boolean invalid = true;

        while (len-- > 0) {
            value <<= 8;
            int b = _data[idx + len] & 0x0FF;
            invalid &= 0x0FF == b;
            value += b;
        }

        if (invalid) {
            value = Integer.MIN_VALUE;
        }

        return value;
    }

    /**
     * The channel is one-based. Only an IOException is wrapped, so the out-of-range
     * RuntimeExceptions from read() reach the caller unchanged.
     */
    public static Object get(int channel, String fieldName) {
        try {
            int index = channel - 1;
            Type7E device = getByIndex(index);
            if (null == device) {
                throw new RuntimeException("Environmental Sensor not present for index " + index);
            }
            device.read();
            return device.get(fieldName);
        } catch (IOException ex) {
            throw new RuntimeException("Error getting value for Type7E." + fieldName, ex);
        }
    }

    @Override
    public Object get(String fieldName) {
        // After a failed read every field returns NaN, before the name is even checked.
        if (!_lastReadResult) {
            return Double.NaN;
        }
        if (0 == TypeIndex) {
            throw new RuntimeException("Module must have an index");
        }
        if ("c".equalsIgnoreCase(fieldName) || "celsius".equalsIgnoreCase(fieldName) || "tempc".equalsIgnoreCase(fieldName)) {
            return getTempC();
        } else if ("f".equalsIgnoreCase(fieldName) || "fahrenheit".equalsIgnoreCase(fieldName) || "tempf".equalsIgnoreCase(fieldName)) {
            return getTempF();
        } else if ("h".equalsIgnoreCase(fieldName) || "hum".equalsIgnoreCase(fieldName) || "humidity".equalsIgnoreCase(fieldName)) {
            return getHumidity();
        } else if ("heatindexf".equalsIgnoreCase(fieldName)) {
            return getHeatIndexF();
        } else if ("pressurehg".equalsIgnoreCase(fieldName)) {
            return getPressureInHg();
        } else if ("lux".equalsIgnoreCase(fieldName)) {
            return getLightLux();
        } else {
            throw new RuntimeException("Invalid Field Name: " + fieldName);
        }
    }
}
