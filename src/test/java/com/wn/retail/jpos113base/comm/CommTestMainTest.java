/*
 * Drives the button handlers of the CommTestMain test program directly, with the program on end a
 * of a socat pair and a Comm on end b as the device. Each test builds the program in a fresh frame
 * and checks results against the text rows in its list vListe. log first lets the event thread
 * catch up, and awaitLog polls for rows that an asynchronous read produces. Teardown stops the
 * read thread, closes the port and releases the device end and the frame.
 */
package com.wn.retail.jpos113base.comm;

import static com.wn.retail.jpos113base.comm.SocatPair.readFully;
import static com.wn.retail.jpos113base.comm.SocatPair.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The test program's own handlers on one end of a socat pair, with a Comm on the other end as the
 * device.
 */
public class CommTestMainTest {

	/**
	 * Properties file in the working directory where btn_exit saves the write list and build reads
	 * it back.
	 */
	private static final File WRITE_LIST = new File("com.wn.retail.jpos.comm.commtestmain.properties");
	@ClassRule
	public static final SocatPair pair = new SocatPair();
	private JFrame frame;
	private CommTestMain prg;
	private Comm dev;

	/** builds the program in a frame as main does, without main's exit on close */
	private CommTestMain build() {
		frame = new JFrame();
		CommTestMain p = new CommTestMain(frame);
		// Points the program at end a before build.
		p.openName = pair.a;
		p.build();
		frame.getContentPane().add("Center", p);
		return p;
	}

	@Before
	public void open() throws Exception {
		prg = build();
		dev = new Comm(pair.b);
	}

	@After
	public void close() throws Exception {
		// The read thread is switched off before btn_close so that teardown closes a port with no
		// wait pending on it.
		prg.chkboxActivateReadThread.setSelected(false);
		prg.btn_close();
		dev.close();
		frame.dispose();
	}

	private String log() throws Exception {
		// The event queue runs tasks in order, so once this empty task has run, every row queued
		// before it is in the list.
		SwingUtilities.invokeAndWait(() -> { }); // the rows handed on to the event thread
		StringBuilder sb = new StringBuilder();
		for (Object o : prg.vListe.toArray())
			sb.append(((CommTestMain.clListItem) o).text).append('\n');
		return sb.toString();
	}

	/** waits up to 5 s for the list to hold s */
	private void awaitLog(String s) throws Exception {
		for (int i = 0; i < 100 && !log().contains(s); i++)
			Thread.sleep(50);
		// After the last poll, the assertion message carries the whole log so a failure shows what
		// arrived.
		assertTrue(log(), log().contains(s));
	}

	@Test
	public void openSecondOpenAndClose() throws Exception {
		prg.btn_open();
		assertTrue(log(), log().contains("open(\"" + pair.a + "\") was ok"));
		prg.btn_open();
		// The program's second open hits the claim its first open holds.
		assertTrue(log(), log().contains("ERROR: cannot open COM: , msg=cannot open port '" + pair.a + "', semClaimer resource busy, err=5"));
		prg.btn_close();
		assertTrue(log(), log().endsWith("close() was ok \n"));
		// Opening end a here succeeds only if btn_close released the claim.
		new Comm(pair.a).close();
	}

	@Test
	public void writeEscapesAndWriteList() throws Exception {
		prg.btn_open();
		// Escapes \x41 and \r in the entry become the bytes 'A' and CR, so 4 bytes go out.
		prg.cmbWriteContent.setSelectedItem("\\x41BC\\r");
		prg.btn_write();
		assertTrue(log(), log().contains("write() was ok, 4 bytes written."));
		assertEquals("ABC\r", readFully(dev, 4));
		// A line that was written is kept in the write list, and btn_removeWriteLine takes it out
		// again.
		assertTrue(prg.vWriteContent.contains("\\x41BC\\r"));
		prg.btn_removeWriteLine();
		assertFalse(prg.vWriteContent.contains("\\x41BC\\r"));
	}

