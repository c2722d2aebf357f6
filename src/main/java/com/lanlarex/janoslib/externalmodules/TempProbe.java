package com.lanlarex.janoslib.externalmodules;

import com.lanlarex.janoslib.beans.PropertyChangeEvent;
import com.dallelor.system.ArrayUtils;

public class TempProbe extends DeviceInfo {
	public double Celsius = Double.MIN_VALUE;
	
	private static final int READ_INTERVAL = 1000;
	private long _nextReadTime = System.currentTimeMillis();

	
	/**
	 * convenience accessor that locates and returns the temp probe connected to the <tt>moduleIndex</tt>.
	 * 
	 * @param moduleIndex
	 * @return TempProbe, or null if none is mapped to the index
	 */
	public static TempProbe getModuleAtIndex(int moduleIndex) {
		DeviceInfo device = ExternalDeviceMap.getByType("Type28_" + moduleIndex);
		if (null != device) {
			// Throws ClassCastException if the mapped device is not a TempProbe.
			return (TempProbe) device;
		}
		return null;
	}
	
	/**
	 * convenience accessor that locates the probe connected to the specified sensorport channel, 
	 * and returns its temperature field requested. If sensorport channel doesn't hold a temp probe,
	 * a runtime exception is thrown.
	 * 
	 * 
	 * @param channel
	 * @param fieldName - <tt>c|celcius|celsius|tempc</tt> - Celsius, <tt>f|fahrenheit|tempf</tt> - Fahrenheit 
	 * @return
	 */
	public static Object read(int channel, String fieldName) {
		TempProbe tp = (TempProbe) ExternalDeviceMap.getByType("Type28_" + channel);
		if (null != tp) {
			tp.update();
			if ("c".equalsIgnoreCase(fieldName)
					|| "celcius".equalsIgnoreCase(fieldName)
					|| "celsius".equalsIgnoreCase(fieldName)
					|| "tempc".equalsIgnoreCase(fieldName)) {
				return tp.Celsius;
			} else if ("f".equalsIgnoreCase(fieldName)
					|| "fahrenheit".equalsIgnoreCase(fieldName)
					|| "tempf".equalsIgnoreCase(fieldName)) {
				return tp.getFahrenheit(tp.Celsius);
			}
			throw new RuntimeException("Temp Probe unknown field name: "
					+ fieldName);
		}
		throw new RuntimeException(
				"Temp Probe not present for index "
						+ channel);
	}

	/**
	 * TempProbe Constructor New TempProbe object.
	 * 
	 * @param deviceAddress
	 *            long TempProbe DeviceAddress
	 */
	public TempProbe(long deviceAddress, int channelIdx) {
		super(deviceAddress, channelIdx);
	}

	@Override
	public void update() {
		// read the device at most once per READ_INTERVAL
		if (System.currentTimeMillis() > _nextReadTime) {
			// Advanced by a fixed step, so after an idle gap consecutive calls may each read until
			// it catches up with the clock.
			_nextReadTime += READ_INTERVAL;
			
			byte[] deviceBlock = read();
			if (this.Updated) {
				// The block is taken to hold the temperature as the eight raw bits of a double
				// starting at offset 0.
				long lval = ArrayUtils.getLong(deviceBlock, 0);
				double c = Double.longBitsToDouble(lval);

				// Celsius starts at Double.MIN_VALUE so the first decoded value always posts a
				// change event.
				if (this.Celsius != c) {
					// post the property change
					alertPropertyChangeListeners(new PropertyChangeEvent(this,
							"Celsius", this.Celsius, c));
					this.Celsius = c;
				}
			}
		}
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
		// Example: 25 C gives 9*25/5+32 = 77 F.
		return ((9 * celsius) / 5 + 32);
	}
}// end class
