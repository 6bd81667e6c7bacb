/*
 * Checks that CommWithTrace passes its calls and errors on to the logger of its trace profile.
 * record attaches a collecting handler to the java.util.logging logger of that name, and the tests
 * then compare the collected "LEVEL message" lines. Each test uses its own profile name, so the
 * handlers of one test never see the other's lines.
 */
package com.wn.retail.jpos113base.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.ClassRule;
import org.junit.Test;

public class CommWithTraceTest implements CommConst {

	@ClassRule
	public static final SocatPair pair = new SocatPair();

	/** the messages that the logger of a trace profile receives, at FINE and above */
	private static List<String> record(String profile) {
		List<String> lines = new ArrayList<>();
		Logger l = Logger.getLogger(profile);
		// FINE lets the debug lines of calls through as well as the SEVERE error lines.
		l.setLevel(Level.FINE);
		l.addHandler(new Handler() {
			public void publish(LogRecord r) { lines.add(r.getLevel() + " " + r.getMessage()); }
			public void flush() { }
			public void close() { }
		});
		return lines;
	}

	@Test
	public void errorIsTracedAndRethrown() throws Exception {
		List<String> lines = record("test.trace.error");
		// An empty port name leaves the port unopened, so the next call throws COMM_E_OPENED and
		// is traced as SEVERE before it is rethrown.
		CommWithTrace c = new CommWithTrace("", "test.trace.error");
		CommException e = assertThrows(CommException.class, () -> c.getBaudRate());
		assertEquals(COMM_E_OPENED, e.getErrorCode());
		assertTrue(lines.toString(), lines.get(lines.size() - 1).startsWith("SEVERE throws CommException(errorCode = 1 = COMM_E_OPENED"));
	}

	@Test
	public void callsAreTracedAndClaimGetsTimeoutAndApplName() throws Exception {
		List<String> lines = record("test.trace.calls");
		CommWithTrace c = new CommWithTrace(pair.a, 1, "X", "test.trace.calls");
		// The claim records the application name passed to the constructor, read here through a
		// second handle on the same name.
		SemClaimer s = new SemClaimer("WN-COMM-" + pair.a);
		assertEquals("X", s.getApplName());
		s.close();
		c.write(new byte[] { 'A', 'B' }, 0, 2, 1000);
		assertTrue(lines.toString(), lines.contains("FINE write(buffer=(41 42 )=(AB),offset=0, len=2, timeout=1000) {"));
		assertTrue(lines.contains("FINE write() }->2"));

		long start = System.currentTimeMillis();
		// While c holds the port, this open waits out its 300 ms claim timeout and then fails as
		// busy.
		CommException e = assertThrows(CommException.class, () -> new CommWithTrace(pair.a, 300, "Y", "test.trace.calls"));
		assertEquals(COMM_E_BUSY, e.getErrorCode());
		assertTrue(System.currentTimeMillis() - start >= 290);
		c.close();
	}
}
