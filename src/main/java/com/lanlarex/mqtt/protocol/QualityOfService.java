package com.lanlarex.mqtt.protocol;

/**
 * The MQTT quality of service levels, named for the log.
 */
public class QualityOfService {

	private static final String[] NAMES = { "AT_MOST_ONCE", "AT_LEAST_ONCE", "EXACTLY_ONCE" };

	public static String getString(int qos) {
		return (0 <= qos && NAMES.length > qos) ? NAMES[qos] : "UNKNOWN";
	}
}
