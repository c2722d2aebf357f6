package com.lanlarex.mqtt.protocol.outgoingpackets;

import java.io.IOException;

/**
 * Completes a received QoS 2 PUBLISH on its PUBREL, echoing that packet's identifier.
 */
public class PubCompOutPacket extends MqttOutgoingPacket
{

	private final int _packetIdentifier;

	/**
     * @param packetId - Packet Identifier
     */
    public PubCompOutPacket(final int packetId) {
        _packetType = 7; // PUBCOMP
		_packetIdentifier = packetId;
    }

    @Override protected void build() throws IOException {
		_variableHeader.writeShort(_packetIdentifier);
    }

	@Override
	public String toString() {
		return String.format("PUBLISH Complete - %d", _packetIdentifier);
	}
}
