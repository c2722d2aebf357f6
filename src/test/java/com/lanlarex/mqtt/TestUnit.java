/*
 * Runs the app against a real broker for the tests of one JVM: start, guarded so that only its
 * first call does the work, picks a free port, launches a mosquitto process and an observer
 * client, writes the broker address and four sensor-port device blocks into the registry, then
 * starts a pump reader and MqttMain.main on daemon threads and waits until the app's subscriptions
 * answer a probe. The observer subscribes to every topic and keeps the last payload of each in
 * TOPICS, while the reader appends every pump message to PUMP in arrival order. Tests note
 * PUMP.size() before acting and pass it to awaitPump, so older messages are not matched. Every
 * wait goes through await, which polls every 50 ms and fails the test after 40 s. stopBroker and
 * startBroker let a test take the broker down and bring it back on the same port, with a new
 * observer client each time.
 */
package com.lanlarex.mqtt;

import com.dallelor.system.JANOS;
import com.dallelor.system.MessagePump;
import com.dallelor.system.SystemMsg;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static com.dallelor.system.Console.setBlock;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The program as it runs on the stand-in unit, shared by the tests of one JVM: a mosquitto broker
 * on a free port, MqttMain started once against it, an MQTT client that records the last payload
 * of every topic, and a pump reader that records every pump message.
 */
public class TestUnit {

	public static final String SERIAL = String.valueOf(JANOS.getSerialNumber());
	public static final String STATUS = "jnior/" + SERIAL + "/status/";
	public static final String SET = "jnior/" + SERIAL + "/set/";

	/**
	 * Sensor-port addresses as 16 hex digits; start gives each a data block and lists all four in
	 * externals/$present.
	 */
	public static final String TEMP_PROBE = "5D000008A4B3CA28";
	public static final String ENVIRON = "3B0000001F22D07E";
	public static final String TEN_VOLT = "0A00000000A510FD";
	public static final String FOUR_TWENTY = "0C00000000B220FE";

	/**
	 * Last payload per topic, decoded with the platform charset; a later message on a topic
	 * replaces the earlier one, and nothing in this class removes entries, so values from earlier
	 * tests stay visible.
	 */
	public static final Map<String, String> TOPICS = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write, so the reader thread can append while tests index into it and take sublists
	 * without locking; this class only appends, so an index noted earlier keeps pointing at the
	 * same message.
	 */
	public static final List<SystemMsg> PUMP = new CopyOnWriteArrayList<>();

	/**
	 * Chosen once in start and reused by every later startBroker, so the app can reconnect to the
	 * same address after a restart.
	 */
	private static int _port;
	private static Process _broker;
	private static MqttAsyncClient _client;

	public static synchronized void start() throws Exception {
		if (null != _broker) {
			return;
		}
		// Port 0 makes the OS pick a free port; the socket is closed at once so that mosquitto can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			_port = socket.getLocalPort();
		}
		startBroker();
		// The lambda reads _broker when the hook runs, so it destroys whichever broker process is
		// current at JVM exit, including one started after a restart.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> _broker.destroy()));
		// File.delete returns false rather than throwing when a file does not exist, so a first
		// run passes.
		new File(AssemblyInfo.getInstance().getName() + ".log").delete();
		new File(AssemblyInfo.getInstance().getName() + "_unhandledsubscriptions.log").delete();

		// The registry and device blocks are written before MqttMain is started below, so the app
		// finds the test broker and the four devices from its first pass.
		JANOS.setRegistryString("AppData/MQTT/BrokerHost", "127.0.0.1");
		JANOS.setRegistryString("AppData/MQTT/BrokerPort", String.valueOf(_port));
		setBlock(TEMP_PROBE, "4035800000000000");	// 21.5 C
		setBlock(ENVIRON, "65FF5801D002" + "FF".repeat(26));	// 21.5 C, 45 %
		setBlock(TEN_VOLT, "8000400000000000FFFF0000");
		setBlock(FOUR_TWENTY, "7FF83FFC00000000FFF00000");
		JANOS.setRegistryString("externals/$present", String.join(",", TEMP_PROBE, ENVIRON, TEN_VOLT, FOUR_TWENTY));

