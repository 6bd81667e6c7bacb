/*
 * Tests Comm against a socat pseudo-terminal pair: before each test one Comm opens end a as the
 * port under test and a second Comm opens end b to play the device. After each test, whichever is
 * still open is closed, so every test starts with both ends freshly claimed. The tests cover the
 * port claim, serial parameters, data in both directions, the COM variants that return negative
 * codes instead of throwing, modem lines, break, clearError and the data event.
 */
package com.wn.retail.jpos113base.comm;

import static com.wn.retail.jpos113base.comm.SocatPair.readFully;
import static com.wn.retail.jpos113base.comm.SocatPair.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Comm on one end of a socat pair, with a second Comm on the other end as the device.
 */
public class CommTest implements CommConst {

	@ClassRule
	public static final SocatPair pair = new SocatPair();
	/**
	 * Port under test on end a; dev on end b reads what com writes and writes what com reads.
	 */
	private Comm com;
	private Comm dev;

	@Before
	public void open() throws Exception {
		com = new Comm(pair.a);
		dev = new Comm(pair.b);
	}

	@After
	public void close() throws Exception {
		// Guarded because some tests close com themselves, and a second close throws
		// COMM_E_OPENED.
		if (com.getIsOpened()) com.close();
		if (dev.getIsOpened()) dev.close();
	}

	/**
	 * Runs r, expects a CommException and hands back its error code so a test can compare one
	 * number.
	 */
	private static int errorCode(org.junit.function.ThrowingRunnable r) {
		return assertThrows(CommException.class, r).getErrorCode();
	}

	@Test
	public void openHoldsTheClaimUntilClose() throws Exception {
		assertTrue(com.getIsOpened());
		assertEquals(pair.a, com.getPortName());
		// While com holds the claim on a, a second Comm on the same name is refused as busy.
		assertEquals(COMM_E_BUSY, errorCode(() -> new Comm(pair.a)));
		com.close();
		assertEquals(COMM_E_OPENED, errorCode(() -> com.close()));
		// Reopening succeeds only because close released the claim.
		com = new Comm(pair.a);
		assertTrue(com.getIsOpened());
	}

	@Test
	public void openOfNoTtyFailsAndReleasesTheClaim() throws Exception {
		CommException e = assertThrows(CommException.class, () -> new Comm("/dev/null"));
		assertEquals(COMM_E_OPEN, e.getErrorCode());
		assertEquals(25, e.getNativeErrorCode()); // ENOTTY
		// The claim lives under "WN-COMM-" plus the port name; claiming it with timeout 0 succeeds
		// only if the failed open gave it back.
		SemClaimer s = new SemClaimer("WN-COMM-/dev/null");
		assertEquals(0, s.claim(0, "test"));
		s.close();
	}

	@Test
	public void serialParametersAreReadBack() throws Exception {
		com.setSerialPortParams(256000, Comm.DATABITS_7, Comm.STOPBITS_1_2, Comm.PARITY_MARK,
				Comm.FLOWCONTROL_RTSCTS_IN | Comm.FLOWCONTROL_XONXOFF_OUT);
		assertEquals(256000, com.getBaudRate());
		assertEquals(7, com.getDataBits());
		assertEquals(Comm.STOPBITS_1_2, com.getStopBits());
		assertEquals(Comm.PARITY_MARK, com.getParity());
		// 9 is what comes back for FLOWCONTROL_RTSCTS_IN combined with FLOWCONTROL_XONXOFF_OUT.
		assertEquals(9, com.getFlowControlMode());
		// an unknown code fails and leaves the parameters as they were
		assertEquals(COMM_E_NERROR, errorCode(() -> com.setSerialPortParams(9600, 9, 1, 1, 0)));
		assertEquals(256000, com.getBaudRate());
	}

	@Test
	public void bytesGoBothWays() throws Exception {
		send(com, "hello");
		assertEquals(0, com.flush(1000));
		assertEquals("hello", readFully(dev, 5));
		send(dev, "world");
		assertEquals("world", readFully(com, 5));
		// Offset 2 plus length 3 runs past the 4-byte buffer, so the call fails with COMM_E_PARAM
		// before touching the port.
		assertEquals(COMM_E_PARAM, errorCode(() -> com.read(new byte[4], 2, 3, 100)));
		// A Comm built on an empty name is never opened, so write fails with COMM_E_OPENED.
		assertEquals(COMM_E_OPENED, errorCode(() -> new Comm("").write(new byte[1], 0, 1, 100)));
	}

