/*
 * Keeps one DeviceInfo per present external device, keyed by its uppercase hex address from the
 * registry. update() walks each externals/deviceorder entry and checks its address against
 * externals/$present. Devices new to the map get a subclass chosen by the address's low byte, and
 * known ones are re-enabled; the shown code adds entries but never removes them. start() runs
 * update every ten seconds on one daemon thread. getByType maps an order name such as Type28_1 to
 * its address and returns the entry, or null.
 */
package com.lanlarex.common.externalmodules;

import com.dallelor.system.JANOS;

import java.util.Enumeration;
import java.util.Hashtable;

public class ExternalDeviceMap {

    /**
     * Hashtable synchronizes each call, so the updater thread and callers of getByType can use it
     * at the same time.
     */
    private static final Hashtable<String, DeviceInfo> DEVICE_MAP_BY_ADDRESS = new Hashtable<>();
    /**
     * Set once by start(); later calls to start() see it non-null and do nothing.
     */
    private static Thread THREAD = null;

    private ExternalDeviceMap() {
    }

    public static Enumeration<DeviceInfo> elements() {
        return DEVICE_MAP_BY_ADDRESS.elements();
    }

    public static DeviceInfo getByType(String deviceTypeString) {
        System.out.println("deviceTypeString: " + deviceTypeString);
        String deviceTypeAddressKey = String.format("externals/deviceorder/%s", deviceTypeString);
        String deviceAddressString = JANOS.getRegistryString(deviceTypeAddressKey, "").toUpperCase();
        return DEVICE_MAP_BY_ADDRESS.get(deviceAddressString);
    }

    public static void update() {
        String presentDevicesString = JANOS.getRegistryString("externals/$present", "");
        String[] deviceTypes = JANOS.getRegistryList("externals/deviceorder");
        for (String deviceType : deviceTypes) {
            String deviceTypeAddressKey = String.format("externals/deviceorder/%s", deviceType);
            String deviceAddressString = JANOS.getRegistryString(deviceTypeAddressKey, "").toUpperCase();
            if (deviceAddressString.isEmpty()) {
                continue;   // an entry with no address names no device
            }
            // Substring match against the raw present list, so an address inside a longer entry
            // also counts.
            boolean devicePresent = -1 != (presentDevicesString.indexOf(deviceAddressString));
            System.out.printf("%s = %s %s\n", deviceType, deviceAddressString, (devicePresent) ? "present" : "not present");

            // Parsing in two halves keeps each part within parseLong's range. "FF00000000000028"
            // splits into FF000000, which is shifted up 32 bits, plus 00000028 as the low half; a
            // single parse would overflow.
            int len = deviceAddressString.length();
            long deviceAddress = Long.parseLong(deviceAddressString.substring(0, len - 8), 16);
            deviceAddress <<= 32;
            deviceAddress += Long.parseLong(deviceAddressString.substring(len - 8), 16);

            DeviceInfo device = null;
            if (devicePresent) {
                if (!DEVICE_MAP_BY_ADDRESS.containsKey(deviceAddressString)) {
                    // The index is the text after the first underscore, so Type7E_2 gives 2.
                    int typeIndex = Integer.parseInt(deviceType.substring(deviceType.indexOf("_") + 1));
                    // The lowest address byte selects the class; the 0x28 in the example above
                    // gives TempProbeDevice.
                    int type = (int) (deviceAddress & 0xff);
                    if (0x28 == type) {
                        device = new TempProbeDevice(deviceAddress, typeIndex);
                    } else if (0x7e == type) {
                        device = new EnvironSensorDevice(deviceAddress, typeIndex);
                    } else if (0xfd == type) {
                        device = new TenVoltModule(deviceAddress, typeIndex);
                    } else if (0xfe == type) {
                        device = new FourTwentyModule(deviceAddress, typeIndex);
                    } else {
                        device = new UnknownDevice(deviceAddress, typeIndex);
                    }
                    device.setSignificantDecimalPlaces(2);
                    System.out.println(String.format("add %s as %s", device.DeviceAddressString, device.getClass().getName()));
                } else {
                    device = DEVICE_MAP_BY_ADDRESS.get(deviceAddressString);
                    // isPresent reads the cached present list, not the device's flag.
                    // setPresent(true) re-enables reads and writes that three failures had
                    // stopped.
                    if (!device.isPresent()) {
                        System.out.println(String.format("reactivate %s", device.DeviceAddressString));
                        device.setPresent(true);
                    }
                }
                DEVICE_MAP_BY_ADDRESS.put(deviceAddressString, device);
            }
        }
    }

    public static void start() {
        if (null == THREAD) {
            THREAD = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A pass that fails is printed, and the next pass runs as usual.
                    while (true) {
                        try {
                            update();
                        } catch (RuntimeException ex) {
                            ex.printStackTrace(System.err);
                        }
                        try {
                            Thread.sleep(10 * 1000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace(System.err);
                        }
                    }
                }
            });

            THREAD.setName(ExternalDeviceMap.class.getName());
            // As a daemon thread, it does not keep the JVM running.
            THREAD.setDaemon(true);
            THREAD.start();
        }
    }

}
