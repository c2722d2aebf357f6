/*
 * Stand-in for the controller's operating system (JANOS), so that the program runs off the unit.
 * It holds the unit's registry, seeded from stubs/registry.txt, and its digital inputs, relay
 * outputs, usage meters and I/O log in memory. Only the members that the program calls are here,
 * and the ones the stand-in console uses.
 */
package com.dallelor.system;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class JANOS {

	private static final int SERIAL_NUMBER = 616000123;
	private static final int INPUT_COUNT = 8;
	private static final int OUTPUT_COUNT = 8;
	private static final int IO_LOG_SIZE = 1000;

	/**
	 * Keys compare ignoring case, as on the unit.
	 */
	private static final TreeMap<String, String> REGISTRY = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private static final MessagePump MESSAGE_PUMP = new MessagePump();
	private static final Timer PULSE_TIMER = new Timer("pulses", true);

	private static int _inputStates;
	private static int _outputStates;

	/**
	 * Milliseconds of on-time, inputs first, then outputs.
	 */
	private static final long[] USAGE_METERS = new long[INPUT_COUNT + OUTPUT_COUNT];
	private static final long[] ON_SINCE = new long[INPUT_COUNT + OUTPUT_COUNT];

	/**
	 * Transitions as { time, 1 for an output or 0 for an input, channel index, new state }.
	 */
	private static final ArrayList<long[]> IO_LOG = new ArrayList<long[]>();

	static {
		try (BufferedReader in = new BufferedReader(new FileReader("stubs/registry.txt"))) {
			String line;
			while (null != (line = in.readLine())) {
				int equals = line.indexOf('=');
				if (!line.startsWith("#") && 0 < equals) {
					REGISTRY.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
				}
			}
		} catch (IOException ex) {
			System.out.println("stand-in registry starts empty: " + ex);
		}
	}

	public static int getSerialNumber() {
		return SERIAL_NUMBER;
	}

	public static int getInputCount() {
		return INPUT_COUNT;
	}

	public static int getOutputCount() {
		return OUTPUT_COUNT;
	}

	public static synchronized String getRegistryString(String key, String defaultValue) {
		String value = REGISTRY.get(key);
		return (null == value) ? defaultValue : value;
	}

	public static double getRegistryDouble(String key, double defaultValue) {
		try {
			return Double.parseDouble(getRegistryString(key, "").trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * The names of the keys directly below the path.
	 */
	public static synchronized String[] getRegistryList(String path) {
		String prefix = path + "/";
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (String key : REGISTRY.tailMap(prefix).keySet()) {
			if (!key.regionMatches(true, 0, prefix, 0, prefix.length())) {
				break;
			}
			String name = key.substring(prefix.length());
			names.add(-1 == name.indexOf('/') ? name : name.substring(0, name.indexOf('/')));
		}
		return names.toArray(new String[0]);
	}

	/**
	 * Sets the key and posts a registry update on the pump with the key's name as written.
	 */
	public static void setRegistryString(String key, String value) {
		synchronized (JANOS.class) {
			REGISTRY.put(key, value);
		}
		MESSAGE_PUMP.postMessage(new SystemMsg(SystemMsg.REGISTRY_UPDATE, key));
	}

	public static synchronized int getInputStates() {
		return _inputStates;
	}

	public static synchronized int getOutputStates() {
		return _outputStates;
	}

	/**
	 * Sets input channelIndex (0-based), as the world outside the unit does.
	 */
	public static void setInputState(int channelIndex, boolean state) {
		change(false, channelIndex, state);
	}

	public static void setOutputStates(int states, int mask) throws IOException {
		for (int i = 0; i < OUTPUT_COUNT; i++) {
			if (0 != (mask & (1 << i))) {
				change(true, i, 0 != (states & (1 << i)));
			}
		}
	}

	/**
	 * Sets the outputs of the mask to the states, and after the milliseconds to the other state.
	 */
	public static void setOutputPulsed(final int states, final int mask, int milliseconds) throws IOException {
		setOutputStates(states, mask);
		PULSE_TIMER.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					setOutputStates(~states, mask);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}, milliseconds);
	}

	/**
	 * Milliseconds of on-time of channel index, inputs first, then outputs.
	 */
	public static synchronized long getUsageMeter(int index) {
		boolean on = (INPUT_COUNT > index) ? 0 != (_inputStates & (1 << index)) : 0 != (_outputStates & (1 << (index - INPUT_COUNT)));
		return USAGE_METERS[index] + (on ? System.currentTimeMillis() - ON_SINCE[index] : 0);
	}

	static synchronized long[][] getIoLog() {
		return IO_LOG.toArray(new long[0][]);
	}

	private static synchronized void change(boolean output, int channelIndex, boolean state) {
		int bit = 1 << channelIndex;
		int states = output ? _outputStates : _inputStates;
		if (state == (0 != (states & bit))) {
			return;
		}
		long now = System.currentTimeMillis();
		int meter = output ? INPUT_COUNT + channelIndex : channelIndex;
		if (state) {
			ON_SINCE[meter] = now;
		} else {
			USAGE_METERS[meter] += now - ON_SINCE[meter];
		}
		if (output) {
			_outputStates ^= bit;
		} else {
			_inputStates ^= bit;
		}
		IO_LOG.add(new long[] { now, output ? 1 : 0, channelIndex, state ? 1 : 0 });
		if (IO_LOG_SIZE < IO_LOG.size()) {
			IO_LOG.remove(0);
		}
	}
}
