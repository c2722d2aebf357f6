package com.lanlarex.mqtt.protocol;

import com.lanlarex.mqtt.Lock;
import com.lanlarex.mqtt.listeners.MqttClientNotifier;
import com.lanlarex.mqtt.listeners.SubscriptionNotifier;
import com.lanlarex.mqtt.listeners.UnhandledSubscriptionNotifier;
import com.lanlarex.mqtt.protocol.incomingpackets.ConnAckPacket;
import com.lanlarex.mqtt.protocol.incomingpackets.IncomingPacketFactory;
import com.lanlarex.mqtt.protocol.incomingpackets.MqttIncomingPacket;
import com.lanlarex.mqtt.protocol.incomingpackets.PubAckPacket;
import com.lanlarex.mqtt.protocol.incomingpackets.PubCompPacket;
import com.lanlarex.mqtt.protocol.incomingpackets.PubRecPacket;
import com.lanlarex.mqtt.protocol.incomingpackets.PubRelPacket;
import com.lanlarex.mqtt.protocol.incomingpackets.PublishReceivePacket;
import com.lanlarex.mqtt.protocol.outgoingpackets.ConnectPacket;
import com.lanlarex.mqtt.protocol.outgoingpackets.MqttOutgoingPacket;
import com.lanlarex.mqtt.protocol.outgoingpackets.PingPacket;
import com.lanlarex.mqtt.protocol.outgoingpackets.PubAckOutPacket;
import com.lanlarex.mqtt.protocol.outgoingpackets.PubCompOutPacket;
import com.lanlarex.mqtt.protocol.outgoingpackets.PubRecOutPacket;
import com.lanlarex.mqtt.protocol.outgoingpackets.PubRelOutPacket;
import com.lanlarex.mqtt.protocol.outgoingpackets.PublishPacket;
import com.lanlarex.mqtt.protocol.outgoingpackets.SubscribeOptions;
import com.lanlarex.mqtt.protocol.outgoingpackets.SubscribePacket;
import com.lanlarex.mqtt.protocol.outgoingpackets.SubscribeTopic;
import com.lanlarex.mqtt.protocol.outgoingpackets.UnsubscribeOptions;
import com.lanlarex.mqtt.protocol.outgoingpackets.UnsubscribePacket;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.logging.Logger;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.system.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Hashtable;

public class MqttClient implements Runnable {
	public static final Logger MQTT_LOG = Logger.getLogger("/temp/mqtt_protocol.log");

	/**
	 * sets the connection state, logging a stack trace whenever the state changes
	 */
	private void updateState(CONNECTION_STATES newState) {
		synchronized (this) {
			if (newState != _state) {
				try {
					throw new RuntimeException("update state to " + newState.toString());
				} catch (RuntimeException ex1) {
					ex1.printStackTrace();
					MQTT_LOG.info(String.format("updateState(%s)", newState.toString()));
				}
			}
			_state = newState;
		}
	}

	private enum CONNECTION_STATES {
		DISCONNECTED, 				// the start state
		CONNECTED,					// the connection has been connected
		NEGOTIATING_CONNECTION,		// the client has sent a connection request
		CONNECTION_ACCEPTED,		// the connection has been accepted by the broker
		CONNECT_FAILED,				// an attempt to connect failed
		CONNECTION_LOST				// the connection was lost and will need to be retried
	}

	private final Lock WaitToConnectLock = new Lock("WaitToConnectLock");
	private String _host = "broker.hivemq.com";
	private int _port = 1883;
	private boolean _secure = false;

	private ConnectOptions _connectOptions;
	private Socket _client;
	private OutputStream _outputStream;
	private InputStream _inputStream;
	private String _connectionInfoString;
	private boolean _gracefulClose;
	private final MqttClientNotifier _mqttClientNotifier = new MqttClientNotifier();
	private final SubscriptionNotifier _subscriptionNotifier = new SubscriptionNotifier();
	private final UnhandledSubscriptionNotifier _unhandledSubscriptionNotifier = new UnhandledSubscriptionNotifier();
	private final Hashtable<Integer, PublishPacket> _publishedTopicsByIdentifier = new Hashtable<Integer, PublishPacket>();
	private final Hashtable<String, PublishPacket> _publishedTopicMap = new Hashtable<String, PublishPacket>();
	private final ArrayList<SubscribeTopic> _subscribedTopics = new ArrayList<SubscribeTopic>();
	private long _connectionTime;
	private long _lastSendTime;
	// assume that the client is disconnected to start off the run routine controls when that changes
	private CONNECTION_STATES _state;

	public MqttClient() {
		updateState(CONNECTION_STATES.DISCONNECTED);
	}

	public void start() {
		Thread thd = new Thread(this);
		thd.setName(this.getClass().getName());
		thd.start();
	}

