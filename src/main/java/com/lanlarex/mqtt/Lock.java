/*
 * A one-shot signal between threads. unlock sets a flag and wakes waiters, and tryLock blocks
 * until the flag is set and then clears it. An unlock made before the wait is kept, but several
 * unlocks count as one.
 */
package com.lanlarex.mqtt;

public class Lock {
	
	private final Object _lock = new Object();
	private final String _name;
	private boolean _unlocked;
	public Lock(String name) {
		_name = name;
	}
	/**
	 * waits for unlock(), unless it has come since the last wait
	 */
	public void tryLock() throws InterruptedException {
		synchronized (_lock) {
			System.out.println(String.format("%s.wait()", _name));
			while (!_unlocked) {
				_lock.wait();
			}
			_unlocked = false;
			System.out.println(String.format("%s.notified()", _name));
		}
	}
	public void unlock() {
		synchronized (_lock) {
			System.out.println(String.format("%s.notify()", _name));
			_unlocked = true;
			_lock.notifyAll();
		}
	}
}
