/*
 * A base packet holding a packet type and flags that subclasses set; both start at 0, and setFlags
 * returns this for chaining.
 */
package com.lanlarex.mqtt.protocol;

public class MqttBasePacket {
	protected int _packetType = 0;
	protected int _flags = 0;

	public int getPacketType() {
		return _packetType;
	}

	public MqttBasePacket setFlags(byte flags) {
		_flags = flags;
		return this;
	}

	public int getFlags() {
		return _flags;
	}

}