	@Test
	public void readWithNothingSentTimesOut() {
		long start = System.currentTimeMillis();
		assertEquals(COMM_E_TIMEOUT, errorCode(() -> com.read(new byte[4], 0, 4, 300)));
		// 290 rather than 300 leaves room for coarse clock ticks.
		assertTrue(System.currentTimeMillis() - start >= 290);
	}

	@Test
	public void comMethodsGiveNegativeCodes() throws Exception {
		byte[] buf = new byte[8];
		assertEquals(3, com.writeCOM("abc".getBytes(), 0, 3, 1000));
		assertEquals(0, com.flushCOM(1000));
		assertEquals("abc", readFully(dev, 3));
		send(dev, "xyz");
		// Gives "xyz" time to arrive, so a single readCOM gets all three bytes.
		Thread.sleep(100);
		// Offset 2 with room for 6 fits the 8-byte buffer; the call returns the 3 bytes available.
		assertEquals(3, com.readCOM(buf, 2, 6, 1000));
		assertEquals("xyz", new String(buf, 2, 3));
		// Nothing is left to read, so readCOM returns the negated timeout code instead of
		// throwing.
		assertEquals(-COMM_E_TIMEOUT, com.readCOM(buf, 0, 8, 100));
		assertEquals(-COMM_E_PARAM, com.readCOM(buf, 4, 8, 100));
		com.close();
		assertEquals(-COMM_E_OPENED, com.writeCOM(buf, 0, 1, 100));
		assertEquals(-COMM_E_OPENED, com.flushCOM(100));
	}

	@Test
	public void modemLines() throws Exception {
		com.setDTR(true);
		com.setRTS(true);
		assertTrue(com.getDTR());
		assertTrue(com.getRTS());
		com.setDTR(false);
		assertFalse(com.getDTR());
		assertTrue(com.getRTS());
		// The pseudo-terminal reports none of the four incoming lines as set.
		assertFalse(com.getCTS() || com.getDSR() || com.getRI() || com.getCD());
	}

	@Test
	public void writeUnderRtsCtsOutFailsWhileCtsIsLow() throws Exception {
		com.setSerialPortParams(9600, 8, Comm.STOPBITS_1, Comm.PARITY_NONE, Comm.FLOWCONTROL_RTSCTS_OUT);
		// With RTS/CTS output flow control and CTS never raised, write fails with COMM_E_NERROR.
		assertEquals(COMM_E_NERROR, errorCode(() -> send(com, "x")));
		assertEquals(-COMM_E_NERROR, com.writeCOM(new byte[1], 0, 1, 100));
		// The device timing out shows that the refused bytes never reached it.
		assertEquals(COMM_E_TIMEOUT, errorCode(() -> dev.read(new byte[1], 0, 1, 200)));
	}

	@Test
	public void clearErrorDiscardsUnreadInput() throws Exception {
		send(dev, "stale");
		// Waits so "stale" is already in com's input before clearError discards it.
		Thread.sleep(200);
		assertFalse(com.getOverrunError() || com.getParityError() || com.getFramingError() || com.getBreakInterrupt());
		com.clearError();
		assertEquals(COMM_E_TIMEOUT, errorCode(() -> com.read(new byte[8], 0, 8, 200)));
	}

	@Test
	public void sendBreakHoldsTheLine() throws Exception {
		long start = System.currentTimeMillis();
		com.sendBreak(200);
		// sendBreak blocks for about the given duration.
		assertTrue(System.currentTimeMillis() - start >= 190);
		assertEquals(COMM_E_OPENED, errorCode(() -> new Comm("").sendBreak(10)));
	}

	@Test
	public void waitForCommEventReportsData() throws Exception {
		// With no data sent, the wait ends with COMM_E_TIMEOUT; one byte then ends it with
		// WAIT_DATA_AVAILABLE.
		assertEquals(COMM_E_TIMEOUT, errorCode(() -> com.waitForCommEvent(200)));
		send(dev, "!");
		assertEquals(Comm.WAIT_DATA_AVAILABLE, com.waitForCommEvent(1000));
	}
}
