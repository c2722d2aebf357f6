package com.lanlarex.mqtt.protocol;

import com.lanlarex.mqtt.protocol.incomingpackets.ConnAckPacket;
import com.lanlarex.mqtt.protocol.incomingpackets.ConnAckReturnCodes;
import com.lanlarex.mqtt.protocol.incomingpackets.PublishReceivePacket;
import com.lanlarex.mqtt.protocol.outgoingpackets.ConnectPacket;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MqttProtocolTest {

	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	private static byte[] concat(byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part);
		}
		return out.toByteArray();
	}

	private static byte[] string(String s) throws Exception {
		return concat(bytes(0, s.length()), s.getBytes());
	}

	@Test
	void connectCarriesWillUserAndPasswordInOrderOnlyWhenSet() throws Exception {
		ConnectOptions options = new ConnectOptions("jr1").setCleanConnection(true).setKeepAliveSeconds(900)
				.setWillTopic("w/t").setWillMessage("gone").setWillQos(1).setWillRetain(true)
				.setUsername("user").setPassword("pw");
		byte[] header = concat(string("MQTT"), bytes(4));
		assertArrayEquals(concat(header, bytes(0xC0 | 0x20 | 0x08 | 0x04 | 0x02, 0x03, 0x84),
				string("jr1"), string("w/t"), string("gone"), string("user"), string("pw")), new ConnectPacket(options).getPacket());

		ConnectOptions plain = new ConnectOptions("jr1").setCleanConnection(true).setWillTopic("w/t").setUsername("");
		assertArrayEquals(concat(header, bytes(0x02, 0, 30), string("jr1")), new ConnectPacket(plain).getPacket());
	}

	@Test
	void publishIsDecodedWithPacketIdOnlyForQos1And2() throws Exception {
		PublishReceivePacket qos1 = new PublishReceivePacket();
		qos1.read(0x0B, concat(string("a/b"), bytes(0x12, 0x34), "on".getBytes()));
		assertEquals("a/b", qos1.getTopic());
		assertEquals(1, qos1.getQos());
		assertEquals(0x1234, qos1.getPacketId());
		assertEquals("on", new String(qos1.getPayload()));

		PublishReceivePacket qos0 = new PublishReceivePacket();
		qos0.read(0x00, concat(string("a/b"), "on".getBytes()));
		assertEquals(0, qos0.getPacketId());
		assertEquals("on", new String(qos0.getPayload()));
	}

	@Test
	void connAckGivesTheReturnCodeOrLeavesUnknownCodesUnset() throws Exception {
		ConnAckPacket accepted = new ConnAckPacket();
		accepted.read(0, bytes(0, 0));
		assertEquals(ConnAckReturnCodes.CONNECTION_ACCEPTED, accepted.getReturnCode());

		ConnAckPacket refused = new ConnAckPacket();
		refused.read(0, bytes(0, 5));
		assertEquals(ConnAckReturnCodes.NOT_AUTHORIZED, refused.getReturnCode());
		assertEquals("The Client is not authorized to connect", refused.getReturnStatus());

		ConnAckPacket unknown = new ConnAckPacket();
		unknown.read(0, bytes(0, 6));
		assertNull(unknown.getReturnCode());
		assertEquals("UNKNOWN", unknown.getReturnStatus());
	}

	@Test
	void clientAcknowledgesQos1AndEncodesTwoByteRemainingLength() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			MqttClient client = new MqttClient().setHost("127.0.0.1").setPort(server.getLocalPort());
			client.setConnectOptions(new ConnectOptions("jr1").setCleanConnection(true).setKeepAliveSeconds(60));
			client.start();
			try (Socket broker = server.accept()) {
				broker.setSoTimeout(10000);
				DataInputStream in = new DataInputStream(broker.getInputStream());
				OutputStream out = broker.getOutputStream();
				assertEquals(0x10, in.read());	// CONNECT
				in.readFully(new byte[in.read()]);
				out.write(bytes(0x20, 2, 0, 0));	// CONNACK, accepted

				out.write(concat(bytes(0x32, 9), string("a/b"), bytes(0x12, 0x34), "on".getBytes()));
				byte[] pubAck = new byte[4];
				in.readFully(pubAck);
				assertArrayEquals(bytes(0x40, 2, 0x12, 0x34), pubAck);

				while (!client.isConnectionAccepted()) {
					Thread.sleep(10);
				}
				client.publish("a/b", new byte[200], true);
				// 2 + 3 topic bytes + 200 = 205 = 0x4D + 1 * 128
				assertArrayEquals(bytes(0x31, 0xCD, 0x01), new byte[] { (byte) in.read(), (byte) in.read(), (byte) in.read() });
			}
		}
	}
}
