package com.lanlarex.mqtt.protocol.outgoingpackets;

import com.lanlarex.mqtt.protocol.ControlPacketTypes;
import com.lanlarex.mqtt.protocol.MqttBasePacket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class MqttOutgoingPacket extends MqttBasePacket
{
	/**
	 * Shared counter, so every outgoing packet, even ones that never use it, consumes an
	 * identifier, from 1 to 65535 and then from 1 again; it is not synchronized.
	 */
	private static int OutgoingPacketIdentifier = 0;
    private final int _packetIdentifier = OutgoingPacketIdentifier = OutgoingPacketIdentifier % 65535 + 1;
    protected ByteArrayOutputStream _variableByteArrayOutputStream;
    protected DataOutputStream _variableHeader;

    protected MqttOutgoingPacket() {
    	super();
    }

    public int getPacketIdentifier() {
        return _packetIdentifier;
    }

	protected abstract void build() throws IOException;

	/**
	 * Each call makes a new buffer and runs build() again, so subclasses that change _flags in
	 * build() change them on every call.
	 */
	public byte[] getPacket() throws IOException {
		_variableByteArrayOutputStream = new ByteArrayOutputStream(128);
		_variableHeader = new DataOutputStream(_variableByteArrayOutputStream);
		build();
		return _variableByteArrayOutputStream.toByteArray();
	}

    /**
     * Writes the UTF-8 bytes of the string behind their count.
     */
    protected int writeString(final DataOutputStream out, final String string) throws IOException {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
        return bytes.length;
    }

    @Override public String toString() {
    	return ControlPacketTypes.getDescription(getPacketType());
    }
}
