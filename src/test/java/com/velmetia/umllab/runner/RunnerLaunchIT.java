/*
 * Launches the assembled runtime as a child Java process through the Equinox launcher jar, then
 * checks its exit code and its combined output. Each run gets a new configuration folder holding a
 * copy of config.ini and a new workspace, so runs share no state. The cases cover argument
 * parsing, the required-version check and the licence refusal, and every one expects exit code 13.
 */
package com.velmetia.umllab.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the assembled runtime as users do: the Equinox launcher in a child process.
 */
public class RunnerLaunchIT {

	/**
	 * Resolved against the working directory, so the tests must run from the module root after the
	 * runtime is assembled.
	 */
	private static final File PLUGINS = new File("target/runtime/plugins");
	private static final String LICENSE_MESSAGE = "requires a UML Lab Customized Edition license.";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Runs the runner on a fresh workspace and returns its exit code and everything it printed.
	 */
	private String run(String... args) throws IOException, InterruptedException {
		// The launcher's version is part of its file name, so the first match is taken. An empty
		// folder makes this throw ArrayIndexOutOfBoundsException, and a missing one a
		// NullPointerException.
		File launcher = PLUGINS.listFiles((dir, name) -> name.startsWith("org.eclipse.equinox.launcher-"))[0];
		File configuration = temp.newFolder();
		// Copied so that whatever the framework writes to its configuration area lands in the
		// temporary folder and not in the runtime.
		Files.copy(new File(PLUGINS, "../configuration/config.ini").toPath(), new File(configuration, "config.ini").toPath());
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", launcher.getPath(),
				"-configuration", configuration.getPath(), "-data", temp.newFolder().getPath(),
				"-application", "com.velmetia.umllab.runner.application"));
		command.addAll(Arrays.asList(args));
		// Standard error is merged into standard output, so messages from both streams end up in
		// one string.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a full pipe buffer cannot stall the
		// child.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// For example "13\n" followed by the output, which is why tests check the exit code with
		// startsWith.
		return process.waitFor() + "\n" + output;
	}

	private String model() throws IOException {
		// newFile fails if the name already exists, so each test may call this only once.
		return temp.newFile("model.uml").getAbsolutePath();
	}

	private String target() {
		// Only a path; the directory is not created, so the first test can check that nothing was
		// written there.
		return new File(temp.getRoot(), "out").getAbsolutePath();
	}

	@Test
	public void validArgumentsStopAtTheLicenceWithTheWorkspaceUntouched() throws Exception {
		String output = run("-model", "1", model(), "-targetDirectory", target());

		assertTrue(output, output.startsWith("13\n"));
		assertTrue(output, output.contains("INFO   Parsing given configuration parameters.\n"));
		assertTrue(output, output.contains("INFO   Invoking UML Lab Runner Application without explicit version requirement."));
		assertTrue(output, output.contains("com.velmetia.obf.kh.b: The UML Lab command line client " + LICENSE_MESSAGE));
		// No "Creating" line and no target folder show that the licence refusal came before any
		// workspace change.
		assertFalse(output, output.contains("Creating"));
		assertFalse(new File(target()).exists());
	}

	@Test
	public void argumentRulesAreEnforced() throws Exception {
		String model = model();
		// Each row holds the expected message followed by the arguments; copyOfRange drops the
		// message before the run.
		String[][] cases = {
				{ "Did not understand the following parameter(s): 'extra', '-targetDirectory'",
						"-model", "1", model, "extra", "-targetDirectory" },
				{ "Missing parameter 'model'.", "-targetDirectory", target() },
				{ "Missing parameter 'targetDirectory'.", "-model", "1", model },
				{ "The parameter 'targetDirectory' must to absolute.", "-model", "1", model, "-targetDirectory", "out" },
		};
		for(String[] c : cases) {
			String output = run(Arrays.copyOfRange(c, 1, c.length));
			assertTrue(output, output.startsWith("13\n"));
			assertTrue(output, output.contains(c[0]));
			// An argument error must end the run before the licence check is reached.
			assertFalse(output, output.contains(LICENSE_MESSAGE));
		}
	}

	/**
	 * The stand-in host bundle com.velmetia.umllab.api has version 1.0.0.
	 */
	@Test
	public void requiredVersionMustMatchTheHost() throws Exception {
		String model = model();
		// "v1.0.0.qualifier" passes the version check and gets as far as the licence refusal.
		String[][] cases = {
				{ "Version mismatch: Version '1.1.0' required, but this is UML Lab '1.0.0'.", "1.1.0" },
				{ LICENSE_MESSAGE, "v1.0.0.qualifier" },
				{ "Cannot parse given version string 'one'.", "one" },
		};
		for(String[] c : cases) {
			String output = run("-model", "1", model, "-targetDirectory", target(), "-requiredVersion", c[1]);
			assertTrue(output, output.startsWith("13\n"));
			assertTrue(output, output.contains(c[0]));
			// Once -requiredVersion is given, the log line about a missing version requirement
			// must not appear.
			assertFalse(output, output.contains("without explicit version requirement"));
		}
	}
}
