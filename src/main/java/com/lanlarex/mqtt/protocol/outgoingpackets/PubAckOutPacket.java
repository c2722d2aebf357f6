/*
 * Builds a PUBACK whose body is just the two-byte identifier of the publish being acknowledged.
 * The body is encoded once in the constructor and returned by getPacket without calling build.
 */
package com.lanlarex.mqtt.protocol.outgoingpackets;

import com.dallelor.system.ArrayUtils;

import java.io.IOException;

public class PubAckOutPacket extends MqttOutgoingPacket
{

    /**
     * Holds the acknowledged identifier, apart from the counter-assigned one in the base class, so
     * toString shows the right id.
     */
    private final int _packetIdentifier;
    private final byte[] outBytes = new byte[2];

    public PubAckOutPacket(final int packetIdentifier) {
        _packetType = 4; // PUBACK
        _packetIdentifier = packetIdentifier;

        ArrayUtils.setShort(outBytes, 0, (short) packetIdentifier);
    }

    @Override protected void build() throws IOException {

    }

    @Override public byte[] getPacket() throws IOException {
    	return outBytes;
	}

    @Override public String toString() {
        return String.format("PUBLISH Ack - %d", _packetIdentifier);
    }

}
