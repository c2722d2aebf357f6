/*
 * Builds the variable header and payload of a CONNECT packet from ConnectOptions. It writes the
 * protocol name MQTT, level 4, the flag byte and the keep-alive. Then come the client id and the
 * will, user name and password strings, each written only when its bit is set in that same flag
 * byte.
 */
package com.lanlarex.mqtt.protocol.outgoingpackets;

import com.lanlarex.mqtt.protocol.ConnectOptions;

import java.io.IOException;

public class ConnectPacket extends MqttOutgoingPacket
{
	private final ConnectOptions _connectOptions;

	public ConnectPacket(final ConnectOptions connectOptions) {
		_packetType = 1; // CONNECT
		_connectOptions = connectOptions;
	}

	@Override protected void build() throws IOException  {
		writeString(_variableHeader, "MQTT");
		_variableHeader.write(4); // Protocol Level
		// This check runs only after the protocol name and level are written. Null options fail
		// here with a RuntimeException.
		if (null == _connectOptions) throw new RuntimeException("Connection Options are not defined");

		int flags = _connectOptions.getFlags();

		_variableHeader.write(flags);
		_variableHeader.writeShort(_connectOptions.getKeepAliveInSeconds());

		writeString(_variableHeader, _connectOptions.getClientId());
		if (0 != (flags & ConnectOptions.WILL_FLAG)) {
			writeString(_variableHeader, _connectOptions.getWillTopic());
			writeString(_variableHeader, _connectOptions.getWillMessage());
		}
		if (0 != (flags & ConnectOptions.USERNAME_FLAG)) writeString(_variableHeader, _connectOptions.getUsername());
		if (0 != (flags & ConnectOptions.PASSWORD_FLAG)) writeString(_variableHeader, _connectOptions.getPassword());
	}

}
