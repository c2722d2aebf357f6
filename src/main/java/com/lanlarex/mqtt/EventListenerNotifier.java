package com.lanlarex.mqtt;

import java.util.ArrayList;

/**
 * holds a collection of event listeners
 */
public class EventListenerNotifier<E> extends ArrayList<E> {

	@Override
	public boolean add(E eventListener) {
		return addEventListener(eventListener);
	}

	/**
	 * adds an event listener to the internal list
	 *
	 * @param eventListener
	 */
	public final boolean addEventListener(E eventListener) {
		synchronized (this) {
			return super.add(eventListener);
		}
	}

	/**
	 * removes an event listener from the internal list
	 *
	 * @param eventListener
	 */
	public final boolean removeEventListener(E eventListener) {
		synchronized (this) {
			if (super.contains(eventListener)) {
				return super.remove(eventListener);
			} else {
				// event listener doesn't exist, ignore
				return false;
			}
		}
	}

	@Override
	public boolean remove(Object o) {
		return removeEventListener((E)o);
	}
}
