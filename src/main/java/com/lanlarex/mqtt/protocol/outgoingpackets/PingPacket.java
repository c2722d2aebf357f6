/*
 * Represents PINGREQ, which has no variable header or payload. getPacket returns a shared empty
 * array and never runs build.
 */
package com.lanlarex.mqtt.protocol.outgoingpackets;

import java.io.IOException;

public class PingPacket extends MqttOutgoingPacket
{

	private static final byte[] OUT_BYTES = new byte[0];

    public PingPacket() {
        _packetType = 12; // PINGREQ
    }

    @Override protected void build() throws IOException {

    }

    @Override public byte[] getPacket() throws IOException {
    	return OUT_BYTES;
	}

    @Override public String toString() {
        return "PING Request";
    }

}
