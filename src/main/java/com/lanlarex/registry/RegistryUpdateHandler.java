/*
 * Fans registry-update messages out to listeners; registration and dispatch share one list under
 * its own lock.
 */
package com.lanlarex.registry;

import com.dallelor.janoslib.messagepump.MessagePumpListener;
import com.dallelor.system.SystemMsg;

import java.util.ArrayList;

/**
 * Tells each registry listener the name of every registry key that the pump reports as updated.
 */
public class RegistryUpdateHandler implements MessagePumpListener {

    private final ArrayList<RegistryListener> _registryListeners = new ArrayList<>();

    public void addRegistryListener(RegistryListener registryListener) {
        synchronized (_registryListeners) {
            _registryListeners.add(registryListener);
        }
    }

    @Override
    public void messageReceived(SystemMsg systemMsg) {
        if (SystemMsg.REGISTRY_UPDATE == systemMsg.getType()) {
            RegistryListener[] registryListeners;
            synchronized (_registryListeners) {
                // The snapshot is taken under the lock and the listeners are called outside it. A
                // slow listener therefore does not hold up registration, and a listener added
                // during dispatch first hears the next update.
                registryListeners = _registryListeners.toArray(new RegistryListener[0]);
            }
            for (RegistryListener registryListener : registryListeners) {
                registryListener.registryKeyUpdated(systemMsg.getMessage());
            }
        }
    }
}
