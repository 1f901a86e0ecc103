// Stand-in for the host modelling tool, which cannot be had: it keeps the names that the runner calls.
package com.velmetia.codegen.api;

import com.velmetia.obf.h.a;
import com.velmetia.obf.m.e;
import com.velmetia.obf.mj.d;

import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Type;

/**
 * Writes one .java file for each UML class of a model, with the loaded template.
 */
public enum CodeGeneratorApi {

	INSTANCE;

	/**
	 * The target is the folder set on the model, else the folder "generated" of the project that
	 * holds the model file. Nested packages become folders and Java packages.
	 */
	public void generateCode(Package model) throws CoreException {

		d templates = a.av().loaded;
		if(templates == null) {
			throw new IllegalStateException("No code generation templates are loaded.");
		}

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		String target = EcoreUtil.getAnnotation(model, e.SOURCE, e.TARGET);
		IContainer folder = target != null ? root.getFolder(new Path(target))
				: root.getFile(new Path(model.eResource().getURI().toPlatformString(true))).getProject().getFolder("generated");

		generate(model, folder, null, templates);
	}

	private void generate(Package pkg, IContainer folder, String javaPackage, d templates) throws CoreException {

		if(folder instanceof IFolder && !folder.exists()) {
			((IFolder) folder).create(true, true, null);
		}

		String declaration = javaPackage == null ? "" : "package " + javaPackage + ";" + System.lineSeparator() + System.lineSeparator();

		for(Type type : pkg.getOwnedTypes()) {
			if(type instanceof org.eclipse.uml2.uml.Class) {
				String text = String.format(templates.classTemplate, declaration, type.getName());
				folder.getFile(new Path(type.getName() + ".java")).write(text.getBytes(StandardCharsets.UTF_8), true, false, false, null);
			}
		}

		for(Package nested : pkg.getNestedPackages()) {
			String name = nested.getName();
			generate(nested, folder.getFolder(new Path(name)), javaPackage == null ? name : javaPackage + "." + name, templates);
		}
	}
}
