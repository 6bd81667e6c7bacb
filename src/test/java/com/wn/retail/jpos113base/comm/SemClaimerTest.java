/*
 * Tests SemClaimer on named claims between two handles, its console program fed from a scripted
 * stdin, and DebugPrint with and without the native library. The no-library case runs this class's
 * main in a child JVM whose library path points nowhere and checks the line it prints.
 */
package com.wn.retail.jpos113base.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SemClaimerTest {

	@Test
	public void secondClaimerWaitsForRelease() throws Exception {
		SemClaimer first = new SemClaimer("test/claim");
		SemClaimer second = new SemClaimer("test/claim");
		assertEquals(0, first.claim(0, "first"));
		// While first holds the claim, second gets a negative result after waiting 100 ms.
		assertTrue(second.claim(100, "second") < 0);
		// A refused claimer still sees the holder's application name.
		assertEquals("first", second.getApplName());
		assertEquals(0, first.release());
		assertEquals(0, second.claim(100, "second"));
		assertEquals("second", first.getApplName());
		assertEquals("test/claim", second.getSemName());
		assertEquals(0, second.close());
		assertEquals(0, first.close());
		// Closing a handle a second time gives a negative result.
		assertTrue(first.close() < 0);
	}

	@Test
	public void consoleProgram() throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			// Scripted input opens, claims with timeout 100 for "app", gets, releases, closes and
			// quits; stdin and stdout are restored in finally.
			System.setIn(new ByteArrayInputStream("o test.console\nc 100 app\ng\nr\ncl\nq\n".getBytes()));
			System.setOut(new PrintStream(buf, true));
			SemClaimer.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String s = buf.toString();
		assertTrue(s, s.contains("opening 'test.console':\nnative handle is "));
		assertTrue(s, s.contains("claiming with timeout =100, appleName=app\nreturns 0"));
		assertTrue(s, s.contains("name is test.console, Appl name is app"));
		assertTrue(s, s.contains("releasing :\nreturns 0"));
		assertTrue(s, s.contains("closeing  \nreturns 0"));
		assertTrue(s, s.endsWith("bye, bye\n"));
	}

	@Test
	public void debugPrintReachesTheNativeLibrary() {
		assertEquals(0, new DebugPrint().debugPrint(SemClaimer.DEBUG_PROF_COMM, SemClaimer.DEBUG_DEVCAT_SCANNER, "test"));
	}

	@Test
	public void debugPrintWithoutNativeLibraryGivesMinusOne() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// A child JVM with the same class path but an empty library location, so the native
		// library cannot be loaded.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Djava.library.path=/nonexistent",
				SemClaimerTest.class.getName()).redirectErrorStream(true).start();
		String s = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		assertTrue(s, s.endsWith("debugPrint=-1\n"));
	}

	/**
	 * Entry point of the child JVM, printing what debugPrint returns there.
	 */
	public static void main(String[] args) {
		System.out.println("debugPrint=" + new DebugPrint().debugPrint(1, 1, "test"));
	}
}
