/*
 * Checks the app's MQTT packet classes byte by byte against arrays built by the helpers bytes,
 * concat and string, then drives an MqttClient against a ServerSocket that plays the broker by
 * hand, reading and writing raw frames. The expected arrays for getPacket start at the variable
 * header, with no fixed header byte or remaining length. The socket tests read one-byte remaining
 * lengths, which holds only while the client's CONNECT stays under 128 bytes.
 */
package com.lanlarex.mqtt.protocol;

import com.lanlarex.mqtt.protocol.incomingpackets.ConnAckPacket;
import com.lanlarex.mqtt.protocol.incomingpackets.ConnAckReturnCodes;
import com.lanlarex.mqtt.protocol.incomingpackets.PublishReceivePacket;
import com.lanlarex.mqtt.protocol.outgoingpackets.ConnectPacket;
import com.lanlarex.mqtt.protocol.outgoingpackets.PingPacket;
import com.lanlarex.mqtt.protocol.outgoingpackets.PublishPacket;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MqttProtocolTest {

	/**
	 * Each int keeps its low 8 bits, so 0xC0 becomes the byte -64 and values above 255 wrap.
	 */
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

	/**
	 * An MQTT string: two-byte big-endian length, then the bytes; the high byte is fixed at 0 and
	 * the length counts chars, so this helper fits only ASCII strings shorter than 256 characters.
	 */
	private static byte[] string(String s) throws Exception {
		return concat(bytes(0, s.length()), s.getBytes());
	}

	@Test
	void connectCarriesWillUserAndPasswordInOrderOnlyWhenSet() throws Exception {
		ConnectOptions options = new ConnectOptions("jr1").setCleanConnection(true).setKeepAliveSeconds(900)
				.setWillTopic("w/t").setWillMessage("gone").setWillQos(1).setWillRetain(true)
				.setUsername("user").setPassword("pw");
		// Protocol name "MQTT" followed by protocol level 4.
		byte[] header = concat(string("MQTT"), bytes(4));
		// Flags 0x80 user, 0x40 password, 0x20 will retain, 0x08 will QoS 1, 0x04 will, 0x02 clean
		// give 0xEE; keep alive 900 = 0x0384; the payload order is client id, will topic, will
		// message, user, password.
		assertArrayEquals(concat(header, bytes(0xC0 | 0x20 | 0x08 | 0x04 | 0x02, 0x03, 0x84),
				string("jr1"), string("w/t"), string("gone"), string("user"), string("pw")), new ConnectPacket(options).getPacket());

		// A will topic without a message and an empty user name must both be left out, leaving
		// only the clean flag; the expected keep alive 0,30 is 30 s when none is set.
		ConnectOptions plain = new ConnectOptions("jr1").setCleanConnection(true).setWillTopic("w/t").setUsername("");
		assertArrayEquals(concat(header, bytes(0x02, 0, 30), string("jr1")), new ConnectPacket(plain).getPacket());
	}

	@Test
	void publishIsDecodedWithPacketIdOnlyForQos1And2() throws Exception {
		PublishReceivePacket qos1 = new PublishReceivePacket();
		// The first argument is the fixed header's flag nibble: 0x0B = DUP, QoS (0x0B >> 1) & 3 =
		// 1, retain; the body is topic, identifier 0x1234, payload.
		qos1.read(0x0B, concat(string("a/b"), bytes(0x12, 0x34), "on".getBytes()));
		assertEquals("a/b", qos1.getTopic());
		assertEquals(1, qos1.getQos());
		assertEquals(0x1234, qos1.getPacketId());
		assertEquals("on", new String(qos1.getPayload()));

		PublishReceivePacket qos0 = new PublishReceivePacket();
		// At QoS 0 no identifier follows the topic, so the bytes after it are all payload and the
		// identifier reads as 0.
		qos0.read(0x00, concat(string("a/b"), "on".getBytes()));
		assertEquals(0, qos0.getPacketId());
		assertEquals("on", new String(qos0.getPayload()));
	}

	@Test
	void stringsAreUtf8AndIdentifiersStayWithinSixteenBits() throws Exception {
		PublishReceivePacket received = new PublishReceivePacket();
		// The length 4 counts UTF-8 bytes, two for é (0xC3 0xA9) and two for "/b"; flags 0x02 mean
		// QoS 1, so 0x12 0x34 is the identifier.
		received.read(0x02, concat(bytes(0, 4, 0xC3, 0xA9, '/', 'b', 0x12, 0x34), "on".getBytes()));
		assertEquals("\u00e9/b", received.getTopic());
		assertEquals(0x1234, received.getPacketId());
		assertEquals("on", new String(received.getPayload()));

		// The expected bytes hold the UTF-8 topic and the payload with no identifier between them.
		assertArrayEquals(concat(bytes(0, 2, 0xC3, 0xA9), "on".getBytes()), new PublishPacket("\u00e9", "on".getBytes()).getPacket());

		// 65536 packets are enough for a 16-bit counter to wrap once; each identifier must stay
		// within 1 to 65535, so neither 0 nor 65536 may appear.
		for (int i = 0; i <= 65535; i++) {
			int identifier = new PingPacket().getPacketIdentifier();
			assertTrue(0 < identifier && 65536 > identifier, String.valueOf(identifier));
		}
	}

	@Test
	void connAckGivesTheReturnCodeOrLeavesUnknownCodesUnset() throws Exception {
		ConnAckPacket accepted = new ConnAckPacket();
		// The second body byte is the return code; 5 maps to NOT_AUTHORIZED, while 6 lies past the
		// defined codes 0 to 5.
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
				// The next byte is taken as the whole remaining length and the CONNECT body is
				// skipped.
				in.readFully(new byte[in.read()]);
				out.write(bytes(0x20, 2, 0, 0));	// CONNACK, accepted

				// 0x32 is PUBLISH with QoS 1; remaining length 9 = 2 + 3 topic + 2 identifier + 2
				// payload.
				out.write(concat(bytes(0x32, 9), string("a/b"), bytes(0x12, 0x34), "on".getBytes()));
				byte[] pubAck = new byte[4];
				in.readFully(pubAck);
				// The client must answer with PUBACK carrying the same identifier.
				assertArrayEquals(bytes(0x40, 2, 0x12, 0x34), pubAck);

				// Publishing waits until the client has handled the CONNACK.
				while (!client.isConnectionAccepted()) {
					Thread.sleep(10);
				}
				// The first byte 0x31 is PUBLISH with only retain set, so no identifier is
				// counted; 0xB1 is 0x31 with the continuation bit 0x80.
				client.publish("a/b", new byte[300], true);
				// 2 + 3 topic bytes + 300 = 305 = 0x31 + 2 * 128
				assertArrayEquals(bytes(0x31, 0xB1, 0x02), new byte[] { (byte) in.read(), (byte) in.read(), (byte) in.read() });
			}
		}
	}

	/**
	 * A broker on a socket that has accepted the client's connection.
	 */
	private static Socket acceptClient(ServerSocket server, int keepAliveSeconds) throws Exception {
		MqttClient client = new MqttClient().setHost("127.0.0.1").setPort(server.getLocalPort());
		client.setConnectOptions(new ConnectOptions("jr1").setCleanConnection(true).setKeepAliveSeconds(keepAliveSeconds));
		client.start();
		// Returns the broker side after CONNECT is read and an accepting CONNACK is sent, with a
		// 10 s read timeout; the caller closes the socket.
		Socket broker = server.accept();
		broker.setSoTimeout(10000);
		DataInputStream in = new DataInputStream(broker.getInputStream());
		assertEquals(0x10, in.read());	// CONNECT
		in.readFully(new byte[in.read()]);
		broker.getOutputStream().write(bytes(0x20, 2, 0, 0));	// CONNACK, accepted
		return broker;
	}

	@Test
	void clientReceivesQos2InFourSteps() throws Exception {
		try (ServerSocket server = new ServerSocket(0); Socket broker = acceptClient(server, 60)) {
			DataInputStream in = new DataInputStream(broker.getInputStream());
			OutputStream out = broker.getOutputStream();
			// 0x34 is PUBLISH with QoS 2, body as in the QoS 1 case.
			out.write(concat(bytes(0x34, 9), string("a/b"), bytes(0x12, 0x34), "on".getBytes()));
			byte[] answer = new byte[4];
			in.readFully(answer);
			assertArrayEquals(bytes(0x50, 2, 0x12, 0x34), answer);	// PUBREC
			// The broker's PUBREL must carry the fixed flags 0010, hence 0x62; the client
			// completes with PUBCOMP for the same identifier.
			out.write(bytes(0x62, 2, 0x12, 0x34));	// PUBREL
			in.readFully(answer);
			assertArrayEquals(bytes(0x70, 2, 0x12, 0x34), answer);	// PUBCOMP
		}
	}

	@Test
	void clientPingsWithinTheKeepAliveWhileOnlyReceiving() throws Exception {
		// With a 2 s keep alive, the broker sends a QoS 0 PUBLISH (0x30, length 7 = 2 + 3 + 2)
		// every 200 ms for up to 3 s; the client, which sends nothing else, must still ping, and
		// the first bytes it writes must be PINGREQ.
		try (ServerSocket server = new ServerSocket(0); Socket broker = acceptClient(server, 2)) {
			InputStream in = broker.getInputStream();
			long end = System.currentTimeMillis() + 3000;
			while (0 == in.available()) {
				assertTrue(System.currentTimeMillis() < end, "no ping within the keep alive");
				broker.getOutputStream().write(concat(bytes(0x30, 7), string("a/b"), "on".getBytes()));
				Thread.sleep(200);
			}
			assertArrayEquals(bytes(0xC0, 0), new byte[] { (byte) in.read(), (byte) in.read() });	// PINGREQ
		}
	}
}
