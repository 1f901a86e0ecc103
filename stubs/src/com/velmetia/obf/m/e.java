// Stand-in for the host modelling tool, which cannot be had: it keeps the names that the runner calls.
package com.velmetia.obf.m;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The code generation target of a model element, kept on the element as an annotation.
 */
public class e {

	public static final String SOURCE = "codegen";
	public static final String TARGET = "target";

	/**
	 * Sets the workspace path of the target folder; null resets it to the default.
	 */
	public static void a(EModelElement element, String target) {
		EcoreUtil.setAnnotation(element, SOURCE, TARGET, target);
	}
}
