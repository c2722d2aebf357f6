package com.lanlarex.mqtt.protocol.outgoingpackets;

import com.lanlarex.mqtt.protocol.ControlPacketTypes;
import com.lanlarex.mqtt.protocol.MqttBasePacket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class MqttOutgoingPacket extends MqttBasePacket
{
	/**
	 * Shared counter, so every outgoing packet, even ones that never use it, consumes an
	 * identifier; it is not synchronized.
	 */
	private static int OutgoingPacketIdentifier = 1;
    private final int _packetIdentifier = OutgoingPacketIdentifier++;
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
     * Length prefix is the char count and writeBytes keeps only each char's low byte, so text must
     * be single byte to stay consistent.
     */
    protected int writeString(final DataOutputStream out, final String string) throws IOException {
        out.writeShort(string.length());
        out.writeBytes(string);
        return string.length();
    }

    @Override public String toString() {
    	return ControlPacketTypes.getDescription(getPacketType());
    }
}
