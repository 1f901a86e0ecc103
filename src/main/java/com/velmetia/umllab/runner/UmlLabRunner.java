package com.velmetia.umllab.runner;

import com.velmetia.codegen.api.CodeGeneratorApi;
import com.velmetia.obf.m.e;
import com.velmetia.obf.mq.y;
import com.velmetia.obf.mu.d;
import com.velmetia.umllab.api.APIPackage;
import com.velmetia.umllab.api.UMLLabAPI;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Headless application. It parses the arguments, checks the version and license, prepares the
 * workspace, then generates code for each given model in order.
 */
public class UmlLabRunner implements IApplication {
	

	// Numbered by the model's position, so that each model keeps a link of its own.
	private static final String MODEL_LINK_NAME = "LinkedModel%d.uml";
	private static final String CODE_DETAILS_LINK_NAME = "LinkedModel%d.codeDetails";
	
	private static final String LICENSE_MESSAGE = "The UML Lab command line client requires a UML Lab " +
			"Customized Edition license.";

	
	/**
	 * Version and license are checked before the workspace is touched, so a mismatch or a missing
	 * license fails before any project is created or linked.
	 */
	public Object start(IApplicationContext context) throws Exception {

		final NullProgressMonitor monitor = new NullProgressMonitor();
		
		RunnerConfiguration runnerConfig = RunnerConfiguration.parse(context);
		
		checkVersion(runnerConfig);
		
		checkLicense();
		
		IPath wsRootPath = ResourcesPlugin.getWorkspace().getRoot().getLocation(); 
		
		
		if(runnerConfig.isUseExistingWorkspace()) {
			RunnerPlugin.log("Using existing workspace setup in ''{0}''.", wsRootPath);
		} else {
			
			RunnerPlugin.log("Creating a temporary workspace setup in ''{0}''.", wsRootPath);
			// The target directory is linked before projects are imported, so the internal project
			// already exists when the workspace root is scanned below.
			linkTargetDirectory(runnerConfig, monitor);
			
			File wsRootFile = wsRootPath.toFile();
			
			if(wsRootFile.exists() && wsRootFile.isDirectory()) {
				
				File[] fileList = wsRootFile.listFiles();
				
				for (File dir : fileList) {
					
					if(!dir.isDirectory())
						continue;
					
					String projectName = dir.getName();
					
					// .metadata is workspace state, and the internal project is created by this
					// runner. Neither is imported as a user project.
					if(".metadata".equals(projectName) || RunnerConfiguration.INTERNAL_PROJECT_NAME.equals(projectName))  {
						continue;
					}
					
					File projectDescriptor = new File(dir, ".project");
					
					// Only directories that hold a .project descriptor are imported. Any other
					// directory is logged and skipped without failing the run.
					if(projectDescriptor.exists()) {
						
						RunnerPlugin.log("Importing project ''{0}'' into workspace.", projectName);
						d.b opts = new d.b(projectDescriptor, false ,true);
						y.azg().b(opts, monitor);
						
					} else {
						
						RunnerPlugin.log("Error importing project ''{0}''" + 
								" into workspace: The project descriptor (.project file) does not exist.", projectName);
					}
				}
			}
		}
		
		// Touch the package fragment roots of all Java projects so the JDT model is initialized
		// before templates are loaded and code is generated.
		
		IJavaModel jmodel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
		
		for (IJavaProject prj : jmodel.getJavaProjects()) {
			
			prj.getPackageFragmentRoots();
		}
		
		RunnerPlugin.log("Loading/Updating templates...");
		com.velmetia.obf.h.a.av().a(com.velmetia.obf.mj.d.avA(), monitor);
		// Template loading may schedule jobs. Models are only loaded once the job manager is idle.
		waitForJobs();
		
		APIPackage apiPkg = APIPackage.eINSTANCE;
		EFactory factory = apiPkg.atO();
		EClass apiEClass = apiPkg.atN();
		UMLLabAPI api = (UMLLabAPI) factory.create(apiEClass);
		
		// All paths are resolved before any model is loaded, so a bad path aborts the run before
		// code is generated. The list holds one entry per configured path, in the same order,
		// which is why index i is used for the error message.
		List<IFile> modelFiles = resolveModelFiles(runnerConfig, monitor);
		
		for(int i = 0; i < modelFiles.size(); i++)	 {
		
			IFile file = modelFiles.get(i); 
			
			RunnerPlugin.log("Loading model ''{0}''.", file);
			
			final org.eclipse.uml2.uml.Package model = api.loadModel(file, monitor);
			
			if(model == null) {
				throw new IllegalStateException("Failed to load model " + runnerConfig.getModelPaths().get(i));
			} else {

				// Loading the model may itself schedule jobs, so generation waits for them too.
				waitForJobs();
				
				if(!runnerConfig.isUseExistingWorkspace()) {
					
					// Reset the model and its direct contents unless the existing
					// workspace setup is used.
					
					api.execute(new Runnable() {
						
						public void run() {
							
							e.a(model,null);
							
							// Only the model and its direct contents are passed on. Deeper
							// descendants and contents that are not EModelElements are left as
							// they are.
							for(Iterator<? extends EObject> it = model.eContents().iterator(); it.hasNext(); /* */) {
								
								EObject next = it.next();
								
								if(next instanceof EModelElement) {
									e.a((EModelElement) next,null);
								}
							}
						}
					}, monitor, true);

				}
				
				RunnerPlugin.log("Invoking code generation.");
				CodeGeneratorApi.INSTANCE.generateCode(model);
				RunnerPlugin.log("Code generation done.");
				
			}
			
			
		}
		
		// Before shutting down, wait for all workspace jobs that were scheduled.
		
		waitForJobs();
		
		
		return IApplication.EXIT_OK;
	}


