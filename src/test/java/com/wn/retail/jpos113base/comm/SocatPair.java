package com.wn.retail.jpos113base.comm;

import java.io.File;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

/**
 * Test helper, a class rule: a socat pseudo-terminal pair, the stand-in for a device and its
 * cable; a and b are the names of its two ends.
 */
class SocatPair extends ExternalResource {

	String a;
	String b;
	private File dir;
	private Process socat;

	@Override
	protected void before() throws Exception {
		dir = Files.createTempDirectory("tty").toFile();
		a = dir + "/a";
		b = dir + "/b";
		// With raw and echo=0, bytes pass through unchanged and nothing is echoed back; each link
		// names one pty end.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).inheritIO().start();
		// Waits up to 5 s (100 times 50 ms) for both links; if they never appear, the first open
		// in a test fails.
		for (int i = 0; i < 100 && !(new File(a).exists() && new File(b).exists()); i++)
			Thread.sleep(50);
	}

	/** reads from c until n bytes have come, each read waiting at most 1 s */
	static String readFully(Comm c, int n) throws CommException {
		byte[] buf = new byte[n];
		int got = 0;
		// A read may return fewer bytes than asked for, so it repeats until n have come.
		while (got < n)
			got += c.read(buf, got, n - got, 1000);
		return new String(buf, 0, got);
	}

	static void send(Comm c, String s) throws CommException {
		// Uses s.length() as the byte count, so s must hold only one-byte characters.
		c.write(s.getBytes(), 0, s.length(), 1000);
	}

	@Override
	protected void after() {
		socat.destroy();
		try {
			// Waits for socat to exit before the directory is deleted.
			socat.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		dir.delete();
	}
}
