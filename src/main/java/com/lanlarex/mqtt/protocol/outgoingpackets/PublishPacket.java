/*
 * Builds an outgoing PUBLISH from a topic and raw bytes; QoS and retain are set through chained
 * setters before getPacket. build folds QoS and retain into the fixed header flags. It then writes
 * the length-prefixed topic, the packet identifier only when QoS is above 0, and the payload with
 * no length prefix.
 */
package com.lanlarex.mqtt.protocol.outgoingpackets;

import com.lanlarex.mqtt.protocol.QualityOfService;
import com.dallelor.janoslib.utils.HexUtils;

import java.io.IOException;

public class PublishPacket extends MqttOutgoingPacket
{
	private int _qosLevel = 0;
	private final byte[] _valueBytes;
	private final String _topicName;
	private boolean _retain;

    /**
     * @param topic - Topic
     * @param binaryData - Binary Data
     */
    public PublishPacket(final String topic, final byte[] binaryData) {
        _packetType = 3; // PUBLISH
		_topicName = topic;
		_valueBytes = binaryData;
    }

	public PublishPacket setRetainFlag(final boolean retainFlag) {
		_retain = retainFlag;
		return this;
	}

	public int getQos() {
		return _qosLevel;
	}

	public PublishPacket setQos(final int qosLevel) {
		_qosLevel = qosLevel;
		return this;
	}

	public String getTopicName() {
		return _topicName;
	}

	public byte[] getValue() {
		return _valueBytes;
	}

    @Override protected void build() throws IOException {
		// QoS 1 gives 1 << 1 = 0b0010 and QoS 2 gives 0b0100, which puts the QoS in bits 1 and 2
		// of the flags.
		if (0 != _qosLevel) _flags |= (1 << _qosLevel);
		if (_retain) _flags |= 0x01; // 00000001 - Retain flag

		writeString(_variableHeader, _topicName);
		if (0 < _qosLevel) _variableHeader.writeShort(getPacketIdentifier());

        _variableHeader.write(_valueBytes);
    }

	@Override
	public String toString()
	{
		return String.format("PUBLISH packet, topic: %s = %s, packetId: %d, qos: %s", _topicName, HexUtils.getString(_valueBytes), getPacketIdentifier(), QualityOfService.getString(_qosLevel));
	}
}
