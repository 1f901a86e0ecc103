// Stand-in for the host modelling tool, which cannot be had: it keeps the names that the runner calls.
package com.velmetia.umllab.api;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The EMF package of the host's API. Its factory creates UMLLabAPI objects.
 */
public class APIPackage extends EPackageImpl {

	public static final APIPackage eINSTANCE = new APIPackage();

	private final EClass apiEClass = EcoreFactory.eINSTANCE.createEClass();

	private APIPackage() {
		super(new EFactoryImpl() {
			@Override
			protected EObject basicCreate(EClass eClass) {
				return new UMLLabAPI(eClass);
			}
		});
		setName("api");
		apiEClass.setName("UMLLabAPI");
		getEClassifiers().add(apiEClass);
	}

	public EFactory atO() {
		return getEFactoryInstance();
	}

	public EClass atN() {
		return apiEClass;
	}
}
