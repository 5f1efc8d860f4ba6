package com.priravan.sdk.middle.manage;

/**
 * Results for the game. Types: 0 login, 1 logout, 2 pay, 3 init done, 4 exit.
 */
public interface GameCallBack {
	/**
	 * type takes the codes above, and what result holds depends on it.
	 */
	void callBack(int type, String result);
}
