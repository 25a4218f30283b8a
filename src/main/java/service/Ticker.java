/*
 * A background thread that calls increment on one shared Time about once per second until
 * stopRunning is called.
 */
package service;

import xmltypes.Time;

class Ticker extends Thread {
	private Time time;
	/**
	 * Volatile so that a stopRunning call from another thread is seen by the loop.
	 */
	private volatile boolean keepRunning;
	
	public Ticker(Time time) {
		this.keepRunning = true;
		this.time = time;
	}
	
	public void run() {
		while(keepRunning) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			this.time.increment();
		}
	}
	
	public void stopRunning() {
		this.keepRunning = false;
	}
}
