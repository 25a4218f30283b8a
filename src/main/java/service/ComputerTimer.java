/*
 * Reports the host clock's current hour, minute and second as a new Time; setTime does nothing and
 * isValidTime always returns true.
 */
package service;

import java.util.Calendar;

import xmltypes.Time;

public class ComputerTimer implements Timer {
		public ComputerTimer() {
		}
		
		public void setTime(Time time) {
		}
		
		public Time getTime() {
			Calendar now = Calendar.getInstance();
			return new Time(now.get(Calendar.HOUR_OF_DAY),
											 	now.get(Calendar.MINUTE),
											 	now.get(Calendar.SECOND));
		}
		
		public boolean isValidTime() {
			return true;
		}
	}
