package com.lanlarex.janoslib.externalmodules;

import com.lanlarex.janoslib.beans.PropertyChangeEvent;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.Debug;

import java.io.IOException;

/**
 * Sensor with a 1-Wire family byte of 0x7E, reporting Celsius and, for some ids, humidity; fields
 * start at Double.MIN_VALUE so the first real reading always differs and fires a change event.
 */
public class EnvironSensor extends DeviceInfo {
	public double Celsius = Double.MIN_VALUE;
	public double Humidity = Double.MIN_VALUE;

	// keep time between reads to at least 2 seconds
	private static final int READ_INTERVAL = 2000;
	/**
	 * Advanced by a fixed step rather than reset from the clock, so after a long idle gap several
	 * calls in a row may each trigger a read until it catches up.
	 */
	private long _nextReadTime = System.currentTimeMillis();

	private static final int START_ADDR = 0x20;
	private static final int LENGTH = 0x20;
	/**
	 * The request payload is 0xFF filler; the device overwrites these bytes in place during the
	 * data transfer, and the reply is read back from the same array.
	 */
	private static final byte[] _initData = new byte[LENGTH];
	static {
		for (int n = 0; n < LENGTH; n++) {
			_initData[n] = (byte) 0xff;
		}
	}

	private int _id;

	/**
	 * convenience accessor that locates the probe connected to the specified
	 * sensorport channel, and returns the field requested. If the sensorport
	 * channel doesn't hold a respective sensor, a runtime exception is thrown.
	 * The probe is updated before the value is returned.
	 * 
	 * 
	 * @param channel
	 * @param fieldName
	 *            - "celsius", "fahrenheit", or "humidity"
	 * @return
	 */
	public static Object read(int channel, String fieldName) {
		// Throws ClassCastException if the registry maps this type key to an address holding a
		// different device class.
		EnvironSensor tp = (EnvironSensor) ExternalDeviceMap.getByType("Type7E_" + channel);
		if (null != tp) {
			// ensure that a call to *get* does the update
			tp.update();

			if ("c".equalsIgnoreCase(fieldName) || "celsius".equalsIgnoreCase(fieldName)
					|| "tempc".equalsIgnoreCase(fieldName)) {
				return tp.Celsius;
			} else if ("f".equalsIgnoreCase(fieldName)
					|| "fahrenheit".equalsIgnoreCase(fieldName) || "tempf".equalsIgnoreCase(fieldName)) {
				return tp.getFahrenheit(tp.Celsius);
			} else if ("h".equalsIgnoreCase(fieldName)
					|| "hum".equalsIgnoreCase(fieldName) || "humidity".equalsIgnoreCase(fieldName)) {
				return tp.Humidity;
			}
			throw new RuntimeException("Temp Probe unknown field name: " + fieldName);
		}
		throw new RuntimeException("Environmental Sensor Probe not present for index " + channel);
	}

	/**
	 * EnvironSensor Constructor New EnvironSensor object.
	 * 
	 * @param deviceAddress
	 *            long EnvironSensor DeviceAddress
	 */
	public EnvironSensor(long deviceAddress, int channelIdx) {
		super(deviceAddress, channelIdx);
	}

