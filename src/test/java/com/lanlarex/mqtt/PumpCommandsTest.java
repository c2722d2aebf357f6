/*
 * Tests the commands the app takes through the message pump, each a JSON message whose Message
 * field names it: get-status, disconnect, connect, publish, subscribe and config-updated. They
 * also check the unhandled-topic message the app posts back. The last test drives a
 * MessagePumpAppHandler directly to show how commands are dispatched. PUMP.size() taken before a
 * command marks where to look for its reply; postCommand, PUMP and the await helpers come from
 * TestUnit.
 */
package com.lanlarex.mqtt;

import com.dallelor.janoslib.messagepump.MessagePumpAppHandler;
import com.dallelor.system.JANOS;
import com.dallelor.system.SystemMsg;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.lanlarex.mqtt.TestUnit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PumpCommandsTest {

	@BeforeAll
	static void startUnit() throws Exception {
		TestUnit.start();
	}

	private static SystemMsg awaitStatus(int from, boolean connected) throws Exception {
		// Matches a current-status reply by its opening text, so the order of keys in the reply
		// JSON matters.
		return awaitPump(from, msg -> msg.getMessage().startsWith("{\"Message\":\"current-status\",\"ConnectionStatus\":" + connected));
	}

	private static String log(String name) throws Exception {
		return new String(Files.readAllBytes(new File(name).toPath()));
	}

	@Test
	void getStatusPostsTheConnectionStatus() throws Exception {
		int from = PUMP.size();
		postCommand("{\"Message\":\"get-status\"}");
		// ConnectionInfo begins with a slash and the broker address, here the loopback address.
		assertTrue(awaitStatus(from, true).getMessage().contains("\"ConnectionInfo\":\"/127.0.0.1:"));
	}

	@Test
	void disconnectClosesAndConnectConnects() throws Exception {
		// Clearing the lost time first lets the later check show that disconnect recorded it.
		JANOS.setRegistryString("AppData/MQTT/ConnectionLostTime", "");
		int from = PUMP.size();
		postCommand("{\"Message\":\"disconnect\"}");
		// The index of the disconnected status marks where the check for a later connected status
		// starts.
		int closed = PUMP.indexOf(awaitStatus(from, false));
		assertFalse(JANOS.getRegistryString("AppData/MQTT/ConnectionLostTime", "").isEmpty());

		// the client stays disconnected until the connect command
		Thread.sleep(3000);
		// Three seconds with no connected status show that the app does not reconnect by itself
		// after a disconnect command.
		assertTrue(PUMP.subList(closed, PUMP.size()).stream().noneMatch(msg -> msg.getMessage().contains("\"ConnectionStatus\":true")));
		postCommand("{\"Message\":\"connect\"}");
		awaitStatus(from, true);
		awaitSubscribed();
	}

	@Test
	void publishCommandPublishesAndRefusesEmptyFields() throws Exception {
		awaitSubscribed();
		// An empty topic, an empty payload and a missing payload are each refused. Only web/out
		// reaches the broker, and the refusal for web/no-payload is written to mqtt.log.
		postCommand("{\"Message\":\"publish\",\"Topic\":\"\",\"Payload\":\"no topic\"}");
		postCommand("{\"Message\":\"publish\",\"Topic\":\"web/no-payload\",\"Payload\":\"\"}");
		postCommand("{\"Message\":\"publish\",\"Topic\":\"web/no-payload\"}");
		postCommand("{\"Message\":\"publish\",\"Topic\":\"web/out\",\"Payload\":\"hello\"}");
		awaitTopic("web/out", "hello");
		assertFalse(TOPICS.containsKey("web/no-payload"));
		assertTrue(log("mqtt.log").contains("error publishing to web/no-payload"));
	}

	@Test
	void subscribeCommandSubscribesAndItsTopicsAreUnhandled() throws Exception {
		awaitSubscribed();
		// An empty topic list is refused and logged. The real subscription is then checked by
		// republishing until the message comes back as unhandled.
		postCommand("{\"Message\":\"subscribe\",\"Topics\":[]}");
		postCommand("{\"Message\":\"subscribe\",\"Topics\":[\"web/in/#\",\"web/other\"]}");
		int from = PUMP.size();
		await(() -> {
			// Publishing inside the loop repeats it until the subscription is in place.
			publish("web/other", "p");
			return PUMP.subList(from, PUMP.size()).stream().anyMatch(msg -> msg.getMessage().contains("\"Topic\":\"web/other\""));
		}, "web/other to come back as unhandled");
		assertTrue(log("mqtt.log").contains("error subscribing to []"));
	}

	@Test
	void unhandledTopicIsLoggedAndPosted() throws Exception {
		awaitSubscribed();
		int from = PUMP.size();
		// A topic under the serial that no handler takes is posted to the pump with its topic and
		// payload, and logged to its own file.
		publish("jnior/" + SERIAL + "/custom/anything", "some payload");
		awaitPump(from, msg -> msg.getMessage().equals(
				"{\"Message\":\"unhandled-topic\",\"Topic\":\"jnior/" + SERIAL + "/custom/anything\",\"Payload\":\"some payload\"}"));
		assertTrue(log("mqtt_unhandledsubscriptions.log").contains("topic jnior/" + SERIAL + "/custom/anything has not been handled"));
	}

	@Test
	void configUpdatedReloadsTheSettings() throws Exception {
		awaitSubscribed();
		try {
			// Changed settings take effect only through config-updated. The reconnect shows the
			// new host in ConnectionInfo, and the new group Floor2 is subscribed in lowercase.
			JANOS.setRegistryString("AppData/MQTT/BrokerHost", "localhost");
			JANOS.setRegistryString("AppData/MQTT/DeviceGroups", "lab, Floor2");
			int from = PUMP.size();
			postCommand("{\"Message\":\"config-updated\"}");
			assertTrue(awaitStatus(from, true).getMessage().contains("\"ConnectionInfo\":\"localhost/"));
			await(() -> {
				publish("jnior/floor2/set/digital/outputs/6/state", "on");
				return 0 != (JANOS.getOutputStates() & 0x20);
			}, "output 6 set through the new device group");
		} finally {
			// Restores the original host and group and waits for the resubscription, so later
			// tests see the usual connection.
			JANOS.setRegistryString("AppData/MQTT/BrokerHost", "127.0.0.1");
			JANOS.setRegistryString("AppData/MQTT/DeviceGroups", "lab");
			int from = PUMP.size();
			postCommand("{\"Message\":\"config-updated\"}");
			awaitStatus(from, true);
			awaitSubscribed();
			JANOS.setOutputStates(0, 0x20);
		}
	}

	@Test
	void commandsAreDispatchedByTheirMessageField() {
		ArrayList<String> received = new ArrayList<>();
		MessagePumpAppHandler handler = new MessagePumpAppHandler(1600)
				.addCommandListener("a", json -> received.add("a " + json.getString("Value")))
				.addCommandListener("b", json -> received.add("b " + json.getString("Value")));
		// Only messages for app id 1600 with a Message value that has a listener reach a listener.
		// 1601 is another id, c has no listener, and the next message has no Message field. So
		// only b 1 and a 5 arrive, in posting order.
		handler.messageReceived(new SystemMsg(1600, "{\"Message\":\"b\",\"Value\":1}"));
		handler.messageReceived(new SystemMsg(1601, "{\"Message\":\"a\",\"Value\":2}"));
		handler.messageReceived(new SystemMsg(1600, "{\"Message\":\"c\",\"Value\":3}"));
		handler.messageReceived(new SystemMsg(1600, "{\"Value\":4}"));
		handler.messageReceived(new SystemMsg(1600, "{\"Message\":\"a\",\"Value\":5}"));
		assertEquals(List.of("b 1", "a 5"), received);
	}
}
