/*
 * Builds an UNSUBSCRIBE body: the packet identifier from the shared counter, followed by each
 * topic as a length-prefixed UTF-8 string. The fixed header flags are 0b0010, as MQTT requires.
 */
package com.lanlarex.mqtt.protocol.outgoingpackets;

import java.io.IOException;

public class UnsubscribePacket extends MqttOutgoingPacket
{

    private final UnsubscribeOptions _unsubscribeOptions;

    public UnsubscribePacket(final UnsubscribeOptions unsubscribeOptions) {
        _packetType = 10; // UNSUBSCRIBE
		_flags = 0x02;
		_unsubscribeOptions = unsubscribeOptions;
    }

    @Override protected void build() throws IOException {

        _variableHeader.writeShort(getPacketIdentifier());

		for (final String topic : _unsubscribeOptions.toArray()) {
			writeString(_variableHeader, topic);
		}
    }
}
