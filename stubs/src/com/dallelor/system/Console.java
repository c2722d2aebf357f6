/*
 * Stand-in for the unit's own console, the world around the unit: it starts the application named
 * by its first argument, as the OS would, and reads commands from standard input.
 *   din <n> <0|1>          sets digital input n
 *   reg <key> <value>      sets a registry key
 *   block <address> <hex>  sets the data block of a sensor-port device
 *   post <type> <text>     posts a message on the pump, as the web page does
 */
package com.dallelor.system;

import com.dallelor.sensor.SensorPort;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

public class Console {

	public static void main(String[] args) throws Exception {
		Thread console = new Thread(new Runnable() {
			@Override
			public void run() {
				readCommands();
			}
		});
		console.setName("console");
		console.setDaemon(true);
		console.start();

		Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}

	private static void readCommands() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while (null != (line = in.readLine())) {
				try {
					execute(line.trim().split("\\s+", 3));
				} catch (Exception ex) {
					System.out.println("console: " + ex);
				}
			}
		} catch (Exception ex) {
			System.out.println("console: " + ex);
		}
	}

	private static void execute(String[] words) throws Exception {
		switch (words[0]) {
		case "din":
			JANOS.setInputState(Integer.parseInt(words[1]) - 1, "1".equals(words[2]));
			break;
		case "reg":
			JANOS.setRegistryString(words[1], (2 < words.length) ? words[2] : "");
			break;
		case "block":
			setBlock(words[1], words[2]);
			break;
		case "post":
			new MessagePump().postMessage(new SystemMsg(Integer.parseInt(words[1]), words[2]));
			break;
		case "":
			break;
		default:
			System.out.println("commands: din <n> <0|1>, reg <key> <value>, block <address> <hex>, post <type> <text>");
		}
	}

	/**
	 * Sets the data block of the sensor-port device at the address, both given in hex.
	 */
	public static void setBlock(String address, String hex) {
		hex = hex.replaceAll("\\s", "");
		byte[] block = new byte[hex.length() / 2];
		for (int i = 0; i < block.length; i++) {
			block[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		SensorPort.setDeviceBlock(Long.parseUnsignedLong(address, 16), block);
	}
}