	/**
	 * Polls every 200 ms with no timeout. It returns only once the job manager reports idle.
	 */
	private void waitForJobs() throws InterruptedException {
		
		IJobManager jobManager = Job.getJobManager();
		
		while(!jobManager.isIdle()) {
			
			// Wait for 200ms and check again.
			Thread.sleep(200);
		}
	}

	/**
	 * Returns only when the lookup for the command line feature yields a non-null result. Every
	 * other outcome throws, with LICENSE_MESSAGE as the message.
	 */
	private void checkLicense() throws com.velmetia.obf.kh.b {
		
		try {
			
			if(com.velmetia.obf.lu.b.atr().atx().er("de.yatta.feature.commandline") != null) {
				return;
			}
			
			
		} catch (com.velmetia.obf.kh.a e) {
			
			// Keep the original exception as the cause.
			
			throw new com.velmetia.obf.kh.b(LICENSE_MESSAGE, e);
		}
		
		throw new com.velmetia.obf.kh.b(LICENSE_MESSAGE);
	}

	private void checkVersion(RunnerConfiguration runnerConfig) {
		
		Version requiredVersion = runnerConfig.getRequiredVersion();
		
		// A missing requirement only logs a warning; the run continues.
		if(requiredVersion == null) {
			
			RunnerPlugin.log("Invoking UML Lab Runner Application without explicit version requirement. " + 
					"Behavior could be different than expected. You have been warned.");
			
			return;
		}
		
		Bundle apiBundle = Platform.getBundle("com.velmetia.umllab.api");
		
		if(apiBundle == null) {
			
			// Should not happen, as we refer to some API classes above .. so we better blow up here.
			
			throw new IllegalStateException("Error accessing UML Lab bundle com.velmetia.umllab.api");
		}
		
		Version hostVersion = apiBundle.getVersion();
		
		if(hostVersion == null) {
			
			throw new IllegalStateException("Error determining version of UML Lab bundle com.velmetia.umllab.api");
		}
		
		if(requiredVersion.getMajor() != hostVersion.getMajor() ||
				requiredVersion.getMinor() != hostVersion.getMinor() ||
				requiredVersion.getMicro() != hostVersion.getMicro()) {
			
			// Versions must match up to the micro segment; the qualifier is ignored.
			
			throw new IllegalStateException(MessageFormat.format(
					"Version mismatch: Version ''{0}'' required, but this is UML Lab ''{1}''.", 
					requiredVersion, hostVersion));
		}
		
	}

	/**
	 * Any path that cannot be resolved aborts the whole list.
	 */
	private List<IFile> resolveModelFiles(RunnerConfiguration config, IProgressMonitor monitor) throws CoreException {
		
		List<IFile> result = new ArrayList<IFile>();
		
		for(String modelPath : config.getModelPaths()) {
			
			result.add(resolveModelFile(modelPath, result.size(), config, monitor));
		}
		
		return result;
		
	}
	
