/*
 * Stand-in for the OS's array helpers. Numbers in arrays are big-endian, as MQTT's packet
 * identifiers and string lengths are.
 */
package com.dallelor.system;

public class ArrayUtils {

	public static boolean arrayComp(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
		for (int i = 0; i < length; i++) {
			if (a[aOffset + i] != b[bOffset + i]) {
				return false;
			}
		}
		return true;
	}

	public static void arraycopy(byte[] source, int sourceOffset, byte[] destination, int destinationOffset, int length) {
		System.arraycopy(source, sourceOffset, destination, destinationOffset, length);
	}

	public static short getShort(byte[] bytes, int offset) {
		return (short) (((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF));
	}

	public static void setShort(byte[] bytes, int offset, short value) {
		bytes[offset] = (byte) (value >> 8);
		bytes[offset + 1] = (byte) value;
	}

	public static long getLong(byte[] bytes, int offset) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8) | (bytes[offset + i] & 0xFF);
		}
		return value;
	}
}