	public MqttClient setHost(final String host) {
		System.out.println("set host: " + host);
		_host = host;
		return this;
	}

	public String getHost() {
		return _host;
	}

	public MqttClient setPort(int port) {
		System.out.println("set port: " + port);
		_port = port;
		return this;
	}

	public MqttClient setSecure(boolean secure) {
		_secure = secure;
		return this;
	}

	public void setConnectOptions(ConnectOptions connectOptions) {
		_connectOptions = connectOptions;
	}

	public MqttClientNotifier getClientNotifier() {
		return _mqttClientNotifier;
	}

	public SubscriptionNotifier getSubscriptionNotifier() {
		return _subscriptionNotifier;
	}

	public UnhandledSubscriptionNotifier getUnhandledSubscriptionNotifier() {
		return _unhandledSubscriptionNotifier;
	}

	public String getConnectionInfo() {
		return _connectionInfoString;
	}

	public boolean getClosedGracefully() {
		return _gracefulClose;
	}

	public boolean isConnected() {
		return null != _client && _state.ordinal() >= CONNECTION_STATES.CONNECTED.ordinal();
	}

	public boolean isConnecting() {
		return null != _client && _state == CONNECTION_STATES.NEGOTIATING_CONNECTION;
	}

	public boolean isConnectionAccepted() {
		return null != _client && _state == CONNECTION_STATES.CONNECTION_ACCEPTED;
	}


	public synchronized void connect() {
		if (isConnected()) {
			// another call has made the connection already: only free the waitToConnect lock
			WaitToConnectLock.unlock();
			return;
		}
		try {
			_mqttClientNotifier.fireConnectionAttempt();
			// a call to connect ends a graceful close: from here on the client connects again by itself
			_gracefulClose = false;
			_client = new Socket(_host, _port);
			_inputStream = _client.getInputStream();
			_outputStream = _client.getOutputStream();
			System.out.println("_client = " + _client);
			System.out.println("_connectOptions = " + _connectOptions);
			// reads time out at half the keep alive period, so that a ping goes out within it
			_client.setSoTimeout(_connectOptions.getKeepAliveInSeconds() * 500);

			_connectionInfoString = String.format("%s:%d using local port: %d", _client.getInetAddress().toString(), _client.getPort(), _client.getLocalPort());
			System.out.println(_connectionInfoString);
			_connectionTime = System.currentTimeMillis();
			updateState(CONNECTION_STATES.CONNECTED);
			_mqttClientNotifier.fireConnectionEstablished();

		} catch (IOException ex) {
			updateState(CONNECTION_STATES.CONNECT_FAILED);
			close(false);
		}
		// if we're here, then whether the connection was made, or not
		// free the waitToConnect lock
		WaitToConnectLock.unlock();
	}

	public void close() {
		close(true);
	}

