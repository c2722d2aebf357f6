package com.dallelor.janoslib.utils;

import com.dallelor.janoslib.externalmodules.PresentDevices;
import com.dallelor.system.JANOS;

import java.io.IOException;

/**
 * Looks up external modules by their 16-digit address: the family code is the address's low byte,
 * and the registry's device order, externals/deviceorder/Type<XX>_<n>, holds the address of the
 * n-th module of each family.
 */
public class ExternalUtils {

    private static final String DEVICE_ORDER_KEY = "externals/deviceorder";

    /**
     * The family code, e.g. 0x28 = 40 for "5D000008A4B3CA28".
     */
    public static int getTypeForAddressString(String addressString) {
        return Integer.parseInt(addressString.substring(addressString.length() - 2), 16);
    }

    /**
     * The 0-based index of the module in the device order, n - 1 for Type<XX>_<n>; -1 when the
     * address is not in it.
     */
    public static int getIndexForAddress(String addressString) {
        for (String deviceType : JANOS.getRegistryList(DEVICE_ORDER_KEY)) {
            String deviceAddressString = JANOS.getRegistryString(DEVICE_ORDER_KEY + "/" + deviceType, "");
            if (deviceAddressString.equalsIgnoreCase(addressString)) {
                return Integer.parseInt(deviceType.substring(deviceType.indexOf('_') + 1)) - 1;
            }
        }
        return -1;
    }

    /**
     * The address of module Type<typeHex>_<number>; an IOException when the device order has none.
     */
    public static String getDeviceAddressFor(String typeHex, int number) throws IOException {
        String deviceTypeString = "Type" + typeHex + "_" + number;
        String deviceAddressString = JANOS.getRegistryString(DEVICE_ORDER_KEY + "/" + deviceTypeString, "");
        if ("".equals(deviceAddressString)) {
            throw new IOException("no " + deviceTypeString + " in the device order");
        }
        return deviceAddressString;
    }

    public static boolean isPresent(String addressString) {
        return PresentDevices.isPresent(addressString);
    }
}
