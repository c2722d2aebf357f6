/*
 * Tests that the running app publishes readings from simulated external modules: those present at
 * start, and one added while running. It also covers analog output commands over MQTT, output
 * numbering across two modules of a type, and the JSON format. A device is simulated by writing
 * its data block with Console.setBlock and listing it in registry keys. TEMP_PROBE, TEN_VOLT and
 * FOUR_TWENTY name the modules that TestUnit sets up.
 */
package com.lanlarex.mqtt;

import com.dallelor.sensor.SensorPort;
import com.dallelor.system.JANOS;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dallelor.system.Console.setBlock;
import static com.lanlarex.mqtt.TestUnit.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class ExternalModulesTest {

	@BeforeAll
	static void startUnit() throws Exception {
		TestUnit.start();
	}

	@Test
	void modulesPresentAtStartAreReported() throws Exception {
		// Each reading is a topic for each module or channel number, holding two decimals and a
		// unit.
		awaitTopic(STATUS + "tempprobe/1/celsius", "21.50 C");
		awaitTopic(STATUS + "tempprobe/1/fahrenheit", "70.70 F");
		awaitTopic(STATUS + "environ/1/celsius", "21.50 C");
		awaitTopic(STATUS + "environ/1/fahrenheit", "70.70 F");
		awaitTopic(STATUS + "environ/1/humidity", "45.00 %");
		awaitTopic(STATUS + "tenvolt/inputs/1/raw", "32768");
		awaitTopic(STATUS + "tenvolt/inputs/2/percentage", "25.00 %");
		awaitTopic(STATUS + "tenvolt/inputs/1/scaled", "5.00 V");
		awaitTopic(STATUS + "tenvolt/outputs/1/percentage", "100.00 %");
		awaitTopic(STATUS + "tenvolt/outputs/2/scaled", "0.00 V");
		awaitTopic(STATUS + "fourtwenty/inputs/1/raw", "32760");
		awaitTopic(STATUS + "fourtwenty/inputs/2/percentage", "25.00 %");
		// The scaled text ends with the units the module reports, here ma.
		awaitTopic(STATUS + "fourtwenty/inputs/1/scaled", "50.00 ma");
		awaitTopic(STATUS + "fourtwenty/outputs/1/percentage", "100.00 %");
		awaitTopic(STATUS + "fourtwenty/outputs/2/raw", "0");
	}

	@Test
	void moduleAddedWhileRunningIsFoundAndChangesAreRepublished() throws Exception {
		String secondProbe = "7A000008A4B3CA28";
		setBlock(secondProbe, "4039000000000000");	// 25 C
		// A new probe needs its block, an order key and an entry in the present list. The app
		// finds it without a restart and publishes it as probe 2.
		JANOS.setRegistryString("Externals/DeviceOrder/Type28_2", secondProbe);
		JANOS.setRegistryString("externals/$present", JANOS.getRegistryString("externals/$present", "") + "," + secondProbe);
		awaitTopic(STATUS + "tempprobe/2/celsius", "25.00 C");

		setBlock(secondProbe, "4024000000000000");	// 10 C
		// Changing only the block is enough for a republish, and 10 × 1.8 + 32 = 50 F.
		awaitTopic(STATUS + "tempprobe/2/fahrenheit", "50.00 F");
	}

	@Test
	void analogOutputIsSetFromMqttWithinZeroToHundred() throws Exception {
		// Setting output 2 leaves output 1 at its earlier 100 %.
		awaitTopic(STATUS + "tenvolt/outputs/1/percentage", "100.00 %");
		publish(SET + "tenvolt/outputs/2/percentage", "50");
		awaitTopic(STATUS + "tenvolt/outputs/2/percentage", "50.00 %");
		awaitTopic(STATUS + "tenvolt/outputs/1/percentage", "100.00 %");

		publish(SET + "fourtwenty/outputs/2/percentage", "25");
		awaitTopic(STATUS + "fourtwenty/outputs/2/percentage", "25.00 %");

		// The block is saved first so the refused values can be shown to leave the module
		// untouched.
		byte[] block = SensorPort.readDeviceBlock(Long.parseUnsignedLong(FOUR_TWENTY, 16));
		publish(SET + "fourtwenty/outputs/1/percentage", "150");
		publish(SET + "fourtwenty/outputs/1/percentage", "-1");
		publish(SET + "fourtwenty/outputs/1/percentage", "half");
		publish(SET + "digital/outputs/1/state", "off");	// handled after the three above
		Thread.sleep(500);
		// An identical block proves that none of 150, -1 or half reached the module.
		assertArrayEquals(block, SensorPort.readDeviceBlock(Long.parseUnsignedLong(FOUR_TWENTY, 16)));
	}

	@Test
	void analogOutputsAreNumberedAcrossModules() throws Exception {
		String secondTenVolt = "1A00000000A510FD";
		String secondFourTwenty = "1C00000000B220FE";
		setBlock(secondTenVolt, "0000000000000000FFFF0000");
		setBlock(secondFourTwenty, "0000000000000000FFF00000");
		JANOS.setRegistryString("Externals/DeviceOrder/TypeFD_2", secondTenVolt);
		JANOS.setRegistryString("Externals/DeviceOrder/TypeFE_2", secondFourTwenty);
		JANOS.setRegistryString("externals/$present", JANOS.getRegistryString("externals/$present", "") + "," + secondTenVolt + "," + secondFourTwenty);
		// Output numbers run on across modules, two per module, so outputs 3 and 4 belong to the
		// second module of each type.
		awaitTopic(STATUS + "tenvolt/outputs/3/percentage", "100.00 %");
		awaitTopic(STATUS + "fourtwenty/outputs/3/percentage", "100.00 %");
		byte[] tenVolt = SensorPort.readDeviceBlock(Long.parseUnsignedLong(TEN_VOLT, 16));
		byte[] fourTwenty = SensorPort.readDeviceBlock(Long.parseUnsignedLong(FOUR_TWENTY, 16));

		publish(SET + "tenvolt/outputs/3/percentage", "50");
		publish(SET + "fourtwenty/outputs/4/percentage", "25");
		awaitTopic(STATUS + "tenvolt/outputs/3/percentage", "50.00 %");
		awaitTopic(STATUS + "fourtwenty/outputs/4/percentage", "25.00 %");
		// The first modules' blocks are unchanged, so the commands for outputs 3 and 4 went to the
		// second modules.
		assertArrayEquals(tenVolt, SensorPort.readDeviceBlock(Long.parseUnsignedLong(TEN_VOLT, 16)));
		assertArrayEquals(fourTwenty, SensorPort.readDeviceBlock(Long.parseUnsignedLong(FOUR_TWENTY, 16)));
	}

	@Test
	void sensorJsonCarriesReadableValues() throws Exception {
		try {
			// Each module's JSON carries the same formatted text as the plain topics: 25 C gives
			// 25 × 1.8 + 32 = 77 F.
			JANOS.setRegistryString("AppData/MQTT/PayloadFormat", "2");
			Config.load();
			setBlock(TEMP_PROBE, "4039000000000000");	// 25 C
			awaitTopic(STATUS + "tempprobe/1", "{\"Celsius\":\"25.00 C\",\"Fahrenheit\":\"77.00 F\"}");
			awaitTopic(STATUS + "environ/1", "{\"Celsius\":\"21.50 C\",\"Fahrenheit\":\"70.70 F\",\"Humidity\":\"45.00 %\"}");
		} finally {
			// Restores plain format and the first probe's block for later tests.
			JANOS.setRegistryString("AppData/MQTT/PayloadFormat", "1");
			Config.load();
			setBlock(TEMP_PROBE, "4035800000000000");
		}
	}
}
