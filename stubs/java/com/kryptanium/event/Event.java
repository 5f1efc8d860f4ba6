// Stand-in for the maker's event (com.kryptanium.event): a named event with a payload, the one event type of the SDK's bus.
package com.kryptanium.event;

public class Event {
	public final String name;
	public Object data;

	public Event(String name) {
		this.name = name;
	}

	public boolean is(String name) {
		return this.name.equals(name);
	}
}
