/*
 * Maps an MQTT control packet type number to its name for logging.
 */
package com.lanlarex.mqtt.protocol;

/**
 * The MQTT control packet types, named for the log.
 */
public class ControlPacketTypes {

	private static final String[] DESCRIPTIONS = { "RESERVED", "CONNECT", "CONNACK", "PUBLISH", "PUBACK", "PUBREC", "PUBREL",
			"PUBCOMP", "SUBSCRIBE", "SUBACK", "UNSUBSCRIBE", "UNSUBACK", "PINGREQ", "PINGRESP", "DISCONNECT" };

	public static String getDescription(int packetType) {
		// The array index equals the type number, so 3 gives PUBLISH, and both 15 and -1 give
		// UNKNOWN.
		return (0 <= packetType && DESCRIPTIONS.length > packetType) ? DESCRIPTIONS[packetType] : "UNKNOWN";
	}
}
