/*
 * Reads a PUBACK body, whose first two bytes hold the identifier of the acknowledged publish. Any
 * exception is swallowed, so a fresh packet then keeps identifier 0.
 */
package com.lanlarex.mqtt.protocol.incomingpackets;

import com.dallelor.system.ArrayUtils;

public class PubAckPacket extends MqttIncomingPacket
{

    @Override public void read(int packetFlags, final byte[] packet) throws Exception {
        try {
            _packetIdentifier = ArrayUtils.getShort(packet, 0);
        } catch (final Exception ex) {
        }
    }

    @Override public String toString() {
        return String.format("PUBLISH Ack - %d", _packetIdentifier);
    }
}
