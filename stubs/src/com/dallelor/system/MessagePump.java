/*
 * Stand-in for the OS message pump: every pump that is open receives every message posted, in
 * order, whoever posted it. Each message posted is printed, so what the application tells the web
 * page shows on the console.
 */
package com.dallelor.system;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class MessagePump {

	private static final ArrayList<LinkedBlockingQueue<SystemMsg>> OPEN_QUEUES = new ArrayList<LinkedBlockingQueue<SystemMsg>>();

	private final LinkedBlockingQueue<SystemMsg> _queue = new LinkedBlockingQueue<SystemMsg>();

	public void open() {
		synchronized (OPEN_QUEUES) {
			OPEN_QUEUES.add(_queue);
		}
	}

	public void close() {
		synchronized (OPEN_QUEUES) {
			OPEN_QUEUES.remove(_queue);
		}
	}

	/**
	 * Waits for the next message.
	 */
	public SystemMsg getMessage() throws InterruptedException {
		return _queue.take();
	}

	public void postMessage(SystemMsg systemMsg) {
		System.out.println("pump: " + systemMsg);
		synchronized (OPEN_QUEUES) {
			for (LinkedBlockingQueue<SystemMsg> queue : OPEN_QUEUES) {
				queue.add(systemMsg);
			}
		}
	}
}
