// Stand-in for the host modelling tool, which cannot be had: it keeps the names that the runner calls.
package com.velmetia.umllab.api;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Loads models and runs changes on them.
 */
public class UMLLabAPI extends DynamicEObjectImpl {

	public UMLLabAPI(EClass eClass) {
		super(eClass);
	}

	/**
	 * The root package of the model file, or null when it holds none.
	 */
	public Package loadModel(IFile file, IProgressMonitor monitor) {
		URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
		Resource resource = new ResourceSetImpl().getResource(uri, true);
		return (Package) EcoreUtil.getObjectByType(resource.getContents(), UMLPackage.Literals.PACKAGE);
	}

	/**
	 * Runs the change on the loaded model and saves nothing: the model file may be a link to the
	 * user's own file.
	 */
	public void execute(Runnable change, IProgressMonitor monitor, boolean flag) {
		change.run();
	}
}
