/*
 * Stand-in for a message of the OS message pump: a type and a text. Each application has its own
 * type; the OS posts registry updates with the key's name as the text.
 */
package com.dallelor.system;

public class SystemMsg {

	public static final int REGISTRY_UPDATE = 1;

	private final int _type;
	private final String _message;

	public SystemMsg(int type, String message) {
		_type = type;
		_message = message;
	}

	public int getType() {
		return _type;
	}

	public String getMessage() {
		return _message;
	}

	@Override
	public String toString() {
		return _type + " " + _message;
	}
}
