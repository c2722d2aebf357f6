/*
 * Starts a single background thread that blocks on the OS message pump and passes each message to
 * the listeners registered at that moment.
 */
package com.dallelor.janoslib.messagepump;

import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.system.MessagePump;
import com.dallelor.system.SystemMsg;

import java.util.ArrayList;

/**
 * Reads the OS message pump on its own thread and hands each message to every listener.
 */
public class MessagePumpEngine implements Runnable {

    private static final MessagePump MESSAGE_PUMP = new MessagePump();
    private static final ArrayList<MessagePumpListener> LISTENERS = new ArrayList<>();
    private static Thread _thread;

    /**
     * Synchronized together with the null check, so repeated calls open the pump and start the
     * thread only once.
     */
    public static synchronized void start() {
        if (null == _thread) {
            MESSAGE_PUMP.open();
            _thread = new Thread(new MessagePumpEngine());
            _thread.setName(MessagePumpEngine.class.getName());
            // Daemon, so the blocked reader does not keep the process alive.
            _thread.setDaemon(true);
            _thread.start();
        }
    }

    public static void addListener(MessagePumpListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.add(listener);
        }
    }

    public static void postMessage(SystemMsg systemMsg) {
        MESSAGE_PUMP.postMessage(systemMsg);
    }

    @Override
    public void run() {
        while (true) {
            SystemMsg systemMsg;
            try {
                // Blocks until a message arrives; an interrupt ends the thread.
                systemMsg = MESSAGE_PUMP.getMessage();
            } catch (InterruptedException ex) {
                return;
            }
            MessagePumpListener[] listeners;
            synchronized (LISTENERS) {
                // Copies the list, so listeners run without the lock held and may be added during
                // dispatch.
                listeners = LISTENERS.toArray(new MessagePumpListener[0]);
            }
            for (MessagePumpListener listener : listeners) {
                try {
                    listener.messageReceived(systemMsg);
                } catch (Exception ex) {
                    AppLog.error("error handling pump message " + systemMsg, ex);
                }
            }
        }
    }
}
