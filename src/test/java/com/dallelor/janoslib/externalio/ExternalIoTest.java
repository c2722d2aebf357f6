/*
 * Tests the external-module helpers against simulated devices. Console.setBlock loads a device's
 * data block, and the local setBlock also lists its address under externals/$present. Devices are
 * registered under Externals/DeviceOrder/Type<family>_<n> keys. The tests then check address
 * lookups, readings fetched by channel and field name, range checks, and analog scaling over
 * registry limits for each channel.
 */
package com.dallelor.janoslib.externalio;

import com.dallelor.janoslib.utils.ExternalUtils;
import com.dallelor.system.Console;
import com.dallelor.system.JANOS;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExternalIoTest {

	/**
	 * Appends the address to the comma-separated present list only when it is not already there,
	 * so writing a block again keeps a single entry.
	 */
	private static void setBlock(String address, String hex) {
		Console.setBlock(address, hex);
		String present = JANOS.getRegistryString("externals/$present", "");
		if (!present.contains(address)) {
			JANOS.setRegistryString("externals/$present", present + "," + address);
		}
	}

	@Test
	void addressGivesFamilyAndDeviceOrderIndex() throws Exception {
		// Each address string yields its type number whether it is written in lower or upper case.
		assertEquals(40, ExternalUtils.getTypeForAddressString("5d000008a4b3ca28"));
		assertEquals(126, ExternalUtils.getTypeForAddressString("3B0000001F22D07E"));
		assertEquals(253, ExternalUtils.getTypeForAddressString("0A00000000A510FD"));
		assertEquals(254, ExternalUtils.getTypeForAddressString("0C00000000B220FE"));

		JANOS.setRegistryString("Externals/DeviceOrder/Type28_3", "11000008A4B3CA28");
		// Lookup ignores case and returns one less than the order number in the key, so Type28_3
		// gives index 2. An unregistered address gives -1, and an unused order number throws
		// IOException.
		assertEquals(2, ExternalUtils.getIndexForAddress("11000008a4b3ca28"));
		assertEquals("11000008A4B3CA28", ExternalUtils.getDeviceAddressFor("28", 3));
		assertEquals(-1, ExternalUtils.getIndexForAddress("99000008A4B3CA28"));
		assertThrows(IOException.class, () -> ExternalUtils.getDeviceAddressFor("28", 9));
	}

	@Test
	void readingsAreGivenByChannelAndFieldName() {
		JANOS.setRegistryString("Externals/DeviceOrder/Type28_4", "22000008A4B3CA28");
		setBlock("22000008A4B3CA28", "4035800000000000");
		// Field names match in any case, and an unknown field throws. The Fahrenheit value is 21.5
		// × 1.8 + 32 = 70.7, compared with a tolerance for rounding.
		assertEquals(21.5, (Double) Type28.get(4, "tempc"));
		assertEquals(70.7, (Double) Type28.get(4, "TempF"), 1e-9);
		assertThrows(RuntimeException.class, () -> Type28.get(4, "kelvin"));

		JANOS.setRegistryString("Externals/DeviceOrder/Type7E_4", "2200000000A2D07E");
		setBlock("2200000000A2D07E", "65FF5801D002" + "FF".repeat(26));
		assertEquals(45.0, (Double) Type7E.get(4, "humidity"));
		assertEquals(21.5, (Double) Type7E.get(4, "celsius"));
		assertThrows(RuntimeException.class, () -> Type7E.get(4, "pressure"));
	}

	@Test
	void environReadingsOutOfRangeAreRefused() {
		setBlock("3300000000A2D07E", "65FFA005D002" + "FF".repeat(26));	// 90 C
		// read() on a device built from its address and index throws when a value lies outside the
		// device's range, and the message names the quantity.
		RuntimeException tooHot = assertThrows(RuntimeException.class, () -> new Type7E(0x3300000000A2D07EL, 5).read());
		assertTrue(tooHot.getMessage().contains("temperature out of range"));

		setBlock("3400000000A2D07E", "65FF5801800C" + "FF".repeat(26));	// 200 %
		RuntimeException tooHumid = assertThrows(RuntimeException.class, () -> new Type7E(0x3400000000A2D07EL, 6).read());
		assertTrue(tooHumid.getMessage().contains("humidity out of range"));
	}

	@Test
	void environHeatIndexIsSignedOrNaNWhenInvalid() {
		JANOS.setRegistryString("Externals/DeviceOrder/Type7E_7", "3500000000A2D07E");
		setBlock("3500000000A2D07E", "65FF5801D00200000000E0FF" + "FF".repeat(20));	// -2 C
		// The heat index is read as a signed value, so the block marked -2 C gives -2 × 1.8 + 32 =
		// 28.4 F. The second block gives NaN instead.
		assertEquals(28.4, (Double) Type7E.get(7, "heatindexf"), 1e-9);

		JANOS.setRegistryString("Externals/DeviceOrder/Type7E_8", "3600000000A2D07E");
		setBlock("3600000000A2D07E", "65FF5801D00200000000FFFF" + "FF".repeat(20));
		assertTrue(((Double) Type7E.get(8, "heatindexf")).isNaN());
	}

	@Test
	void analogValuesScaleOverRegistryMinAndMax() throws Exception {
		setBlock("5500000000B220FE", "7FF83FFC00000000FFF00000");
		TypeFE fourTwenty = new TypeFE(0x5500000000B220FEL, 7);
		fourTwenty.read();
		// With the default limits the scaled value is the fraction times 100, so 0.5 gives 50.
		// Once Min 4 and Max 20 are set, the same reading scales to 4 + 0.5 × 16 = 12 without
		// another read(), and the units come from the Units key.
		assertEquals(0.5, fourTwenty.getPercentageInput(1), 1e-9);
		assertEquals(50.0, fourTwenty.getScaledInput(1), 1e-9);
		JANOS.setRegistryString("Externals/5500000000B220FE/Ain1/Min", "4");
		JANOS.setRegistryString("Externals/5500000000B220FE/Ain1/Max", "20");
		JANOS.setRegistryString("Externals/5500000000B220FE/Ain1/Units", "mA");
		assertEquals(12.0, fourTwenty.getScaledInput(1), 1e-9);
		assertEquals("mA", fourTwenty.getInputUnits(1));
		// Output 1 still scales to 100, unaffected by the Ain1 keys.
		assertEquals(100.0, fourTwenty.getScaledOutput(1), 1e-9);

		setBlock("5600000000A510FD", "8000400000000000FFFF0000");
		TypeFD tenVolt = new TypeFD(0x5600000000A510FDL, 7);
		tenVolt.read();
		// On the ten-volt module the default scale gives 2.5 for 25 %. With Max 100 the same
		// reading scales to 25, and the units stay V.
		assertEquals(25.0, tenVolt.getPercentageInput(2), 0.01);
		assertEquals(2.5, tenVolt.getScaledInput(2), 0.01);
		JANOS.setRegistryString("Externals/5600000000A510FD/Ain2/Max", "100");
		assertEquals(25.0, tenVolt.getScaledInput(2), 0.01);
		assertEquals("V", tenVolt.getInputUnits(2));
	}
}
