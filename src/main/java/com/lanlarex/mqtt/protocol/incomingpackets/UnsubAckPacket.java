/*
 * Reads an UNSUBACK body, taking the acknowledged packet identifier from its first two bytes. Read
 * errors are silently ignored.
 */
package com.lanlarex.mqtt.protocol.incomingpackets;

import com.dallelor.system.ArrayUtils;

public class UnsubAckPacket  extends MqttIncomingPacket
{
	@Override public void read(int packetFlags, final byte[] packet) throws Exception {
		try {
			_packetIdentifier = ArrayUtils.getShort(packet, 0);
		} catch (final Exception ex) {
		}
	}

	@Override public String toString() {
		return String.format("UNSUBSCRIBE Ack - %d", _packetIdentifier);
	}
}
