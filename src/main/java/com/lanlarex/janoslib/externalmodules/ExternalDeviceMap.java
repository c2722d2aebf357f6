package com.lanlarex.janoslib.externalmodules;

import com.dallelor.system.JANOS;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * util to manage JANOS IK-SENSOR-2DIO device map (custom modules)
 * 
 */
public class ExternalDeviceMap {

	private ExternalDeviceMap() {
	}

	/*
	 * Holds the map's devices by the device address as keys.
	 */
	private final static Hashtable<String, DeviceInfo> DEVICE_MAP_BY_ADDRESS = new Hashtable<String, DeviceInfo>();

	public static Enumeration<DeviceInfo> elements() {
		synchronized (DEVICE_MAP_BY_ADDRESS) {
			return DEVICE_MAP_BY_ADDRESS.elements();
		}
	}

	public static DeviceInfo getByType(String deviceTypeString) {
		// The first caller builds the map itself; callers arriving while it is being built wait at
		// most one second and then look up whatever has been added so far.
		if (!Initialized) {
			// guard from repeated access while the map is being initially
			// built.
			// once built, this test is unnecessary if properly started at
			// program start
			synchronized (DEVICE_MAP_BY_ADDRESS) {
				if (!Initializing) {
					// first access builds the map
					update();
				} else {
					// guard from repeated access while being initialized
					try {
						if (!Initialized) {
							// Woken by the notifyAll at the end of the first update.
							DEVICE_MAP_BY_ADDRESS.wait(1000);
						}
					} catch (InterruptedException ex2) {
					}
				}
			}
		}
		// for a requesting thread
		String deviceTypeAddressKey = String.format(
				"externals/deviceorder/%s", deviceTypeString);
		// Keys are upper-cased both here and in update so lookups match regardless of registry
		// case.
		String deviceAddressString = JANOS.getRegistryString(
				deviceTypeAddressKey, "").toUpperCase();

		DeviceInfo devInfo = null;
		synchronized (DEVICE_MAP_BY_ADDRESS) {
			devInfo = DEVICE_MAP_BY_ADDRESS.get(deviceAddressString);
		}
		return devInfo;
	}

	private static Thread THREAD = null;
	private static boolean Initialized = false;
	private static boolean Initializing = false;

	public static void update() {
		Initializing = true;
		String presentDevicesString = JANOS.getRegistryString(
				"externals/$present", "");
		String deviceTypes[] = JANOS.getRegistryList("externals/deviceorder");

		for (String deviceType : deviceTypes) {

			String deviceTypeAddressKey = String.format(
					"externals/deviceorder/%s", deviceType);
			String deviceAddressString = JANOS.getRegistryString(
					deviceTypeAddressKey, "").toUpperCase();
			if (deviceAddressString.isEmpty()) {
				continue;	// an entry with no address names no device
			}

			// A plain substring test, so the address only needs to appear somewhere in the present
			// list.
			boolean devicePresent = -1 != presentDevicesString
					.indexOf(deviceAddressString);

			System.out.printf("%s = %s %s\n", deviceType, deviceAddressString,
					devicePresent ? "present" : "not present");

			int len = deviceAddressString.length();

			// Split into two halves because a 16-digit hex address can exceed Long.MAX_VALUE for a
			// single parseLong; the low 8 digits are added after shifting the high part.
			long deviceAddress = Long.parseLong(deviceAddressString.substring(
					0, len - 8), 16);
			deviceAddress = (deviceAddress << 32)
					+ Long.parseLong(deviceAddressString.substring(len - 8), 16);

			DeviceInfo device = null;

			synchronized (DEVICE_MAP_BY_ADDRESS) {

				if (devicePresent) {

					if (!DEVICE_MAP_BY_ADDRESS.containsKey(deviceAddressString)) {

						// Type strings look like "Type28_3"; the number after the underscore
						// becomes the channel index.
						int typeIndex = Integer.parseInt(deviceType
								.substring(deviceType.indexOf("_") + 1));

						// the externals plugin is specific to the one-wire bus.
						// it needn't hold a conversion table for types, because
						// the last byte in the device address is its 1wire
						// SubType
						int i = (int) (deviceAddress & 0xff);

						boolean isTemp = (0x10 == i | 0x28 == i);
						if (isTemp) {
							device = new TempProbe(deviceAddress, typeIndex);
						} else if (0x7E == i) {
							device = new EnvironSensor(deviceAddress, typeIndex);
						} else if (0xfd == i) {
							device = new TenVoltModule(deviceAddress, typeIndex);
						} else if (0xfe == i) {
							device = new FourTwentyModule(deviceAddress,
									typeIndex);
						} else {
							device = new UnknownDevice(deviceAddress, typeIndex);
						}

						device.setSignificantDecimalPlaces(2);

						System.out.println(String.format("add %s as %s",
								device.DeviceAddressString, device.getClass()
										.getName()));

					} else {

						device = DEVICE_MAP_BY_ADDRESS.get(deviceAddressString);

						if (!device.isPresent()) {
							System.out.println(String.format("reactivate %s",
									device.DeviceAddressString));
							device.setPresent(true);
						}

					}
					// Devices missing from the present list are never removed; they stay mapped
					// with their own presence flag.
					DEVICE_MAP_BY_ADDRESS.put(deviceAddressString, device);

				}
			}
		}

		if (!Initialized) {
			synchronized (DEVICE_MAP_BY_ADDRESS) {
				DEVICE_MAP_BY_ADDRESS.notifyAll();
			}
			Initialized = true;
		}

	}

	public static void start() {
		if (null == THREAD) {
			THREAD = new Thread(new Runnable() {
				public void run() {
					for (;;) {
						try {
							update();
						} catch (RuntimeException ex) {
							// a pass that fails is printed, and the next pass runs as usual
							ex.printStackTrace(System.err);
						}
						try {
							// Rescans the registry every ten seconds; the thread is a daemon so it
							// never keeps the VM alive.
							Thread.sleep(10000L);
						} catch (InterruptedException ex) {
							ex.printStackTrace(System.err);
						}
					}
				}
			});
			THREAD.setName(ExternalDeviceMap.class.getName());
			THREAD.setDaemon(true);
			THREAD.start();
		}
	}

}
