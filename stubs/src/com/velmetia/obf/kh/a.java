// Stand-in for the host modelling tool, which cannot be had: it keeps the names that the runner calls.
package com.velmetia.obf.kh;

/**
 * Thrown by the licence lookup.
 */
public class a extends Exception {

	private static final long serialVersionUID = 1L;
}
