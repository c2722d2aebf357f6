package com.lanlarex.mqtt.protocol.incomingpackets;

public class IncomingPacketFactory
{
    /**
     * Maps the control packet type to a fresh packet object; types this client only sends give
     * null, which callers must handle.
     */
    public static MqttIncomingPacket getIncomingPacketByType(final int packetType) {
            switch (packetType) {
            case 2: // CONNACK
                return new ConnAckPacket();
			case 3: // PUBLISH
				return new PublishReceivePacket();
			case 4: // PUBACK
                return new PubAckPacket();
			case 5: // PUBREC
				return new PubRecPacket();
			case 6: // PUBREL
				return new PubRelPacket();
			case 7: // PUBCOMP
				return new PubCompPacket();
			case 9: // SUBACK
				return new SubAckPacket();
			case 11: // UNSUBACK
				return new UnsubAckPacket();
			case 13: // PINGRESP
				return new PingResponsePacket();
            default: return null;
        }
    }
}
