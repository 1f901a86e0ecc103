// Stand-in for the host modelling tool, which cannot be had: it keeps the names that the runner calls.
package com.velmetia.obf.mq;

import com.velmetia.obf.mu.d;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * The project importer.
 */
public class y {

	private static final y INSTANCE = new y();

	public static y azg() {
		return INSTANCE;
	}

	/**
	 * Creates the project where it lies, nothing is copied, unless it exists, and opens it.
	 */
	public void b(d.b request, IProgressMonitor monitor) throws CoreException {

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProjectDescription description = workspace.loadProjectDescription(new Path(request.projectDescriptor.getAbsolutePath()));
		IProject project = workspace.getRoot().getProject(description.getName());

		if(!project.exists()) {
			IPath location = new Path(request.projectDescriptor.getParentFile().getAbsolutePath());
			// A project in its default place under the workspace root keeps no explicit location.
			if(location.equals(workspace.getRoot().getLocation().append(description.getName()))) {
				location = null;
			}
			description.setLocation(location);
			project.create(description, monitor);
		}
		project.open(monitor);
	}
}
