// Stand-in for the maker's event bus (com.kryptanium.notification): the one bus of the SDK; observers hear the events posted under the names they chose.
package com.kryptanium.notification;

import com.kryptanium.event.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

public final class NotificationCenter {
	private static final Map<String, List<Observer>> OBSERVERS = new HashMap<String, List<Observer>>();

	private NotificationCenter() {
	}

	public static synchronized void addObserver(Observer observer, String name) {
		List<Observer> list = OBSERVERS.get(name);
		if (list == null) {
			list = new ArrayList<Observer>();
			OBSERVERS.put(name, list);
		}
		if (!list.contains(observer)) {
			list.add(observer);
		}
	}

	public static synchronized void removeObserver(Observer observer) {
		for (List<Observer> list : OBSERVERS.values()) {
			list.remove(observer);
		}
	}

	/** Stops the observer hearing events of that name only. */
	public static synchronized void removeObserver(Observer observer, String name) {
		List<Observer> list = OBSERVERS.get(name);
		if (list != null) {
			list.remove(observer);
		}
	}

	public static void post(String name) {
		post(new Event(name));
	}

	/** Tells the event, on the calling thread, to each observer of its name. */
	public static void post(Event event) {
		List<Observer> list;
		synchronized (NotificationCenter.class) {
			list = OBSERVERS.containsKey(event.name) ? new ArrayList<Observer>(OBSERVERS.get(event.name))
					: new ArrayList<Observer>();
		}
		for (Observer observer : list) {
			observer.update(null, event);
		}
	}
}
