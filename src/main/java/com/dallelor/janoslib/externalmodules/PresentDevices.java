/*
 * Answers whether a device address appears in the registry value externals/$present. The value is
 * cached for five seconds behind a static lock, so frequent callers share one registry read.
 */
package com.dallelor.janoslib.externalmodules;

import com.dallelor.system.JANOS;

public class PresentDevices {

    private final static Object PRESENT_DEVICES_LOCK = new Object();
    private static long _nextPresentCheck = System.currentTimeMillis();
    private static String _presentDevicesString;

    public static boolean isPresent(String addressString) {
        String presentDevicesString = getPresentDevicesString();
        if (null != presentDevicesString) {
            // The address is lowercased to match the cached text and found by substring search, so
            // an address that is part of a longer entry also counts as present.
            return -1 != (presentDevicesString.indexOf(addressString.toLowerCase()));
        }
        return false;
    }

    /**
     * The cached externals/$present list, lowercased: device addresses separated by commas.
     */
    public static String getPresentDevicesString() {
        synchronized (PRESENT_DEVICES_LOCK) {
            long now = System.currentTimeMillis();
            // _nextPresentCheck starts at class-load time, so the first call after loading always
            // reads the registry.
            if (now >= _nextPresentCheck) {
                _nextPresentCheck = now + 5000; // keep present list for 5 seconds
                _presentDevicesString = JANOS.getRegistryString("externals/$present", "");
                _presentDevicesString = _presentDevicesString.toLowerCase();
            }
            return _presentDevicesString;
        }
    }

}