	@Override
	public void update() {
		synchronized (this) {
			if (System.currentTimeMillis() > _nextReadTime) {
				_nextReadTime += READ_INTERVAL;

				byte[] deviceBlock = read();
				if (Updated) {
					double c = getValue(0, 2);
					// getValue signals "no data" with Integer.MIN_VALUE; comparing against a
					// double still matches exactly because the int converts losslessly.
					if (Integer.MIN_VALUE != c) {
						// Raw value is signed, in sixteenths of a degree, e.g. 0x0190 = 400 gives 25.0 C.
						c = ((short) c) / 16.0;
						if (-20.0 > c || 85.0 < c) {
							Debug.dump(deviceBlock);
							throw new RuntimeException(
									"celcius temperature out of range: " + c);

						}
					} else {
						c = Double.NaN;
					}
					// NaN never equals itself, so a missing reading fires a change event on every
					// read.
					if (Celsius != c) {
						// post the property change
						alertPropertyChangeListeners(new PropertyChangeEvent(
								this, "Celsius", Celsius, c));
						Celsius = c;
					}

					// Humidity is decoded only for these id bytes reported by the device in the
					// last read.
					if (255 == _id || 101 == _id || 104 == _id) {
						double h = getValue(2, 2);
						if (Integer.MIN_VALUE != h) {
							h /= 16;
						} else {
							h = Double.NaN;
						}
						if (Humidity != h) {
							// post the property change
							alertPropertyChangeListeners(new PropertyChangeEvent(
									this, "Humidity", Humidity, h));
							Humidity = h;
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the current data block from the device and returns it to the
	 * calling method, or null if it could not be read.
	 * 
	 * @return byte[]
	 */
	@Override
	public byte[] read() {
		Updated = false;
		if (_present) {

			try {

				// command 0xF0, number of bytes, start address,
				// followed by 0xFF filler bytes
				byte[] arr = new byte[3 + LENGTH];
				arr[0] = (byte) 0xf0;
				arr[1] = (byte) LENGTH;
				arr[2] = 0x00; // start Addr

				ArrayUtils.arraycopy(_initData, 0, arr, 3, LENGTH);

				synchronized (SENSOR_PORT) { // prevent collisions with possible
												// access on separate threads

					try {
						// open port
						SENSOR_PORT.open();

						// select the sensor
						SENSOR_PORT.select(this.DeviceAddress);

						// data transact sends the cmd
						SENSOR_PORT.data(arr, 0, arr.length);

					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {

						try {
							SENSOR_PORT.close();
						} catch (Exception ex2) {
						}
					}

					// The first byte after the three header bytes holds the device id.
					_id = (arr[3] & 0xff);
					if (0xFF == _id) {
						// 0xFF from sensor indicates comm err -3

						Updated = true;
						this.DeviceBlock = null;
						throw new IOException("comm err -3");
					}

					if (null == _savedBlock) {
						// Sized to the reply minus the three header bytes and two leading reply
						// bytes.
						_savedBlock = new byte[arr.length - 5];
					}

					// The comparison and the copy below cover the same bytes, from offset 5.
					this.Updated = !ArrayUtils.arrayComp(_savedBlock, 0,
							arr, 5, arr.length - 5);

					if (Updated) {
						ArrayUtils.arraycopy(arr, 5, _savedBlock, 0,
								_savedBlock.length);
						this.DeviceBlock = _savedBlock;
					}
				}
			} catch (IOException ex) {
				this.DeviceBlock = null;
				this.FailureCount++;
				System.out.println(String.format(
						"could not read %s device: %s %d times",
						this.DeviceAddressString, ex.getMessage(),
						this.FailureCount));

				// Three failed reads mark the device absent; ExternalDeviceMap.update reactivates
				// it when the registry lists it as present again.
				if (3 <= this.FailureCount) {
					_present = false;
				}
			}
		}

		return this.DeviceBlock;

	}

	/**
	 * Returns the little-endian value of <tt>len</tt> bytes at <tt>idx</tt> in
	 * the device block, or Integer.MIN_VALUE if there is no block or all bytes
	 * are 0xFF.
	 * 
	 * @return int
	 */
	private int getValue(int idx, int len) {
		if (null == this.DeviceBlock) {
			return Integer.MIN_VALUE;
		}

		int n = 0;
		boolean allFFValues = true;
		// Bytes are taken from the highest index down, giving little-endian order: bytes 0x90,0x01
		// yield 0x0190.
		while (len-- > 0) {
			n = (n << 8);
			int v = (this.DeviceBlock[idx + len] & 0xff);
			allFFValues &= (0xff == v);

			n += v;
		}
		// An all-0xFF field means the device returned no data for it.
		if (allFFValues) {
			n = Integer.MIN_VALUE;
		}
		return n;
	}

	/**
	 * Method to return the Current Temp in Celsius
	 * 
	 * @return double
	 */
	public double getCelsius() {
		return this.Celsius;
	}

	/**
	 * Return the Current Temp in Fahrenheit
	 * 
	 * @return double
	 */
	public double getFahrenheit() {
		return getFahrenheit(this.Celsius);
	}

	public double getFahrenheit(double celsius) {
		return ((9 * celsius) / 5 + 32);
	}

	public double getHumidity() {
		return Humidity;
	}
}// end class
