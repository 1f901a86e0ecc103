/*
 * Turns the application's command-line arguments into settings: model paths, target directory, an
 * optional required version, and whether to reuse the existing workspace setup. parse is the only
 * way to build an instance. It consumes each recognized option by nulling its slots in the
 * argument array and rejects every slot left non-null. It then requires at least one model and,
 * unless the existing workspace is reused, an absolute target directory. It logs through
 * RunnerPlugin.log, so the plug-in must already be started.
 */
package com.velmetia.umllab.runner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Version;

public class RunnerConfiguration {
	
	
	private static final String MODEL_OPTION = "-model";
	private static final String REQUIRED_VERSION_OPTION = "-requiredVersion";
	private static final String TARGET_DIRECTORY_OPTION = "-targetDirectory";
	private static final String USE_EXISTING_WORKSPACE_OPTION = "-useExistingWorkspaceSetup";
	
	/**
	 * Workspace project that holds the links to models and to the target directory. Project import
	 * skips it.
	 */
	public static final String INTERNAL_PROJECT_NAME = ".UmlLabRunner-Project";

	private final List<String> modelPaths;
	private final Version requiredVersion;
	private final String targetDirectory;
	private final boolean useExistingWorkspace;
	
	private RunnerConfiguration(
			List<String> modelPaths, 
			String targetDirectory, 
			Version requiredVersion, boolean useExistingWorkspace) {
		
		this.modelPaths = modelPaths;
		this.targetDirectory = targetDirectory;
		this.requiredVersion = requiredVersion;
		this.useExistingWorkspace = useExistingWorkspace;
	}

	public static RunnerConfiguration parse(IApplicationContext context) {

		RunnerPlugin.log("Parsing given configuration parameters.");
		
		List<String> modelEntries = new ArrayList<String>();
		Version requiredVersion = null;
		String targetDirectory = null;
		boolean useExistingWorkspaceSetup = false;
		
		// Works on the "application.args" array in place. Option names match case-insensitively.
		@SuppressWarnings("unchecked")
		final String[] argArray = ((Map<String, String[]>)context.getArguments()).get("application.args");
		
		for(int i = 0; i < argArray.length; i++) {
			// "-model" is followed by a count and then that many paths. For "-model 2 a.uml b.uml
			// -targetDirectory /out", paths are read from slots 2 to 3 and i becomes 3, so the
			// loop resumes at slot 4. A non-numeric count throws NumberFormatException. An option
			// with no value after it is not consumed and is reported below as not understood.
			if(MODEL_OPTION.equalsIgnoreCase(argArray[i]) && i+1 < argArray.length) {
				int modelCount = Integer.parseInt(argArray[i+1]);
				if(i+2+modelCount > argArray.length) {
					throw new IllegalArgumentException("Parameter 'model' expects " + modelCount +
							" model path(s), but only " + (argArray.length-i-2) + " follow.");
				}
				for(int j = i+2; j < i+2+modelCount; j++) {
					modelEntries.add(argArray[j]);
					argArray[j] = null;
				}
				argArray[i] = null;
				argArray[i+1] = null;
				i = i+1+modelCount;
			} else if(TARGET_DIRECTORY_OPTION.equalsIgnoreCase(argArray[i]) && i+1 < argArray.length) {
				targetDirectory = argArray[i+1];
				argArray[i] = null;
				argArray[i+1] = null;
				i++;
			} else if(REQUIRED_VERSION_OPTION.equalsIgnoreCase(argArray[i]) && i+1 < argArray.length) {
				requiredVersion = parseVersion(argArray[i+1]);
				argArray[i] = null;
				argArray[i+1] = null;
				i++;
			} else if(USE_EXISTING_WORKSPACE_OPTION.equalsIgnoreCase(argArray[i])) {
				useExistingWorkspaceSetup = true;
				argArray[i] = null;
			}
		}
		
		// Check if we processed all parameters
		
		String errorMessage = "Did not understand the following parameter(s): ";
		boolean someNotProcessed = false;
		
		// Lists every leftover argument in one message rather than failing on the first one.
		for (String nextArg : argArray) {
			if(nextArg != null) {
				if(someNotProcessed)
					errorMessage += ", ";
				errorMessage += "'" + nextArg + "'";
				someNotProcessed = true;
			}
		}
		
		if(someNotProcessed) {
			throw new IllegalArgumentException(errorMessage);
		}
		
		// "-model 0" consumes its slots but adds no path, so it also ends here.
		if(modelEntries == null || modelEntries.size() == 0) {
			throw new IllegalStateException("Missing parameter 'model'." + 
					" Please specify model file(s) to load: '-model 1 path/to/a/model.uml'");
		}

		// When the existing workspace setup is reused, a given target directory is kept but
		// neither required nor checked.
		if(!useExistingWorkspaceSetup) { 

			if(targetDirectory == null || targetDirectory.length() == 0) {
				throw new IllegalStateException("Missing parameter 'targetDirectory'." + 
						" Please specify the target location for code generation: " + 
						"'-targetDirectory /path/to/targetDirectory/'." +
						" Alternatively, use an existing workspace's setup (via " +
						USE_EXISTING_WORKSPACE_OPTION + ")");
			}
			
			IPath targetPath = new Path(targetDirectory);
			
			if(!targetPath.isAbsolute()) {
				throw new IllegalArgumentException("The parameter 'targetDirectory'" +
						" must to absolute.");
			}
		}
		
		return new RunnerConfiguration(modelEntries, targetDirectory, requiredVersion, useExistingWorkspaceSetup);
	}

	/**
	 * A leading "v" is stripped, so "v1.2.3" and "1.2.3" give the same Version. OSGi parse errors
	 * are rethrown with the offending string in the message.
	 */
	private static Version parseVersion(String requiredVersionValue) {
		
		Version result;
		
		try {
			if(requiredVersionValue.startsWith("v")) {
				result = Version.parseVersion(requiredVersionValue.substring(1));
			} else {
				result = Version.parseVersion(requiredVersionValue);
			}
		} catch (final IllegalArgumentException e) {
			throw new IllegalArgumentException("Cannot parse given version string '" + 
					requiredVersionValue + "'.", e);
		}

		return result;
	}

	/**
	 * Returns the list built by parse itself, not a copy.
	 */
	public List<String> getModelPaths() {
		return modelPaths;
	}

	public String getTargetDirectory() {
		return targetDirectory;
	}

	public Version getRequiredVersion() {
		return requiredVersion;
	}

	public boolean isUseExistingWorkspace() {
		return useExistingWorkspace;
	}
	
}
