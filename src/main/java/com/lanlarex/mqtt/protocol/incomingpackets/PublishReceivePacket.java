/*
 * Parses an incoming PUBLISH body into QoS, topic, optional packet identifier and payload. The QoS
 * comes from the fixed header flags. A cursor then walks the body: the length-prefixed topic, two
 * identifier bytes only when QoS is nonzero, and every remaining byte as payload.
 */
package com.lanlarex.mqtt.protocol.incomingpackets;

import com.lanlarex.mqtt.protocol.MqttClient;
import com.dallelor.system.ArrayUtils;

public class PublishReceivePacket extends MqttIncomingPacket
{

	private int _qosLevel;
	private String _topicName;
	private byte[] _payload;

	public int getQos() {
		return _qosLevel;
	}

	public String getTopic() {
		return _topicName;
	}

	public byte[] getPayload() {
		return _payload;
	}

    public PublishReceivePacket() {
    	super();
    }

	@Override public void read(int packetFlags, final byte[] packet) throws Exception {
		try
		{
			// Flags of 0b0100 shift to 0b10 and mask to QoS 2.
			_qosLevel =  (packetFlags >> 1) & 0x03;

			int pos = 0;

			_topicName = readString(packet, pos);
			// Skips the two length bytes plus the topic's bytes.
			pos += ArrayUtils.getShort(packet, pos) + 2;
			System.out.println("_topicName = " + _topicName);

			// a packet identifier is only present for QoS 1 and 2
			if (0 != (packetFlags & 0x06)) {
				_packetIdentifier = ArrayUtils.getShort(packet, pos);
				pos +=2;
			}

			// When the body ends right after the identifier, _payload stays null, which toString
			// shows as an empty string.
			if (packet.length > pos)
			{
				_payload = new byte[packet.length-pos];
				ArrayUtils.arraycopy(packet, pos, _payload, 0, packet.length-pos);
				pos +=packet.length-pos;
			}
		}
		catch (final Exception ex)
		{
			// Failures are logged, not thrown, so fields parsed before the error keep their
			// values.
			MqttClient.MQTT_LOG.error("Error receiving PUBLISH packet", ex );
		}
	}

	@Override public String toString() {
		return String.format("PUBLISH packet, topic: %s = %s, packetId: %d, qos: %d", _topicName, null == _payload ? "" : new String(_payload), _packetIdentifier, _qosLevel);
	}
}