	public void close(boolean gracefulClose) {
		// a graceful close stands until the next connect, also when the run loop closes after it
		_gracefulClose = _gracefulClose || gracefulClose;
		System.out.println("close: graceful = " + _gracefulClose);
		try {
			if (null != _inputStream) {
				_inputStream.close();
			}
			if (null != _outputStream) {
				_outputStream.close();
			}
			if (null != _client) {
				_client.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			System.out.println("is connected: " + isConnected());
			if (isConnected()) {
				updateState(gracefulClose ? CONNECTION_STATES.DISCONNECTED : CONNECTION_STATES.CONNECTION_LOST);
				_mqttClientNotifier.fireConnectionClosed();
				_publishedTopicMap.clear();
			}
			_inputStream = null;
			_outputStream = null;
			_client = null;
		}
	}

	public void publish(String topicName, byte[] valueBytes) throws Exception {
		publish(topicName, valueBytes, false);
	}

	public void publish(String topicName, byte[] valueBytes, boolean retainFlag) throws Exception {
		PublishPacket publishPacket = new PublishPacket(topicName, valueBytes);
		publishPacket.setRetainFlag(retainFlag);
		publish(publishPacket);
	}

	public void publish(PublishPacket publishPacket) throws Exception {
		if (!isConnectionAccepted()) {
			throw new RuntimeException("Connection must be Accepted");
		}
		try {
			// check to see if this message was the same as the last message sent to this topic
			String topicName = publishPacket.getTopicName();
			if (_publishedTopicMap.containsKey(topicName)) {
				byte []publishedValue = _publishedTopicMap.get(topicName).getValue();
				byte []newValue = publishPacket.getValue();
				if (newValue.length == publishedValue.length && ArrayUtils.arrayComp(newValue, 0, publishedValue, 0, newValue.length)) {
					// both values are the same - no need to republish
					return;
				}
			} else {
				System.out.println(String.format("%d published topics", _publishedTopicMap.size() + 1));
			}
			_publishedTopicMap.put(topicName, publishPacket);
			// if the quality of service is something other than 0 add the packet to the map of 
			// sent packets by packet identifier
			int qosLevel = publishPacket.getQos();
			if (0 != qosLevel) {
				_publishedTopicsByIdentifier.put(publishPacket.getPacketIdentifier(), publishPacket);
				System.out.println(String.format("Packet %d has been published with QOS level %s (%d)", publishPacket.getPacketIdentifier(), QualityOfService.getString(qosLevel), qosLevel));
				System.out.println(String.format("%d published topics", _publishedTopicsByIdentifier.size()));
			}
			send(publishPacket);
		} catch (Exception ex) {
			MQTT_LOG.error(ex);
			throw ex;
		}
	}

	public void subscribe(SubscribeOptions subscribeOptions) throws Exception {
		if (!isConnectionAccepted()) {
			throw new RuntimeException("Connection must be Accepted");
		}
		SubscribePacket subscribePacket = new SubscribePacket(subscribeOptions);
		send(subscribePacket);
	}

	public void unsubscribe(UnsubscribeOptions unsubscribeOptions) throws Exception {
		if (!isConnectionAccepted()) {
			throw new RuntimeException("Connection must be Accepted");
		}
		UnsubscribePacket unsubscribePacket = new UnsubscribePacket(unsubscribeOptions);
		send(unsubscribePacket);
	}



	@Override
	public void run() {
		while(true) {
			try {
				System.out.println("state = " + _state);
				switch(_state) {
				case DISCONNECTED:
					// after a graceful close only a call to connect connects again
					if (!_gracefulClose) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								connect();
							}
						}).start();
					}
					WaitToConnectLock.tryLock();
					continue;
				case CONNECTED:
					sendConnectPacket();
					break;
				case NEGOTIATING_CONNECTION:
					waitForConnAck();
					break;
				case CONNECTION_ACCEPTED:
					try {
						MqttIncomingPacket incomingPacket = readPacket();
						if (null != incomingPacket) {
							processPacket(incomingPacket);
						}
						// when the read socket request has timed out, or nothing has been sent for half the
						// keep alive period, send a packet to make sure that the server is still there and
						// keeps the connection
						long keepAliveMillis = _connectOptions.getKeepAliveInSeconds() * 1000L;
						if (null == incomingPacket || (0 < keepAliveMillis && keepAliveMillis / 2 <= System.currentTimeMillis() - _lastSendTime)) {
							send(new PingPacket());
						}
					} catch (Exception ex) {
						close(false);
					}
					break;
				case CONNECTION_LOST:
					// TODO add some logic to handle the lost connection
					updateState(CONNECTION_STATES.DISCONNECTED);
					Thread.sleep(10000);
					break;
				case CONNECT_FAILED:
					// TODO add some logic for a failed connection
					updateState(CONNECTION_STATES.DISCONNECTED);
					Thread.sleep(10000);
					break;
				default:
					Thread.sleep(1000);
					throw new InterruptedException(_state + " is unhandled!");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void waitForConnAck() {
		/*
		 * try to read a packet from the client
		 */
		try {
			MqttIncomingPacket packet = readPacket();
			if (null != packet && packet instanceof ConnAckPacket) {
				updateState(CONNECTION_STATES.CONNECTION_ACCEPTED);
				long connectionAcceptedDuration = System.currentTimeMillis() - _connectionTime;
				AppLog.info(String.format("Connection took %.2f seconds", connectionAcceptedDuration / 1000.0));
				_mqttClientNotifier.fireConnectionAccepted((ConnAckPacket)packet);
			} else {
				/*
				 * something is wrong, close the connection
				 */
				close(false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			updateState(CONNECTION_STATES.CONNECT_FAILED);
			close(false);
		}
	}

	private void sendConnectPacket() {
		if (null == _connectOptions) {
			throw new RuntimeException("Connection Options have not been defined");
		}
		try {
			updateState(CONNECTION_STATES.NEGOTIATING_CONNECTION);
			ConnectPacket connectPacket = new ConnectPacket(_connectOptions);
			send(connectPacket);
		} catch (Exception ex) {
			ex.printStackTrace();
			close(false);
		}
	}

	private void send(MqttOutgoingPacket controlPacket) throws Exception {
		long start = System.currentTimeMillis();
		if (null == _client || _state.ordinal() < CONNECTION_STATES.CONNECTED.ordinal()) {
			throw new RuntimeException("Connection must be established");
		}
		try {
			byte[] bytes = controlPacket.getPacket();
			// the remaining length takes at most four bytes
			if (268435455 < bytes.length) {
				throw new Exception("Value being sent is too large");
			}
			ByteArrayOutputStream baosOut = new ByteArrayOutputStream(128);
			baosOut.write((controlPacket.getPacketType() << 4) + controlPacket.getFlags());
			int remainingLength = bytes.length;
			int encodedByte = 0;
			do {
				encodedByte = remainingLength % 128;
				remainingLength /= 128;
				if (remainingLength > 0) {
					encodedByte |= 128;
				}
				baosOut.write(encodedByte);
			} while (remainingLength > 0);
			baosOut.write(bytes);
			byte []outBytes = baosOut.toByteArray();
			synchronized (this) {
				_outputStream.write(outBytes);
				_lastSendTime = System.currentTimeMillis();
				MQTT_LOG.info(String.format("sent %s", controlPacket.toString()));
			}
		} catch (Exception ex) {
			MQTT_LOG.error("error in mqtt send control packet: " + controlPacket.getClass().getName(), ex);
			close(false);
			throw ex;
		}
		long sendElapsed = System.currentTimeMillis() - start;
		if (200 <= sendElapsed) {
			System.out.println("sendElapsed = " + sendElapsed);
		}
	}

	private MqttIncomingPacket readPacket() throws Exception {
		try {
			int b0 = _inputStream.read();
			if (-1 == b0) {
				throw new EOFException("Connection closed by broker");
			}
			// the remaining length is encoded in one to four bytes
			int remainingLength = 0;
			int multiplier = 1;
			int lengthBytes = 0;
			int encodedByte;
			do {
				encodedByte = _inputStream.read();
				if (-1 == encodedByte) {
					throw new EOFException("Connection closed by broker");
				}
				lengthBytes++;
				if (4 < lengthBytes) {
					throw new IOException("Malformed remaining length");
				}
				remainingLength += (encodedByte & 127) * multiplier;
				multiplier *= 128;
			} while (0 != (encodedByte & 128));
			byte []packet = new byte[remainingLength];
			int offset = 0;
			while (offset < remainingLength) {
				int count = _inputStream.read(packet, offset, remainingLength - offset);
				if (-1 == count) {
					throw new EOFException("Connection closed by broker");
				}
				offset += count;
			}
			int packetType = b0 >> 4;
			int packetFlags = b0 & 0x0F;
			MqttIncomingPacket mqttIncomingPacket = IncomingPacketFactory.getIncomingPacketByType(packetType);
			if (null != mqttIncomingPacket) {
				mqttIncomingPacket.read(packetFlags, packet);
				MQTT_LOG.info(String.format("recv %s", mqttIncomingPacket.toString()));
			} else {
				MQTT_LOG.warn(String.format("recv UNKNOWN Packet: %d", packetType) );
				MQTT_LOG.warn(String.format("%s", HexUtils.hexDump(packet)));
			}
			return mqttIncomingPacket;
		} catch (SocketTimeoutException ex) {
			return null;
		}
	}

	private void processPacket(MqttIncomingPacket incomingPacket) throws Exception {
		if (incomingPacket instanceof PublishReceivePacket) {
			processPublishPacket((PublishReceivePacket) incomingPacket);
		} else if (incomingPacket instanceof PubRelPacket) {
			processPubRelPacket((PubRelPacket) incomingPacket);
		} else if (incomingPacket instanceof PubAckPacket || incomingPacket instanceof PubCompPacket) {
			// the broker has the published packet: forget it
			_publishedTopicsByIdentifier.remove(incomingPacket.getPacketId() & 0xFFFF);
		} else if (incomingPacket instanceof PubRecPacket) {
			processPubRecPacket((PubRecPacket) incomingPacket);
		} else {
			System.out.println(String.format("UNHANDLED Packet %s", incomingPacket.toString()));
		}
	}

	private void processPublishPacket(PublishReceivePacket publishReceivePacket) throws Exception {
		// acknowledge the packet according to its quality of service
		switch (publishReceivePacket.getQos()) {
		case 1:
			// need to send a PubAck packet to acknowledge existence
			send(new PubAckOutPacket(publishReceivePacket.getPacketId()));
			break;
		case 2:
			send(new PubRecOutPacket(publishReceivePacket.getPacketId()));
			break;
		default:
			// no acknowledgement is sent for quality of service 0
			break;
		}
		boolean handled = _subscriptionNotifier.fireSubscriptionUpdate(publishReceivePacket.getTopic(), publishReceivePacket.getPayload());
		System.out.println("handled = " + handled);
		if (!handled) {
			_unhandledSubscriptionNotifier.fireSubscriptionUpdate(publishReceivePacket.getTopic(), publishReceivePacket.getPayload());
		}
	}

	private void processPubRecPacket(PubRecPacket pubRecPacket) throws Exception {
		// TODO - handle the ACK in some way
		send(new PubRelOutPacket(pubRecPacket.getPacketId()));
	}

	private void processPubRelPacket(PubRelPacket pubRelPacket) throws Exception {
		// completes the delivery of a received quality of service 2 packet
		send(new PubCompOutPacket(pubRelPacket.getPacketId()));
	}



}
