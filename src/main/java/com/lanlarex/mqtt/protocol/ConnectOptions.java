/*
 * Holds the settings for an MQTT connect request and packs them into a connect flags byte. Setters
 * return this so calls can chain, and the client id is fixed at construction. getFlags reads the
 * stored fields each time it is called, so later setter calls change its result.
 */
package com.lanlarex.mqtt.protocol;

public class ConnectOptions {
	public static final int USERNAME_FLAG = 0x80;
	public static final int PASSWORD_FLAG = 0x40;
	public static final int WILL_RETAIN_FLAG = 0x20;
	public static final int WILL_FLAG = 0x04;
	public static final int CLEAN_CONNECTION_FLAG = 0x02;


	private final String _clientId;
	private boolean _cleanConnection;
	/**
	 * Keep-alive period in seconds, which stays 30 unless setKeepAliveSeconds changes it.
	 */
	private int _keepAliveSeconds = 30;
	private String _willTopic;
	private String _willMessage;
	private int _willQos;
	private boolean _willRetain;
	private String _username;
	private String _password;

	public ConnectOptions(String clientId) {
		_clientId = clientId;
	}

	public String getClientId() {
		return _clientId;
	}

	public ConnectOptions setCleanConnection(boolean cleanConnection) {
		_cleanConnection = cleanConnection;
		return this;
	}

	public ConnectOptions setKeepAliveSeconds(int keepAliveSeconds) {
		_keepAliveSeconds = keepAliveSeconds;
		return this;
	}

	public int getKeepAliveInSeconds() {
		return _keepAliveSeconds;
	}

	public ConnectOptions setWillTopic(String willTopic) {
		_willTopic = willTopic;
		return this;
	}

	public String getWillTopic() {
		return _willTopic;
	}

	public ConnectOptions setWillMessage(String willMessage) {
		_willMessage = willMessage;
		return this;
	}

	public String getWillMessage() {
		return _willMessage;
	}

	public ConnectOptions setWillQos(int willQos) {
		// Only 0, 1 or 2 are stored; any other value throws and keeps the earlier level.
		if (0 <= willQos && 2 >= willQos) {
			_willQos = willQos;
		} else {
			throw new IllegalArgumentException("Quality of service must be 0, 1, or 2");
		}
		return this;
	}

	public ConnectOptions setWillRetain(boolean willRetain) {
		_willRetain = willRetain;
		return this;
	}

	public ConnectOptions setUsername(String username) {
		_username = username;
		return this;
	}

	public ConnectOptions setPassword(String password) {
		_password = password;
		return this;
	}

	public String getUsername() {
		return _username;
	}

	public String getPassword() {
		return _password;
	}

	/**
	 * Null or empty strings count as unset, so a username "u" with an empty password sets 0x80 but
	 * not 0x40.
	 */
	public int getFlags() {
		int flags = 0;
		if (_cleanConnection) {
			flags |= CLEAN_CONNECTION_FLAG;
		}

		/*
		 * if _willTopic and _willMessage are set, then the WILL_FLAG
		 * is set and the _willQos and _willRetain may be set
		 */
		if (null != _willTopic && !"".equals(_willTopic) && null != _willMessage && !"".equals(_willMessage)) {
			flags |= WILL_FLAG;
			// The QoS goes in bits 3 and 4, so level 1 adds 0x08 and level 2 adds 0x10, and it is
			// set only together with the will flag.
			flags |= _willQos << 3;
			if (_willRetain) {
				flags |= WILL_RETAIN_FLAG;
			}
		}

		/*
		 * if username is set, then set the username flag
		 */
		if (null != _username && !"".equals(_username)) {
			flags |= USERNAME_FLAG;
		}
		/*
		 * if password is set, then set the password flag
		 */
		if (null != _password && !"".equals(_password)) {
			flags |= PASSWORD_FLAG;
		}
		return flags;
	}

}
