/*
 * Starts Equinox from target/runtime inside the test JVM once per class, with a temporary
 * configuration area and workspace, and drives the runner's private steps linkTargetDirectory and
 * resolveModelFiles through reflection. startFramework loads the runner's classes through its
 * bundle, fetches the workspace root and the internal project, and creates a user project "models"
 * holding an empty m.uml. All tests share this workspace, so links made by one test are still
 * there in the next. call finds public methods by name and argument types. step builds a
 * RunnerConfiguration, invokes one step on a new UmlLabRunner and rethrows what the step throws.
 */
package com.velmetia.umllab.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * The workspace steps that start() takes behind the licence check, which always refuses here. They
 * run in the assembled runtime, started in this JVM; the runner's classes live in that framework,
 * so they are reached by reflection.
 */
public class WorkspaceStepsIT {

	@ClassRule
	public static final TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Loaded through the runner bundle rather than the test class path, so the objects they make
	 * belong to the framework's class loaders.
	 */
	private static Class<?> runnerClass;
	private static Constructor<?> configConstructor;
	/**
	 * Fetched once in startFramework and read by every test.
	 */
	private static Object wsRoot;
	private static Object internalProject;

	@BeforeClass
	public static void startFramework() throws Exception {
		File runtime = new File("target/runtime").getAbsoluteFile();
		File configuration = temp.newFolder("configuration");
		Files.copy(new File(runtime, "configuration/config.ini").toPath(), new File(configuration, "config.ini").toPath());
		Map<String, String> properties = new HashMap<>();
		// The framework takes these areas as file URIs.
		properties.put("osgi.install.area", runtime.toURI().toString());
		properties.put("osgi.configuration.area", configuration.toURI().toString());
		properties.put("osgi.instance.area", temp.newFolder("workspace").toURI().toString());
		// In this JVM the framework comes from the class path, so the bundles are found through this.
		properties.put("osgi.syspath", new File(runtime, "plugins").getPath());
		// The framework starts without running an application and stays up after startup returns,
		// so the tests can call into it until shutdown.
		properties.put("eclipse.ignoreApp", "true");
		properties.put("osgi.noShutdown", "true");
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);

		Bundle runner = Arrays.stream(context.getBundles())
				.filter(b -> RunnerPlugin.PLUGIN_ID.equals(b.getSymbolicName())).findFirst().get();
		runner.start();
		runnerClass = runner.loadClass(UmlLabRunner.class.getName());
		// The test-side classes only supply the names. The constructor taken is that of the
		// framework's copy, with the model list, target path, version and existing-setup flag.
		configConstructor = runner.loadClass(RunnerConfiguration.class.getName())
				.getDeclaredConstructor(List.class, String.class, Version.class, boolean.class);
		// Lets the test call the constructor whatever its access.
		configConstructor.setAccessible(true);
		// Loaded through the runner bundle, so the workspace is the one of the running framework.
		wsRoot = call(call(runner.loadClass("org.eclipse.core.resources.ResourcesPlugin"), "getWorkspace"), "getRoot");
		internalProject = call(wsRoot, "getProject", RunnerConfiguration.INTERNAL_PROJECT_NAME);