		// The pump is opened before the app starts, so the reader can record the app's messages
		// from the beginning.
		final MessagePump pump = new MessagePump();
		pump.open();
		// A daemon thread, so its endless loop does not keep the JVM alive; an exception ends it
		// through startDaemon with a stack trace, after which PUMP stops growing.
		startDaemon(() -> {
			while (true) {
				PUMP.add(pump.getMessage());
			}
		});
		startDaemon(() -> MqttMain.main(new String[0]));
		awaitSubscribed();
	}

	/**
	 * Blocks until the new process accepts TCP connections, trying every 100 ms for up to 10 s and
	 * rethrowing the last connection failure once that time is up.
	 */
	public static void startBroker() throws Exception {
		_broker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(_port)).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", _port)) {
				break;
			} catch (IOException ex) {
				if (System.currentTimeMillis() > end) {
					throw ex;
				}
				Thread.sleep(100);
			}
		}
		_client = new MqttAsyncClient("tcp://127.0.0.1:" + _port, "test-observer", new MemoryPersistence());
		_client.setCallback(new MqttCallback() {
			@Override
			public void messageArrived(String topic, MqttMessage message) {
				TOPICS.put(topic, new String(message.getPayload()));
			}

			@Override
			public void connectionLost(Throwable cause) {
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		_client.connect().waitForCompletion(5000);
		// The wildcard "#" at QoS 1 receives every topic, including those the app publishes and
		// those this client publishes itself.
		_client.subscribe("#", 1).waitForCompletion(5000);
	}

	public static void stopBroker() throws Exception {
		// A quiesce time of 0 drops in-flight work at once; waitFor then makes sure the process
		// has exited before a test calls startBroker on the same port.
		_client.disconnectForcibly(0, 1000);
		_client.close();
		_broker.destroy();
		_broker.waitFor();
	}

	public static void publish(String topic, String payload) throws Exception {
		// QoS 1, not retained, with the payload encoded in the platform charset; waits up to 5 s
		// for the broker's acknowledgement.
		_client.publish(topic, payload.getBytes(), 1, false).waitForCompletion(5000);
	}

	public static void postCommand(String json) {
		// The JSON text is posted on the pump as a message whose type is the app's id.
		new MessagePump().postMessage(new SystemMsg(AssemblyInfo.APP_ID, json));
	}

	public static void awaitTopic(String topic, String payload) throws Exception {
		// The failure text is built once, when await is called, so its "is" part shows the value
		// at the start of the wait, not at the timeout.
		await(() -> payload.equals(TOPICS.get(topic)), topic + " = " + payload + ", is " + TOPICS.get(topic));
	}

	/**
	 * Waits until the app is connected and subscribed: a message on its custom topic comes back on
	 * the pump as unhandled.
	 */
	public static void awaitSubscribed() throws Exception {
		String probe = "jnior/" + SERIAL + "/custom/probe";
		await(() -> {
			// Each attempt looks only at messages that arrived after its own publish and the 200
			// ms pause; the probe is published again on every retry until the app's unhandled
			// report names it.
			int from = PUMP.size();
			publish(probe, "probe");
			Thread.sleep(200);
			return PUMP.subList(from, PUMP.size()).stream().anyMatch(msg -> msg.getMessage().contains(probe));
		}, "the app's subscriptions");
	}

	/**
	 * Waits for a pump message posted from index from on.
	 */
	public static SystemMsg awaitPump(int from, Predicate<SystemMsg> predicate) throws Exception {
		// A one-element array because the lambda cannot assign a local; it is set when await
		// returns normally, since fail throws on timeout.
		SystemMsg[] found = new SystemMsg[1];
		await(() -> {
			// Rescans from the given index on every poll and returns the earliest match, not the
			// newest.
			for (int i = from; i < PUMP.size(); i++) {
				if (predicate.test(PUMP.get(i))) {
					found[0] = PUMP.get(i);
					return true;
				}
			}
			return false;
		}, "a pump message");
		return found[0];
	}

	/**
	 * Waits for the condition, long enough for a pass of MqttMain's loop or a reconnection.
	 */
	public interface Condition {
		/**
		 * An exception thrown here propagates out of await at once instead of being retried.
		 */
		boolean test() throws Exception;
	}

	public static void await(Condition condition, String what) throws Exception {
		// The condition is tested before the deadline is checked, so it runs at least once, and a
		// test that takes a long time can push the last check past 40 s.
		long end = System.currentTimeMillis() + 40000;
		while (!condition.test()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	private interface Body {
		void run() throws Exception;
	}

	/**
	 * Only Exception is caught; the thread is a daemon so it never holds the JVM open.
	 */
	private static void startDaemon(Body body) {
		Thread thread = new Thread(() -> {
			try {
				body.run();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
