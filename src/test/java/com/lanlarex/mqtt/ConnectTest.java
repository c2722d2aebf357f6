/*
 * End-to-end tests against a running unit connected to a local broker, started once per class by
 * TestUnit.start(). They check what the app publishes and stores on connecting, and that it takes
 * set commands under both the serial and the lowercase hostname. They also check that it
 * reconnects after the broker stops and restarts, and that a second process refuses to run.
 * TOPICS, PUMP and the await helpers come from TestUnit.
 */
package com.lanlarex.mqtt;

import com.dallelor.system.JANOS;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import static com.lanlarex.mqtt.TestUnit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectTest {

	@BeforeAll
	static void startUnit() throws Exception {
		TestUnit.start();
	}

	private static boolean isConnectedStatus(com.dallelor.system.SystemMsg msg) {
		// Matches the JSON text of a current-status pump message that reports a live connection.
		return msg.getMessage().contains("\"current-status\",\"ConnectionStatus\":true");
	}

	@Test
	void startsConnectsAndReportsItself() throws Exception {
		assertEquals(JANOS.getRegistryString("IpConfig/Hostname", ""), TOPICS.get(STATUS + "hostname"));
		// The connection time is published as two-digit, two-digit and four-digit date fields
		// followed by hh:mm:ss.
		assertTrue(TOPICS.get(STATUS + "connection_time").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(JANOS.getRegistryString("AppData/MQTT/ConnectionEstablishedTime", "").matches("\\d\\d/.*"));
		awaitPump(0, ConnectTest::isConnectedStatus);

		// subscribed to set/# under the serial and the lowercase hostname
		String hostname = JANOS.getRegistryString("IpConfig/Hostname", "").toLowerCase();
		publish("jnior/" + hostname + "/set/digital/outputs/8/state", "on");
		// Output 8 is bit 0x80 of the output state word.
		await(() -> 0 != (JANOS.getOutputStates() & 0x80), "output 8 set through the hostname");
		publish(SET + "digital/outputs/8/state", "off");
		await(() -> 0 == (JANOS.getOutputStates() & 0x80), "output 8 reset through the serial");
	}

	@Test
	void anUnlockBeforeTheWaitIsKept() {
		Lock lock = new Lock("test");
		lock.unlock();
		// The unlock comes before tryLock, so the test passes only if the lock keeps that unlock;
		// tryLock must return within 5 seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(5), lock::tryLock);
	}

	@Test
	void reconnectsWhenTheBrokerComesBack() throws Exception {
		JANOS.setRegistryString("AppData/MQTT/ConnectionLostTime", "");
		stopBroker();
		// Clearing the key before stopping the broker means a non-empty value proves the loss was
		// recorded during this test.
		await(() -> !"".equals(JANOS.getRegistryString("AppData/MQTT/ConnectionLostTime", "")), "connection lost");
		// Only pump messages from this index on count. Clearing TOPICS makes the later hostname
		// wait need a fresh publish.
		int from = PUMP.size();
		TOPICS.clear();
		Thread.sleep(2000);	// the app retries while the broker is away
		startBroker();
		awaitPump(from, ConnectTest::isConnectedStatus);
		awaitTopic(STATUS + "hostname", JANOS.getRegistryString("IpConfig/Hostname", ""));
		awaitSubscribed();
	}

	@Test
	void secondInstanceRefusesToRun() throws Exception {
		String javaCommand = System.getProperty("java.home") + "/bin/java";
		// Runs the main class in a separate JVM on the same classes. Its combined output goes to a
		// file, which is read after the process exits within 30 seconds.
		Process second = new ProcessBuilder(javaCommand, "--patch-module", "java.base=target/patch", "-cp", "target/classes", MqttMain.class.getName())
				.redirectErrorStream(true).redirectOutput(new File("target/second-instance.txt")).start();
		assertTrue(second.waitFor(30, TimeUnit.SECONDS));
		String output = new String(Files.readAllBytes(new File("target/second-instance.txt").toPath()));
		assertTrue(output.contains("mqtt is already running"), output);
	}
}
