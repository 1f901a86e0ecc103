// Stand-in for the host modelling tool, which cannot be had: it keeps the names that the runner calls.
package com.velmetia.obf.dw;

import org.eclipse.core.runtime.IPath;

public class b {

	/**
	 * The code details file that belongs to a model: the same path with the extension "codeDetails".
	 */
	public static IPath a(IPath modelPath) {
		return modelPath.removeFileExtension().addFileExtension("codeDetails");
	}
}
