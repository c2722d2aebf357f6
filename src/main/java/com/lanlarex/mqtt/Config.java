/*
 * Holds the application's settings in static fields, which load() fills from registry keys under
 * one prefix. Until load() runs, the defaults apply: empty strings, port 1883 and payload format
 * 1. After load() stores every value it calls each registered listener, so a listener reads the
 * new values through the static getters. getOutputMask does not use these fields; it reads the
 * relay names from the registry on every call.
 */
package com.lanlarex.mqtt;

import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.janoslib.utils.StringUtils;
import com.dallelor.system.JANOS;

import java.util.ArrayList;

/**
 * The application's settings, read from the registry under AppData/MQTT/ by load(), which then
 * tells each configuration listener.
 */
public class Config {

	private static final String REGISTRY_PREFIX = "AppData/MQTT/";

	/**
	 * Guarded by its own lock wherever it is used; load() copies it out before calling the
	 * listeners.
	 */
	private static final ArrayList<ConfigurationListener> LISTENERS = new ArrayList<ConfigurationListener>();

	private static String _brokerHost = "";
	private static int _brokerPort = 1883;
	private static boolean _encrypted;
	private static String _username = "";
	private static String _password = "";
	private static String _lastWillTopic = "";
	private static String _lastWillMessage = "";
	private static String[] _deviceGroups = new String[0];
	private static int _payloadFormat = 1;

	public static void addConfigurationUpdatedListener(ConfigurationListener listener) {
		synchronized (LISTENERS) {
			LISTENERS.add(listener);
		}
	}

	public static void load() {
		_brokerHost = getSetting("BrokerHost");
		// The port is read as a number and the cast drops any fraction, so 1883.9 becomes 1883.
		// When the key is absent the port is 1883.
		_brokerPort = (int) JANOS.getRegistryDouble(REGISTRY_PREFIX + "BrokerPort", 1883);
		// Any text other than true, in any case, gives false, and so does an absent key.
		_encrypted = Boolean.parseBoolean(getSetting("Encrypted"));
		_username = getSetting("Username");
		_password = getSetting("Password");
		_lastWillTopic = getSetting("LastWillTopic");
		_lastWillMessage = getSetting("LastWillMessage");
		// device groups are separated by commas or spaces
		_deviceGroups = StringUtils.split(getSetting("DeviceGroups"), ", ");
		// payload format: 1 = plain, 2 = json, 3 = both
		_payloadFormat = (int) JANOS.getRegistryDouble(REGISTRY_PREFIX + "PayloadFormat", 1);

		// Listeners are called on this copy, outside the lock, so another thread can register a
		// listener while the callbacks run. A listener added during that time is not called until
		// the next load().
		ConfigurationListener[] listeners;
		synchronized (LISTENERS) {
			listeners = LISTENERS.toArray(new ConfigurationListener[0]);
		}
		for (ConfigurationListener listener : listeners) {
			listener.configurationUpdated();
		}
	}

	private static String getSetting(String name) {
		// Every string setting defaults to the empty string when its key is missing.
		return JANOS.getRegistryString(REGISTRY_PREFIX + name, "");
	}

	public static String getBrokerHost() {
		return _brokerHost;
	}

	public static int getBrokerPort() {
		return _brokerPort;
	}

	public static boolean getEncrypted() {
		return _encrypted;
	}

	public static String getUsername() {
		return _username;
	}

	public static String getPassword() {
		return _password;
	}

	public static String getLastWillTopic() {
		return _lastWillTopic;
	}

	public static String getLastWillMessage() {
		return _lastWillMessage;
	}

	public static String[] getDeviceGroups() {
		return _deviceGroups;
	}

	public static int getPayloadFormat() {
		return _payloadFormat;
	}

	/**
	 * The relay outputs whose name in the unit's registry, IO/Outputs/ROUT<n>/Name, is the given
	 * name, ignoring case; 0 when none is.
	 */
	public static int getOutputMask(String name) {
		int mask = 0;
		// Channels run from 1 to the unit's output count, and bit channel-1 marks a match. For
		// example, with ROUT5 and ROUT6 both named Heater, asking for HEATER gives 0x10 | 0x20 =
		// 0x30.
		for (int channel = 1; channel <= UnitConfig.getOutputCount(); channel++) {
			String outputName = JANOS.getRegistryString(String.format("IO/Outputs/ROUT%d/Name", channel), "");
			if (name.equalsIgnoreCase(outputName)) {
				mask |= 1 << (channel - 1);
			}
		}
		return mask;
	}
}
