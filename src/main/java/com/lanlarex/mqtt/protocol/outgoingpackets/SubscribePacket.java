/*
 * Builds a SUBSCRIBE body: the packet identifier from the shared counter, then for each topic, in
 * SubscribeOptions order, its length-prefixed filter and one requested QoS byte.
 */
package com.lanlarex.mqtt.protocol.outgoingpackets;

import java.io.IOException;

public class SubscribePacket extends MqttOutgoingPacket
{

    private final SubscribeOptions _subscribeOptions;

    /**
     * @param subscribeOptions - Topics to subscribe to
     */
    public SubscribePacket(final SubscribeOptions subscribeOptions) {
        _packetType = 8; // SUBSCRIBE
		// MQTT requires the fixed header flags of SUBSCRIBE to be 0b0010.
		_flags = 0x02;
		_subscribeOptions = subscribeOptions;
    }

    @Override protected void build() throws IOException {
        _variableHeader.writeShort(getPacketIdentifier());

		int topicCount = _subscribeOptions.size();

		for (int i=0; i<topicCount; i++) {
			SubscribeTopic subscribeTopic = _subscribeOptions.get(i);
			writeString(_variableHeader, subscribeTopic.getTopic());
			_variableHeader.write(subscribeTopic.getQualityOfService());
		}
    }

}
