package com.lanlarex.mqtt.protocol.outgoingpackets;

import java.io.IOException;

/**
 * Builds a PUBREC for a received QoS 2 publish. build writes the received identifier as the
 * two-byte body, and all fixed header flags are clear.
 */
public class PubRecOutPacket extends MqttOutgoingPacket
{

	private final int _packetIdentifier;

	/**
     * @param packetId - Packet Identifier
     */
    public PubRecOutPacket(final int packetId) {
        _packetType = 5; // PUBREC
		_flags = 0x00;
		_packetIdentifier = packetId;
    }

    @Override protected void build() throws IOException {
		_variableHeader.writeShort(_packetIdentifier);
    }

	@Override
	public String toString() {
		return String.format("PUBLISH Rec - %d", _packetIdentifier);
	}
}
