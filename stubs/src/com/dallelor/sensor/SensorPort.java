/*
 * Stand-in for the unit's 1-Wire sensor port. The devices on it are those listed in the registry's
 * externals/$present; each has the data block last set for it from the stand-in console.
 */
package com.dallelor.sensor;

import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Hashtable;

public class SensorPort {

	/**
	 * An analog module's block carries its outputs from this byte on, where a write lands.
	 */
	private static final int OUTPUTS_OFFSET = 8;

	private static final Hashtable<Long, byte[]> DEVICE_BLOCKS = new Hashtable<Long, byte[]>();

	private long _selectedAddress;

	public static void setDeviceBlock(long address, byte[] block) {
		DEVICE_BLOCKS.put(address, block.clone());
	}

	public static byte[] readDeviceBlock(long address) throws IOException {
		return getBlock(address).clone();
	}

	/**
	 * Writes a module's outputs, so that its next read shows them.
	 */
	public static void writeDeviceBlock(long address, byte[] bytes) throws IOException {
		byte[] block = getBlock(address);
		synchronized (block) {
			System.arraycopy(bytes, 0, block, OUTPUTS_OFFSET, Math.max(0, Math.min(bytes.length, block.length - OUTPUTS_OFFSET)));
		}
	}

	public void open() {
	}

	public void select(long address) throws IOException {
		getBlock(address);
		_selectedAddress = address;
	}

	/**
	 * Exchanges the buffer with the selected device: the 3 command bytes stay, and the device's
	 * block replaces the filler after them.
	 */
	public void data(byte[] buffer, int offset, int length) throws IOException {
		byte[] block = readDeviceBlock(_selectedAddress);
		System.arraycopy(block, 0, buffer, offset + 3, Math.min(block.length, length - 3));
	}

	public void close() {
	}

	private static byte[] getBlock(long address) throws IOException {
		String addressString = String.format("%016X", address);
		byte[] block = DEVICE_BLOCKS.get(address);
		if (null == block || !JANOS.getRegistryString("externals/$present", "").toUpperCase().contains(addressString)) {
			throw new IOException("no device " + addressString + " on the sensor port");
		}
		return block;
	}
}
