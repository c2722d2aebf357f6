/*
 * Decodes a CONNACK body into a return code and a readable status string. read passes byte 0 to
 * setFlags and uses byte 1 as an ordinal into ConnAckReturnCodes. setReturnCode then pairs that
 * code with its text, which getReturnStatus and toString report.
 */
package com.lanlarex.mqtt.protocol.incomingpackets;

public class ConnAckPacket extends MqttIncomingPacket
{
    private ConnAckReturnCodes _returnCode;
    /**
     * Stays UNKNOWN until setReturnCode runs, for example when read fails before reaching it.
     */
    private String _statusString = "UNKNOWN";

    public ConnAckPacket setReturnCode(final ConnAckReturnCodes returnCode) {
        _returnCode = returnCode;
        switch (returnCode)
        {
            case CONNECTION_ACCEPTED:
                _statusString = "Connection Accepted";
                break;
			case INVALID_PROTOCOL_VERSION:
				_statusString = "The Server does not support the level of the MQTT protocol requested by the Client";
				break;
			case IDENTIFIER_REJECTED:
				_statusString = "The Client identifier is correct UTF-8 but not allowed by the Server";
				break;
			case SERVER_UNAVAILABLE:
				_statusString = "The Network Connection has been made but the MQTT service is unavailable";
				break;
			case BAD_USERNAME_OR_PASSWORD:
				_statusString = "The data in the user name or password is malformed";
				break;
			case NOT_AUTHORIZED:
				_statusString = "The Client is not authorized to connect";
				break;
			default:
	            _statusString = "FUTURE USE";
	            break;
        }
        return this;
    }

    public ConnAckPacket() {
       super();

    }

    public ConnAckReturnCodes getReturnCode() {
        return _returnCode;
    }

    public String getReturnStatus() { return _statusString; }

    public void read(final int packetFlags, final byte[] packet) throws Exception {
        try {
            setFlags(packet[0]);
            // A byte of 5 selects NOT_AUTHORIZED. A value of 6 or more, or a negative one, throws
            // here and is swallowed below, so the return code stays null.
            setReturnCode(ConnAckReturnCodes.values()[packet[1]]);
        }
        catch (Exception ex) {}
    }

    @Override public String toString() {
        return String.format("CONN Ack - %s", _statusString);
    }
}
