/*
 * Base for the client and server classes: type tells the two apart, and readData does nothing
 * unless a subclass overrides it.
 */
package com.selrora.pet.buletooth;

public class BlueToothConnect {

	int type;

	public void readData(int size, byte[] bytes) {
	}


}
