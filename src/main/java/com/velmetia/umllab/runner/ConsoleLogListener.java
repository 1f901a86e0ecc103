/*
 * Echoes Eclipse log statuses to standard output as UTF-8 text. Each status gets one line with its
 * severity label and message, then its exception's stack trace, then its child statuses, each
 * level indented two spaces deeper. logging hands the status to the synchronized write, which
 * walks the whole tree through writeStatus and flushes once at the end, so trees logged from
 * different threads do not interleave. IOExceptions raised while writing are reported on standard
 * error instead of being propagated.
 */
package com.velmetia.umllab.runner;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.BundleException;

public class ConsoleLogListener implements ILogListener {

	private static final char SPACE = ' ';
	/**
	 * Falls back to "\n" when the system property is absent.
	 */
	private static final String lineSeparator;
	static {
		String lineSep = System.getProperty("line.separator");
		lineSeparator = (lineSep != null) ? lineSep : "\n";
	}

	private final BufferedWriter writer;
	
	public ConsoleLogListener() {
		BufferedWriter innerWriter = null; 
		try {
			// If UTF-8 is unsupported, the platform default encoding is used instead.
			innerWriter = new BufferedWriter(new OutputStreamWriter(System.out, "UTF-8"));
		} catch (final UnsupportedEncodingException e) {
			innerWriter = new BufferedWriter(new OutputStreamWriter(System.out));
		}
		writer = innerWriter;
	}
	
	public void logging(final IStatus status, final String plugin) {
		try {
			write(status);
		} catch (IOException e) {
			System.err.println("Error logging to the console.");
			e.printStackTrace(System.err);
		}
	}
	
	private synchronized void write(final IStatus status) throws IOException {
		
		writeStatus(0, status);
		
		try {
			writer.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Recursive: children go to indent + 2, so a grandchild of the root status starts at column 4.
	 * Stack trace lines reuse the owning status's indent.
	 */
	private void writeStatus(final int indent, final IStatus status) throws IOException {
		
		writeIndented(indent, severityLabel(status.getSeverity()));
		writer.append(SPACE);
		writer.append(status.getMessage());
		writer.append(lineSeparator);
		
		final Throwable exception = status.getException();
		if(exception != null) {
			writeLines(indent, stackTraceToString(exception));
		}
		
		final IStatus[] children = status.getChildren();
		if(children != null && children.length > 0) {
			final int nextIndent = indent + 2;
			for (final IStatus child : children) {
				writeStatus(nextIndent, child);
			}
		}
	}

	/**
	 * Most labels are padded to six characters so that messages line up. Any value other than the
	 * five IStatus constants throws IllegalStateException.
	 */
	private String severityLabel(final int severity) {
		switch(severity) {
			case IStatus.CANCEL: return "CANCEL";
			case IStatus.ERROR: return "ERROR ";
			case IStatus.INFO: return "INFO  ";
			case IStatus.OK: return "OK  ";
			case IStatus.WARNING: return "WARN  ";
		}
		throw new IllegalStateException("Unknown severity level: " + severity);
	}
	
	private void writeLines(final int indent, final String multiLineString) throws IOException {
		
		// StringTokenizer treats every character of the separator as a delimiter, so with "\r\n"
		// either character splits the text and empty lines are dropped.
		final StringTokenizer tokenizer = new StringTokenizer(multiLineString, lineSeparator);
		while(tokenizer.hasMoreTokens()) {
			writeIndented(indent, tokenizer.nextToken());
			writer.append(lineSeparator);
		}
	}

	private void writeIndented(final int indent, final String str) throws IOException {
		for (int i = 0; i < indent; i++) {
			writer.append(SPACE);
		}
		writer.append(str);
	}

	/**
	 * Prints the full trace. When findRootCause finds a nested cause, its trace is appended as a
	 * second "Root exception:" section.
	 */
	private String stackTraceToString(final Throwable e) {
		
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		
		e.printStackTrace(pw);
		final Throwable rootCause = findRootCause(e);
		if(rootCause != null) {
			pw.println("Root exception:");
			rootCause.printStackTrace(pw);
		}

		return sw.toString();
	}

	/**
	 * Follows BundleException nested exceptions and InvocationTargetException targets down to the
	 * deepest one. For example, an InvocationTargetException wrapping a BundleException that wraps
	 * an IOException yields the IOException. Returns null when t is neither kind or has nothing
	 * nested.
	 */
	private Throwable findRootCause(Throwable t) {
		
		Throwable result = null;
		
		if(t instanceof BundleException) {
			result = ((BundleException)t).getNestedException();
		}
		if(t instanceof InvocationTargetException) {
			result = ((InvocationTargetException)t).getTargetException();
		}
		
		if(result instanceof InvocationTargetException || result instanceof BundleException) {
			
			Throwable foundRootCause = findRootCause(result);
			
			if(foundRootCause != null)
				result = foundRootCause;
		}
		
		return result;
	}

	

}
