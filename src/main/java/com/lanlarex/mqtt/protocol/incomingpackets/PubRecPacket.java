/*
 * Reads a PUBREC body, taking the received publish's identifier from its first two bytes. Read
 * errors are swallowed, so the identifier can stay 0.
 */
package com.lanlarex.mqtt.protocol.incomingpackets;

import com.dallelor.system.ArrayUtils;

public class PubRecPacket extends MqttIncomingPacket
{
	@Override public void read(int packetFlags, final byte[] packet) throws Exception {
		try {
			_packetIdentifier = ArrayUtils.getShort(packet, 0);
		} catch (final Exception ex) {
		}
	}

	@Override public String toString() {
		return String.format("PUBLISH Rec - %d", _packetIdentifier);
	}
}
