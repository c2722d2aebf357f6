package com.lanlarex.mqtt.protocol.outgoingpackets;

import java.io.IOException;

/**
 * Builds a PUBREL that answers a PUBREC. It carries the given identifier rather than one from the
 * shared counter, and build writes it as the two-byte body.
 */
public class PubRelOutPacket extends MqttOutgoingPacket
{

	private final int _packetIdentifier;

	/**
     * @param packetId - Packet Identifier
     */
    public PubRelOutPacket(final int packetId) {
        _packetType = 6; // PUBREL
		_flags = 0b010; // Reserved flags, fixed at 2
		_packetIdentifier = packetId;
    }

    @Override protected void build() throws IOException {
		_variableHeader.writeShort(_packetIdentifier);
    }

	@Override
	public String toString() {
		return String.format("PUBLISH Release - %d", _packetIdentifier);
	}
}
