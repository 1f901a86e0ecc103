// Stand-in for the host modelling tool, which cannot be had: it keeps the names that the runner calls.
package com.velmetia.obf.kh;

/**
 * Thrown when the licence check fails.
 */
public class b extends Exception {

	private static final long serialVersionUID = 1L;

	public b(String message) {
		super(message);
	}

	public b(String message, Throwable cause) {
		super(message, cause);
	}
}
