// Stand-in for the maker's event (com.kryptanium.event): a named event with a payload, the one event type of the SDK's bus.
package com.kryptanium.event;

public class Event {
	public final String name;
	public Object data;
	/** Two numbers an event may carry besides its payload (an id and a value, a progress). */
	public int arg1;
	public int arg2;
	/** The error code of a failure event. */
	public int code;
	/** More that an event may carry (a list of ended tasks, for one). */
	public Object userInfo;

	public Event(String name) {
		this.name = name;
	}

	public boolean is(String name) {
		return this.name.equals(name);
	}
}
