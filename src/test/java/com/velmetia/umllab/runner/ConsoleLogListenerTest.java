/*
 * Checks the text that ConsoleLogListener prints for a status tree by capturing System.out around
 * one logging call. Each test builds Status or MultiStatus objects, passes them through log and
 * compares the captured string. Together the tests fix the severity labels, two spaces of indent
 * per nesting level, exception traces indented like their status, and a root-exception section
 * only for nested BundleException and InvocationTargetException chains. An unknown severity makes
 * the listener throw IllegalStateException.
 */
package com.velmetia.umllab.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.junit.Test;
import org.osgi.framework.BundleException;

public class ConsoleLogListenerTest {

	private static final String ID = "test";

	/**
	 * The listener writes to the System.out it finds when it is created.
	 */
	private static String log(IStatus status) {
		// The old stream is restored in finally, so a listener that throws cannot leave System.out
		// pointing at the buffer for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			new ConsoleLogListener().logging(status, ID);
		} finally {
			System.setOut(out);
		}
		// The PrintStream writes in the default charset, which agrees with UTF-8 for the plain
		// ASCII text compared here.
		return buffer.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void severitiesAreLabelledAndChildrenIndented() {
		MultiStatus child = new MultiStatus(ID, 0, "child", null);
		child.add(new Status(IStatus.WARNING, ID, "grandchild"));
		MultiStatus root = new MultiStatus(ID, 0, "root", null);
		root.add(child);
		root.add(new Status(IStatus.INFO, ID, "info"));

		// The 0 passed to MultiStatus is its code. add raises a MultiStatus to the highest
		// severity among its children, so root and child both print WARN, taken from the
		// grandchild.
		assertEquals("WARN   root\n  WARN   child\n    WARN   grandchild\n  INFO   info\n", log(root));
		assertEquals("ERROR  failed\n", log(new Status(IStatus.ERROR, ID, "failed")));
		assertEquals("CANCEL stopped\n", log(new Status(IStatus.CANCEL, ID, "stopped")));
		// OK is followed by three spaces; the other labels fill seven columns.
		assertEquals("OK   fine\n", log(new Status(IStatus.OK, ID, "fine")));
	}

	@Test
	public void exceptionTraceIsIndentedWithItsStatus() {
		MultiStatus root = new MultiStatus(ID, 0, "root", null);
		root.add(new Status(IStatus.ERROR, ID, "failed", new IllegalStateException("broken")));

		String[] lines = log(root).split("\n");
		// lines[0] holds the root. The child status and its trace share the two-space indent, and
		// each frame keeps its own tab after it.
		assertEquals("  ERROR  failed", lines[1]);
		assertEquals("  java.lang.IllegalStateException: broken", lines[2]);
		assertTrue(lines[3].startsWith("  \tat "));
		// An exception without such a chain gets no separate root section.
		assertFalse(String.join("\n", lines).contains("Root exception:"));
	}

	@Test
	public void nestedBundleAndInvocationExceptionsShowTheirRoot() {
		Exception root = new IllegalArgumentException("the root");
		Exception nested = new BundleException("outer", new InvocationTargetException(new BundleException("inner", root)));

		String output = log(new Status(IStatus.ERROR, ID, "failed", nested));
		// Takes the text after the heading. The chain of BundleException,
		// InvocationTargetException and BundleException is followed down to the
		// IllegalArgumentException.
		String rootSection = output.substring(output.indexOf("Root exception:\n") + "Root exception:\n".length());
		assertTrue(rootSection.startsWith("java.lang.IllegalArgumentException: the root\n"));

		// Other exceptions are not unwrapped: their cause only shows in the trace itself.
		String plain = log(new Status(IStatus.ERROR, ID, "failed", new RuntimeException(root)));
		assertFalse(plain.contains("Root exception:"));
	}

	@Test(expected = IllegalStateException.class)
	public void unknownSeverityIsRefused() {
		log(new Status(IStatus.INFO, ID, "odd") {
			@Override
			public int getSeverity() {
				// 3 matches none of the IStatus constants OK 0, INFO 1, WARNING 2, ERROR 4 and
				// CANCEL 8.
				return 3;
			}
		});
	}
}
