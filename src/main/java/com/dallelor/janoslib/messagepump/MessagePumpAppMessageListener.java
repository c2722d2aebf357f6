package com.dallelor.janoslib.messagepump;

import java.util.Json;

/**
 * Handles one command of the application's pump messages; the Json is the whole message.
 */
public interface MessagePumpAppMessageListener {

    void applicationMessageReceived(Json commandJson);
}