	@Test
	public void readWithTwoTimeouts() throws Exception {
		prg.btn_open();
		prg.txtRead1stByteTimeout.setText("3000");
		prg.txtReadNextBytesTimeout.setText("500");
		prg.btn_read();
		// "ab" arrives within the 3000 ms first-byte timeout and "cd" 200 ms later, inside the 500
		// ms next-bytes timeout, so one read returns all four bytes.
		Thread.sleep(200);
		send(dev, "ab");
		Thread.sleep(200);
		send(dev, "cd");
		awaitLog("read() was ok, # of received bytes=4\nread   data: x61 x62 x63 x64\nread   data:\"abcd\"");
		// With a 200 ms first-byte timeout and nothing sent, the second read fails with a timeout.
		prg.txtRead1stByteTimeout.setText("200");
		prg.btn_read();
		awaitLog("ERROR: cannot read COM: , msg=cannot read from port,TIMEOUT");
		assertTrue(log().contains("err=12, native err=21"));
	}

	@Test
	public void setSerialParamThenGetProps() throws Exception {
		prg.btn_open();
		prg.chcBaudrate.setSelectedItem("19200");
		prg.chcDataBits.setSelectedItem("7");
		prg.chcParity.setSelectedItem("EVEN");
		prg.chkboxCTSin.setSelected(true);
		prg.chkboxXONout.setSelected(true);
		prg.btn_SetSerial();
		assertTrue(log(), log().contains("setSerialParam() was ok"));
		prg.btn_getProps();
		assertTrue(log(), log().contains("Baudrate = 19200, dataBits = 7, stopBits = 1, parity = 3, flowControl = 9"));
	}

	@Test
	public void lineBoxesClearErrorAndBreak() throws Exception {
		prg.btn_open();
		prg.chkboxRTS.setSelected(true);
		// The assertions show the first field following RTS and the third following DTR.
		assertEquals("1.. 0.. 0.. 0.. 0..", prg.lblLineStatus.getText());
		prg.chkboxDTR.setSelected(true);
		prg.chkboxRTS.setSelected(false);
		assertEquals("0.. 0.. 1.. 0.. 0..", prg.lblLineStatus.getText());
		prg.btn_clearError();
		assertTrue(log(), log().contains("OverrunError    = false\nParityError     = false\nFramingError    = false\n"
				+ "BreakInterrupt  = false\ncalling clearError:\nclearError() was ok"));
		prg.txtBreakTimeout.setText("50");
		prg.btn_break();
		assertTrue(log(), log().contains("break() was ok"));
	}

	@Test
	public void asyncReadThreadLogsIncomingData() throws Exception {
		prg.btn_open();
		prg.chkboxActivateReadThread.setSelected(true);
		// The read thread logs asynchronously, so the test waits for its rows instead of checking
		// once.
		awaitLog("........waitForCommEvent(wForEventTimeout=20000");
		send(dev, "ping");
		awaitLog("........waitForCommEvent: DATA_AVAIL \n........read   data: x70 x69 x6e x67\n........read   data:\"ping\"");
		prg.btn_close();
		// Closing the port ends the read thread, which logs its end.
		awaitLog("........MSG: async Wait Thread ends.");
	}

	@Test
	public void exitSavesTheWriteListForTheNextStart() throws Exception {
		try {
			prg.cmbWriteContent.addItem("\\x55saved");
			prg.btn_exit();
			assertTrue(Files.readAllLines(WRITE_LIST.toPath()).contains("cmd.write=\\x55saved"));
			// A second program built after exit reads the saved file and starts with the same
			// write list.
			CommTestMain next = build();
			assertEquals(prg.vWriteContent, next.vWriteContent);
		} finally {
			// Deleted in all cases so that later tests start with no saved list.
			WRITE_LIST.delete();
		}
	}

	@Test
	public void appletStartAsItsHostDoesIt() throws Exception {
		// The no-argument constructor with init and start follows the applet life cycle; the name
		// field then defaults to "COM1", and the program sits as one child component.
		prg = new CommTestMain();
		prg.init();
		prg.start();
		assertEquals("COM1", prg.txtOpenName.getText());
		assertEquals(1, prg.getComponentCount());
		prg.txtOpenName.setText(pair.a);
		prg.btn_open();
		assertTrue(log(), log().contains("open(\"" + pair.a + "\") was ok"));
		prg.stop();
		// stop leaves the program disabled.
		assertFalse(prg.isEnabled());
		prg.destroy();
	}

	@Test
	public void actionBeforeOpenLogsAnError() throws Exception {
		prg.btn_getProps();
		// Any port action before open logs an error rather than throwing.
		assertTrue(log(), log().contains("ERROR: cannot get props COM: , msg=port not yet opened., err=1, native err=0"));
	}
}
