// Stand-in for the host modelling tool, which cannot be had: it keeps the names that the runner calls.
package com.velmetia.obf.lu;

import com.velmetia.obf.kh.a;

/**
 * The licence manager. This stand-in holds no licence and always refuses.
 */
public class b {

	private static final b INSTANCE = new b();

	public static b atr() {
		return INSTANCE;
	}

	/**
	 * The feature licences, kept by the manager itself here.
	 */
	public b atx() {
		return this;
	}

	/**
	 * The licence of the given feature, or null. Always null: no licence is ever granted.
	 */
	public Object er(String featureId) throws a {
		return null;
	}
}
