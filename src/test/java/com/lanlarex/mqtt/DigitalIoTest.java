/*
 * Tests digital inputs and relay outputs through the running unit: published states, set commands
 * over MQTT, the rules RelayOutputs applies to payloads and names, hostname changes, hour-meter
 * keys and the payload format. Channel numbers in topics are one-based. JANOS.setInputState takes
 * a zero-based channel, and output masks start at bit 0.
 */
package com.lanlarex.mqtt;

import com.dallelor.system.JANOS;
import com.lanlarex.mqtt.protocol.MqttClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.lanlarex.mqtt.TestUnit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DigitalIoTest {

	@BeforeAll
	static void startUnit() throws Exception {
		TestUnit.start();
	}

	private static boolean output(int channel) {
		// Channel 3 is bit 0x04.
		return 0 != (JANOS.getOutputStates() & (1 << (channel - 1)));
	}

	@Test
	void inputsAreReportedOnConnectAndOnChange() throws Exception {
		// These values are already published on connect, before any change.
		awaitTopic(STATUS + "digital/inputs/2/state", "false");
		awaitTopic(STATUS + "digital/inputs/2/usagemeter", "0.00");
		JANOS.setInputState(1, true);
		awaitTopic(STATUS + "digital/inputs/2/state", "true");
		JANOS.setInputState(1, false);
		awaitTopic(STATUS + "digital/inputs/2/state", "false");
	}

	@Test
	void outputsAreReportedOnConnectAndOnChange() throws Exception {
		awaitTopic(STATUS + "digital/outputs/7/state", "false");
		// The second argument masks the first, so (0x40, 0x40) turns on output 7 alone and (0,
		// 0x40) turns it off.
		JANOS.setOutputStates(0x40, 0x40);
		awaitTopic(STATUS + "digital/outputs/7/state", "true");
		JANOS.setOutputStates(0, 0x40);
		awaitTopic(STATUS + "digital/outputs/7/state", "false");
	}

	@Test
	void outputIsSetFromMqtt() throws Exception {
		publish(SET + "digital/outputs/3/state", "on");
		await(() -> output(3), "output 3 on");
		awaitTopic(STATUS + "digital/outputs/3/state", "true");
		publish(SET + "digital/outputs/3/state", "off");
		await(() -> !output(3), "output 3 off");
	}

	@Test
	void outputRulesForWordsPulsesNamesAndRange() throws Exception {
		// Calls RelayOutputs directly with a new client, so the return value of subscriptionUpdate
		// shows whether a topic was taken.
		RelayOutputs relayOutputs = new RelayOutputs(new MqttClient());
		String topic = "jnior/group/set/digital/outputs/%s/state";
		// Each listed word turns output 4 on, and off turns it off again.
		for (String word : new String[] { "true", "high", "on", "set", "1" }) {
			assertTrue(relayOutputs.subscriptionUpdate(String.format(topic, 4), word.getBytes()));
			assertTrue(output(4), word);
			relayOutputs.subscriptionUpdate(String.format(topic, 4), "off".getBytes());
			assertFalse(output(4));
		}

		// A number after on makes a pulse: the output turns on and later turns off by itself.
		assertTrue(relayOutputs.subscriptionUpdate(String.format(topic, 4), "on 0.3".getBytes()));
		assertTrue(output(4));
		await(() -> !output(4), "the pulse to end");

		// A name in place of the number drives every output with that name, ignoring case, so
		// outputs 5 and 6 give 0x30.
		JANOS.setRegistryString("IO/Outputs/ROUT5/Name", "Heater");
		JANOS.setRegistryString("IO/Outputs/ROUT6/Name", "heater");
		relayOutputs.subscriptionUpdate(String.format(topic, "HEATER"), "on".getBytes());
		assertEquals(0x30, JANOS.getOutputStates() & 0x30);
		relayOutputs.subscriptionUpdate(String.format(topic, "heater"), "off".getBytes());
		assertEquals(0, JANOS.getOutputStates() & 0x30);

		int states = JANOS.getOutputStates();
		// Channels 0 and 9 are refused, and the whole state word stays unchanged.
		assertFalse(relayOutputs.subscriptionUpdate(String.format(topic, 0), "on".getBytes()));
		assertFalse(relayOutputs.subscriptionUpdate(String.format(topic, 9), "on".getBytes()));
		assertEquals(states, JANOS.getOutputStates());
	}

	@Test
	void hostnameIsSetFromMqtt() throws Exception {
		String hostname = JANOS.getRegistryString("IpConfig/Hostname", "");
		// The new hostname is published and stored, and its lowercase form becomes a set topic.
		publish(SET + "set-hostname", "Renamed-Unit");
		awaitTopic(STATUS + "hostname", "Renamed-Unit");
		assertEquals("Renamed-Unit", JANOS.getRegistryString("IpConfig/Hostname", ""));
		publish("jnior/renamed-unit/set/digital/outputs/2/state", "on");
		await(() -> output(2), "output 2 set through the new hostname");

		// the same when the key changes on the unit
		JANOS.setRegistryString("IpConfig/Hostname", hostname);
		// Changing the registry key directly also republishes the hostname, and the subscription
		// follows it back.
		awaitTopic(STATUS + "hostname", hostname);
		publish("jnior/" + hostname.toLowerCase() + "/set/digital/outputs/2/state", "off");
		await(() -> !output(2), "output 2 reset through the old hostname");
	}

	@Test
	void usageMeterKeysArePublished() throws Exception {
		// Hour-meter keys are published as stored, for outputs and inputs alike.
		JANOS.setRegistryString("io/outputs/rout3/$HourMeter", "12.5");
		awaitTopic(STATUS + "digital/outputs/3/usagemeter", "12.5");
		JANOS.setRegistryString("io/inputs/din4/$HourMeter", "3.25");
		awaitTopic(STATUS + "digital/inputs/4/usagemeter", "3.25");
	}

	@Test
	void payloadFormatChoosesPlainJsonOrBoth() throws Exception {
		try {
			// Each change of format needs Config.load(), because the reporters read the value
			// cached there.
			JANOS.setRegistryString("AppData/MQTT/PayloadFormat", "2");
			Config.load();
			JANOS.setInputState(5, true);
			// Format 2 publishes one JSON object on the channel topic and leaves the plain state
			// topic at its earlier false.
			await(() -> String.valueOf(TOPICS.get(STATUS + "digital/inputs/6")).matches(
					"\\{\"State\":\"true\",\"UsageMeter\":\"0.00\",\"TransitionTimestamp\":\\d+,\"TransitionTime\":\".+\"\\}"), "json");
			assertEquals("false", TOPICS.get(STATUS + "digital/inputs/6/state"));

			JANOS.setRegistryString("AppData/MQTT/PayloadFormat", "3");
			Config.load();
			JANOS.setOutputStates(0x80, 0x80);
			awaitTopic(STATUS + "digital/outputs/8/state", "true");
			// Format 3 publishes the plain topic and the JSON together.
			await(() -> String.valueOf(TOPICS.get(STATUS + "digital/outputs/8")).startsWith("{\"State\":\"true\""), "both");
		} finally {
			// Restores plain format and the changed channels so that later tests start from the
			// usual state.
			JANOS.setRegistryString("AppData/MQTT/PayloadFormat", "1");
			Config.load();
			JANOS.setInputState(5, false);
			JANOS.setOutputStates(0, 0x80);
		}
	}
}
