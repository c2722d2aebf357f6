package com.lanlarex.mqtt.protocol.incomingpackets;

/**
 * Declaration order is the wire value: CONNECTION_ACCEPTED is 0, NOT_AUTHORIZED is 5, because
 * ConnAckPacket indexes values() by the received byte.
 */
public enum ConnAckReturnCodes
{
    CONNECTION_ACCEPTED, // Connection Accepted
    INVALID_PROTOCOL_VERSION, // The Server does not support the level of the MQTT protocol requested by the Client
    IDENTIFIER_REJECTED, // The Client identifier is correct UTF-8 but not allowed by the Server
    SERVER_UNAVAILABLE, // The Network Connection has been made but the MQTT service is unavailable
    BAD_USERNAME_OR_PASSWORD, // The data in the user name or password is malformed
    NOT_AUTHORIZED, // The Client is not authorized to connect
}
