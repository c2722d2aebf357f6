package com.lanlarex.mqtt;

public class Lock {
	
	private final Object Lock = new Object();
	private final String _name;
	public Lock(String name) {
		_name = name;
	}
	public void tryLock() throws InterruptedException {
		synchronized (Lock) {
			System.out.println(String.format("%s.wait()", _name));
			Lock.wait();		
			System.out.println(String.format("%s.notified()", _name));
		}
	}
	public void unlock() {
		synchronized (Lock) {
			System.out.println(String.format("%s.notify()", _name));
			Lock.notifyAll();
		}
	}
}
