/*
 * Reads a SUBACK body: a two-byte packet identifier, then the first topic's return code at byte 2,
 * which is only printed. Exceptions are swallowed.
 */
package com.lanlarex.mqtt.protocol.incomingpackets;

import com.dallelor.system.ArrayUtils;

public class SubAckPacket extends MqttIncomingPacket
{
	@Override public void read(int packetFlags, final byte[] packet) throws Exception {
		try {
			_packetIdentifier = ArrayUtils.getShort(packet, 0);
			int returnCode = packet[2];
			System.out.println("returnCode = " + returnCode);
		} catch (final Exception ex) {
		}
	}

	@Override public String toString() {
		return String.format("SUBSCRIBE Ack - %d", _packetIdentifier);
	}
}
