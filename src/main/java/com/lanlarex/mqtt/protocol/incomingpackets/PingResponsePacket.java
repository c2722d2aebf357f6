/*
 * Models PINGRESP, which has no body, so read parses nothing.
 */
package com.lanlarex.mqtt.protocol.incomingpackets;

public class PingResponsePacket extends MqttIncomingPacket
{
	@Override public void read(final int packetFlags, final byte[] packet) throws Exception {
	}
}
