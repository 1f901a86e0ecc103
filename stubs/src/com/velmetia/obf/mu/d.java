// Stand-in for the host modelling tool, which cannot be had: it keeps the names that the runner calls.
package com.velmetia.obf.mu;

import java.io.File;

public class d {

	/**
	 * A request to import the project of one .project file. The meaning of the two flags belongs
	 * to the host; the stand-in importer does not use them.
	 */
	public static class b {

		public final File projectDescriptor;

		public b(File projectDescriptor, boolean first, boolean second) {
			this.projectDescriptor = projectDescriptor;
		}
	}
}
