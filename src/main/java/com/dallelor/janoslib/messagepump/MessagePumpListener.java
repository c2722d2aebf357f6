package com.dallelor.janoslib.messagepump;

import com.dallelor.system.SystemMsg;

/**
 * Receives every message that the OS message pump delivers, through MessagePumpEngine.
 */
public interface MessagePumpListener {

    void messageReceived(SystemMsg systemMsg);
}
