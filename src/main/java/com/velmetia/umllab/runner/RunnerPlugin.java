/*
 * OSGi plug-in that keeps its running instance in a static field. While started, it attaches a
 * ConsoleLogListener to the platform log, so statuses logged through the platform, including the
 * INFO messages from log, are echoed to standard output.
 */
package com.velmetia.umllab.runner;

import java.text.MessageFormat;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class RunnerPlugin extends Plugin {
	
	public static final String PLUGIN_ID = "com.velmetia.umllab.runner";
	
	private static RunnerPlugin plugin;
	
	private ConsoleLogListener logListener;

	@Override
	public void start(BundleContext context) throws Exception {
		
		super.start(context);
		
		plugin = this;
		
		logListener = new ConsoleLogListener();
		Platform.addLogListener(logListener);
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		
		// Unset plug-in instance before super is called.
		
		RunnerPlugin.plugin = null;
		super.stop(context);
		
		if(logListener != null) {
			Platform.removeLogListener(logListener);
			logListener = null;
		}
	}
	
	/**
	 * The message is a MessageFormat pattern, so literal quotes must be doubled, as in ''{0}''.
	 * Calls before start or after stop find getDefault() null and throw NullPointerException.
	 */
	public static void log(String message, Object ... args) {
		String formattedMessage = MessageFormat.format(message, args);
		Status status = new Status(Status.INFO, PLUGIN_ID,formattedMessage);
		getDefault().getLog().log(status);
	}
	
	
	public static RunnerPlugin getDefault() {
		return plugin;
	}

}