	/**
	 * With an existing workspace, the path must name an existing file relative to the workspace
	 * root. Otherwise a path found under the current root is used directly. Any other path is
	 * linked into the internal project under a name numbered by its index in the list, so each
	 * call replaces the previous link of that index.
	 */
	private IFile resolveModelFile(String modelPath, int index, RunnerConfiguration config, IProgressMonitor monitor) throws CoreException {
		
		SubMonitor pm = SubMonitor.convert(monitor);

		if(config.isUseExistingWorkspace()) {
			
			// When using existing workspace setup, the name is relative to the workspace root.
			
			IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
			
			IFile result = wsRoot.getFile(new Path(modelPath));
			
			if(!result.exists()) {
				
				String message = MessageFormat.format("The given model file ''{0}'' is not located " + 
						"within the current workspace ''{1}''.", result, wsRoot.getLocation());
				
				throw new IllegalArgumentException(message);
			}
			
			return result;
			
		} else {

			IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
			
			Path fromWorkspaceRoot = new Path(modelPath); 
			
			if(wsRoot.exists(fromWorkspaceRoot)) {
				
				// If the file exists relative to the *current* workspace root,
				// there is no need to link it into the internal project.
				
				return wsRoot.getFile(fromWorkspaceRoot);
				
			} else {
					
				IFile target = getInternalProject(pm).getFile(String.format(MODEL_LINK_NAME, index));
				
				if(target.exists()) {
					
					// In case a previous run did not clean up, remove the stale link.
					
					RunnerPlugin.log("Deleting a previous instance of the internal model resource ''{0}''.", target);
					target.delete(false, pm);
				}
				
			    RunnerPlugin.log("Linking model ''{0}'' to internal resource ''{1}''.", fromWorkspaceRoot, target);
				// With no update flags, createLink throws a CoreException if the location does not
				// exist locally.
				target.createLink(fromWorkspaceRoot, IResource.NONE, pm);
				
				
				// Create another link for the code details file.

				IFile codeDetailsTarget = getInternalProject(pm).getFile(String.format(CODE_DETAILS_LINK_NAME, index));
				
				if(codeDetailsTarget.exists()) {
					
					// In case a previous run did not clean up, remove the stale link.
					
					RunnerPlugin.log("Deleting a previous instance of the internal code details resource ''{0}''.", codeDetailsTarget);
					codeDetailsTarget.delete(false, pm);
				}
				
				// The code details file is optional. It is linked only if it exists on disk, and a
				// stale link has already been removed either way.
				IPath codeDetailsPath = com.velmetia.obf.dw.b.a(fromWorkspaceRoot);
				
				if(codeDetailsPath.toFile().exists()) {
					RunnerPlugin.log("Linking code details of model ''{0}'' to internal resource ''{1}''.", codeDetailsPath, codeDetailsTarget);
					codeDetailsTarget.createLink(codeDetailsPath, IResource.NONE, pm);
				}
				
				return target;
			}
		}
	}

	/**
	 * The internal "generated" folder is recreated as a link to the target directory on every run.
	 * Deleting a linked folder removes only the link, not the files at its location.
	 */
	private void linkTargetDirectory(RunnerConfiguration config, IProgressMonitor monitor) throws CoreException {
		
		SubMonitor pm = SubMonitor.convert(monitor);

		IFolder internalFolder = getInternalProject(pm).getFolder("generated");
		
		if(internalFolder.exists()) {

			RunnerPlugin.log("Deleting a previous instance of the internal target directory ''{0}''.", internalFolder);
			internalFolder.delete(true, pm);
		}
		
		String rawTarget = config.getTargetDirectory();
		// The directory must exist before createLink, which is given no update flags.
		ensureTargetDirectory(rawTarget);
		
		RunnerPlugin.log("Linking target directory ''{0}'' to internal resource ''{1}''.", rawTarget, internalFolder);
		internalFolder.createLink(new Path(rawTarget), IResource.NONE, pm);
		
	}

	/**
	 * An existing directory is reused, and files in it may be overwritten. An existing regular
	 * file is rejected with IllegalArgumentException.
	 */
	private void ensureTargetDirectory(String rawTarget) {
		
		File targetDirectory = new File(rawTarget);
		
		if(targetDirectory.exists()) {
			
			if(targetDirectory.isFile()) {
				
				String message = "The given target directory '" + rawTarget + "' points to a file, not to a folder.";
				
				throw new IllegalArgumentException(message);
				
			} else {

				RunnerPlugin.log("Using existing target directory ''{0}''." +
						" Existing files might get overridden.", targetDirectory);
			}
			
		} else {
			
			RunnerPlugin.log("Creating target directory ''{0}''.", targetDirectory);
			targetDirectory.mkdirs();
		}
	}

	/**
	 * Creates the internal project if it is missing and opens it if it is closed. Calling it
	 * repeatedly is harmless apart from the extra log line.
	 */
	private IProject getInternalProject(IProgressMonitor monitor) throws CoreException {
		
		SubMonitor pm = SubMonitor.convert(monitor);
		
		IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = wsRoot.getProject(RunnerConfiguration.INTERNAL_PROJECT_NAME);
		
		if(project.exists()) {
			
			RunnerPlugin.log("Using existing project ''{0}''.", project);
			
		} else {
			
			RunnerPlugin.log("Creating project ''{0}'' for internal use.", project);
			project.create(pm);
		}
		if(!project.isOpen()) {
			project.open(pm);
		}
		
		return project;
	}

	public void stop() {
		// Nothing to do.
	}

}