		// A user project with a model, inside the workspace.
		Object project = call(wsRoot, "getProject", "models");
		// The null is cast to Object so it is passed as a single argument, not as a null varargs
		// array.
		call(project, "create", (Object) null);
		call(project, "open", (Object) null);
		// Matches the four-argument create that takes a byte array, so the file is created with
		// empty content.
		call(call(project, "getFile", "m.uml"), "create", new byte[0], true, false, null);
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		EclipseStarter.shutdown();
	}

	/**
	 * Calls the public method that fits the arguments; a class as target calls a static method.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception {
		// A Class target selects static methods; any other object is searched through its runtime
		// class.
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		// getMethods also lists inherited public methods. The first fit is invoked, so among
		// overloads the order getMethods returns decides.
		next: for(Method method : type.getMethods()) {
			if(!method.getName().equals(name) || method.getParameterCount() != args.length)
				continue;
			for(int i = 0; i < args.length; i++) {
				Class<?> parameter = method.getParameterTypes()[i];
				// Primitive parameter types are wrapped, for example boolean to Boolean, so boxed
				// arguments match. A null argument fits any parameter, but invoke throws
				// IllegalArgumentException if that parameter is primitive.
				if(args[i] != null && !MethodType.methodType(parameter).wrap().returnType().isInstance(args[i]))
					continue next;
			}
			// Static methods are invoked with a null receiver.
			return method.invoke(target instanceof Class ? null : target, args);
		}
		// Reached when no public method has this name, argument count and compatible types.
		throw new NoSuchMethodException(name);
	}

	/**
	 * Runs one of the runner's private steps with a configuration and a null monitor, and throws
	 * what the step throws.
	 */
	private static Object step(String name, List<String> models, String target, boolean existingSetup) throws Exception {
		// The required version is always null in these tests.
		Object config = configConstructor.newInstance(models, target, null, existingSetup);
		// Takes the first declared method with this name, whatever its parameters, and invokes it
		// with the configuration and a null monitor.
		Method method = Arrays.stream(runnerClass.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().get();
		method.setAccessible(true);
		try {
			return method.invoke(runnerClass.getDeclaredConstructor().newInstance(), config, null);
		} catch (InvocationTargetException e) {
			// The step's own exception, such as IllegalArgumentException, reaches the test. A
			// cause that is an Error makes this cast throw ClassCastException.
			throw (Exception) e.getCause();
		}
	}

	private static String location(Object resource) throws Exception {
		// The file-system location as text, compared with File.getPath in the tests.
		return call(resource, "getLocation").toString();
	}

	@Test
	public void targetDirectoryIsCreatedAndLinked() throws Exception {
		File missing = new File(temp.getRoot(), "new/out");
		// The parent "new" is missing too, so the step must create the whole directory chain.
		step("linkTargetDirectory", List.of(), missing.getPath(), false);
		assertTrue(missing.isDirectory());
		Object generated = call(internalProject, "getFolder", "generated");
		assertEquals(true, call(generated, "isLinked"));
		assertEquals(missing.getPath(), location(generated));

		// A later run replaces the link.
		File existing = temp.newFolder("existing");
		step("linkTargetDirectory", List.of(), existing.getPath(), false);
		// The same handle, now linked to the new location.
		assertEquals(existing.getPath(), location(generated));

		try {
			// A regular file as the target is refused.
			step("linkTargetDirectory", List.of(), temp.newFile("plain").getPath(), false);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("points to a file, not to a folder."));
		}
	}

	@Test
	public void temporarySetupLinksModelsOutsideTheWorkspace() throws Exception {
		File first = temp.newFile("first.uml");
		File codeDetails = temp.newFile("first.codeDetails");
		File second = temp.newFile("second.uml");
		String target = temp.getRoot().getPath();

		// Each model keeps a link of its own.
		List<?> models = (List<?>) step("resolveModelFiles", List.of(first.getPath(), second.getPath()), target, false);
		Object model = models.get(0);
		assertEquals("/" + RunnerConfiguration.INTERNAL_PROJECT_NAME + "/LinkedModel0.uml", call(model, "getFullPath").toString());
		assertEquals(first.getPath(), location(model));
		assertEquals(second.getPath(), location(models.get(1)));
		// first.codeDetails shares the model's base name, so it is linked beside the model link
		// under the link's base name.
		Object codeDetailsLink = call(internalProject, "getFile", "LinkedModel0.codeDetails");
		assertEquals(codeDetails.getPath(), location(codeDetailsLink));

		// The stale links are removed first; the second model has no code details.
		step("resolveModelFiles", List.of(second.getPath()), target, false);
		// The old handle at index 0 now points at second.uml, because the list passed this time
		// holds only that file.
		assertEquals(second.getPath(), location(model));
		assertEquals(false, call(codeDetailsLink, "exists"));

		// The workspace path of the user project's file resolves to that file itself, not to a
		// link.
		model = ((List<?>) step("resolveModelFiles", List.of("/models/m.uml"), target, false)).get(0);
		assertEquals("/models/m.uml", call(model, "getFullPath").toString());
		assertEquals(false, call(model, "isLinked"));
	}

	@Test
	public void existingSetupTakesPathsFromTheWorkspaceRoot() throws Exception {
		// With an existing setup and a null target, a relative path is read against the workspace
		// root.
		List<?> models = (List<?>) step("resolveModelFiles", List.of("models/m.uml"), null, true);
		assertEquals("/models/m.uml", call(models.get(0), "getFullPath").toString());

		try {
			step("resolveModelFiles", List.of("models/m.uml", "models/missing.uml"), null, true);
			fail();
		} catch (IllegalArgumentException e) {
			// Names the missing file by its resource string, L followed by its workspace path, and
			// names the workspace by its root location.
			assertEquals("The given model file 'L/models/missing.uml' is not located within the current workspace '"
					+ location(wsRoot) + "'.", e.getMessage());
		}
	}
}
