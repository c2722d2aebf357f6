package com.dallelor.janoslib.messagepump;

import com.dallelor.system.SystemMsg;

import java.util.Hashtable;
import java.util.Json;

/**
 * Takes the pump messages of one application's type, whose text is JSON, and calls the listener of
 * the command named in their Message field. Other messages and unknown commands are passed over.
 */
public class MessagePumpAppHandler implements MessagePumpListener {

    private final int _appId;
    private final Hashtable<String, MessagePumpAppMessageListener> _commandListeners = new Hashtable<>();

    public MessagePumpAppHandler(int appId) {
        _appId = appId;
    }

    public MessagePumpAppHandler addCommandListener(String command, MessagePumpAppMessageListener listener) {
        _commandListeners.put(command, listener);
        return this;
    }

    @Override
    public void messageReceived(SystemMsg systemMsg) {
        if (_appId == systemMsg.getType()) {
            Json json = new Json(systemMsg.getMessage());
            String command = json.getString("Message");
            MessagePumpAppMessageListener listener = (null == command) ? null : _commandListeners.get(command);
            if (null != listener) {
                listener.applicationMessageReceived(json);
            }
        }
    }
}
