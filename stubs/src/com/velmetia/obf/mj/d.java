// Stand-in for the host modelling tool, which cannot be had: it keeps the names that the runner calls.
package com.velmetia.obf.mj;

/**
 * A template set. The built-in one is a single template: a Java class file, filled in with
 * String.format from its package declaration and its name.
 */
public class d {

	public final String classTemplate;

	private d(String classTemplate) {
		this.classTemplate = classTemplate;
	}

	public static d avA() {
		return new d("%spublic class %s {%n}%n");
	}
}
