package com.lanlarex.mqtt.protocol.incomingpackets;

import com.lanlarex.mqtt.protocol.MqttBasePacket;
import com.dallelor.system.ArrayUtils;

import java.nio.charset.StandardCharsets;

/**
 * Base for received packets; subclasses fill the packet identifier in read().
 */
public abstract class MqttIncomingPacket extends MqttBasePacket
{
    protected int _packetIdentifier;

    protected MqttIncomingPacket() {
        super();
    }

    public int getPacketId() {
        return _packetIdentifier;
    }

    public abstract void read(int packetFlags, byte[] packet) throws Exception;

	/**
	 * Reads a two byte length prefix followed by that many bytes of UTF-8, so "abc" takes five
	 * bytes starting at offset.
	 */
	protected String readString(byte[] bytes, int offset) throws Exception
	{
		int length =  ArrayUtils.getShort(bytes, offset);
		return new String(bytes, offset+2, length, StandardCharsets.UTF_8);
	}

}
