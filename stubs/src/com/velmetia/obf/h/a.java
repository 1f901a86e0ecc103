// Stand-in for the host modelling tool, which cannot be had: it keeps the names that the runner calls.
package com.velmetia.obf.h;

import com.velmetia.obf.mj.d;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The template manager. It holds the templates that the code generator uses.
 */
public class a {

	private static final a INSTANCE = new a();

	/**
	 * Null until templates are loaded.
	 */
	public volatile d loaded;

	public static a av() {
		return INSTANCE;
	}

	public void a(d templates, IProgressMonitor monitor) {
		loaded = templates;
	}
}
