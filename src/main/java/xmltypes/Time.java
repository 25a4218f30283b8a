/*
 * Stores an hour, minute and second, checked by set from both constructors; increment adds one
 * second with carries and shares a lock with toString, so toString never shows a half-carried
 * time.
 */
package xmltypes;

/**
 * A time of day, HH:MM:SS, as the clock sends and receives it over UPnP.
 */
public class Time
{
	private int hour;
	private int minute;
	private int second;

	public Time(String text) {
		// Each field must be exactly two digits, so "12:00" fails here, while "24:00:00" passes
		// this check and is rejected by set.
		if(!text.matches("\\d\\d:\\d\\d:\\d\\d")) {
			throw new IllegalArgumentException("Not a time HH:MM:SS: " + text);
		}
		String[] parts = text.split(":");
		set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
	}

	public Time(int hour, int minute, int second) {
		set(hour, minute, second);
	}

	private void set(int hour, int minute, int second) {
		if(hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59) {
			throw new IllegalArgumentException("Not a time of day: " + hour + ":" + minute + ":" + second);
		}
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	public synchronized void increment() {
		// Carry example: 23:59:59 rolls every field over to 00:00:00.
		this.second = (this.second + 1) % 60;
		if(this.second == 0) {
			this.minute = (this.minute + 1) % 60;
			if(this.minute == 0) {
				this.hour = (this.hour + 1) % 24;
			}
		}
	}

	public synchronized String toString() {
		return String.format("%02d:%02d:%02d", this.hour, this.minute, this.second);
	}
}
