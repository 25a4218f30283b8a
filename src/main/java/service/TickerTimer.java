/*
 * A software clock: a Ticker thread advances the held Time in place, so getTime returns an
 * instance that keeps changing. setTime replaces that Time and starts a new ticker on it.
 */
package service;

import xmltypes.Time;

public class TickerTimer implements Timer
{
	private volatile Time time;
	private volatile boolean isValid;
	private Ticker ticker;
	
	public TickerTimer() {
		this.time = new Time("12:00:00");
		// The noon default stays flagged invalid until setTime is called.
		this.isValid = false;
		
		this.ticker = new Ticker(this.time);
		this.ticker.start();
	}
	
	public TickerTimer(Time t) {
		this.time = t;
		this.isValid = true;
		
		this.ticker = new Ticker(this.time);
		this.ticker.start();
	}
	
	public void setTime(Time t) {
		System.out.println("Setting time to " + t);
		this.time = t;
		this.isValid = true;
		if(this.ticker!=null) {
			// The old ticker holds the previous Time object, so it can no longer change the new
			// one.
			this.ticker.stopRunning();
		}
		this.ticker = new Ticker(this.time);
		this.ticker.start();
	}
		
	public Time getTime() {
		return this.time;
	}
	
	public boolean isValidTime() {
		return this.isValid;
	}
}
