/*
 * Manages a named semaphore implemented in native code. A static initializer picks a native
 * library name from the os.arch property and loads it. The constructor opens the semaphore by name
 * through Nopen and keeps the non-negative result as the handle. The instance natives then claim,
 * release, query and close that semaphore. main is a console loop that reads commands from
 * standard input to drive these calls by hand, and every command except open needs an earlier
 * successful open.
 */
package com.wn.retail.jpos113base.comm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Class to realize a claiming semaphore among other JVM/Appls in the same OS.
 *
 */
public class SemClaimer {

	public static final String SVN_REVISION = "$Revision: 13745 $";
	public static final String SVN_DATE = "$LastChangedDate:: 2013-11-27 11:40:26#$";



	/**
	 * Set from the Nopen result only after that result is checked to be non-negative, so -1 here
	 * means no handle has been stored yet.
	 */
	protected int nativeHandle = -1;
	protected int nativePID = -1;
	/**
	 * Becomes true only if loadLibrary returns normally; while it is false, calling any of the
	 * native methods throws UnsatisfiedLinkError.
	 */
	public static boolean nativeLibLoaded = false;

	/**
	 * The profile values are distinct powers of two, so they can be ORed together into a mask.
	 */
	static final int DEBUG_PROF_NATIVE = 0x01;
	static final int DEBUG_PROF_COMM = 0x02;
	static final int DEBUG_PROF_DCAL  = 0x04;
	static final int DEBUG_PROF_DS = 0x08;
	static final int DEBUG_PROF_DC = 0x10;

	/**
	 * The device categories are sequential codes rather than bit flags, so they cannot be combined
	 * bitwise the way the profile values can.
	 */
	static final int DEBUG_DEVCAT_BUMPBAR = 0x01;
	static final int DEBUG_DEVCAT_CASHCHANGER = 0x02;
	static final int DEBUG_DEVCAT_CASHDRAWER = 0x03;
	static final int DEBUG_DEVCAT_CAT = 0x04;
	static final int DEBUG_DEVCAT_COINDISPENSER = 0x05;
	static final int DEBUG_DEVCAT_FISCALPRINTER = 0x06;
	static final int DEBUG_DEVCAT_HARDTOTALS = 0x07;
	static final int DEBUG_DEVCAT_KEYLOCK = 0x08;
	static final int DEBUG_DEVCAT_LINEDISPLAY = 0x09;
	static final int DEBUG_DEVCAT_MICR = 0x0a;
	static final int DEBUG_DEVCAT_MSR = 0x0b;
	static final int DEBUG_DEVCAT_PINPAD = 0x0c;
	static final int DEBUG_DEVCAT_POINTCARDRW = 0x0d;
	static final int DEBUG_DEVCAT_POSKEYBOARD = 0x0e;
	static final int DEBUG_DEVCAT_POSPOWER = 0x0f;
	static final int DEBUG_DEVCAT_POSPRINTER = 0x10;
	static final int DEBUG_DEVCAT_ROD = 0x11;
	static final int DEBUG_DEVCAT_SCALE = 0x12;
	static final int DEBUG_DEVCAT_SCANNER = 0x13;
	static final int DEBUG_DEVCAT_SIGNATURECAPTURE = 0x14;
	static final int DEBUG_DEVCAT_TONEINDICATOR = 0x15;

	
	public static String archDataModel;

	static {
		String LibraryName = "";
		// Only the exact value "amd64" selects the _x64 library name; every other architecture
		// string gets the plain name.
		archDataModel = System.getProperty("os.arch");
		if(archDataModel.equals("amd64"))
	     {
			LibraryName ="WNJPosComm2Java_x64";
	     }
		else
	     { 
				LibraryName ="WNJPosComm2Java";
		}
		                       
		// Load failures are only printed, so class initialisation still completes and
		// nativeLibLoaded stays false.
		try {
		      System.loadLibrary(LibraryName);
		      nativeLibLoaded = true;
		} catch(SecurityException se) {
			System.out.println("SecurityException : " + archDataModel +
					" model - cannot load library "+ LibraryName+", "+ se.getMessage());
		} catch(UnsatisfiedLinkError ule) {
			System.out.println("UnsatisfiedLinkError : " + archDataModel +
					" model - cannot load library "+LibraryName+", "+ ule.getMessage());
		}
	}



	/**
	 * constructor.
	 */
	public SemClaimer( String semName) throws Exception {
		// A negative return from Nopen is treated as failure, and its code is carried in the
		// exception message; nativeHandle is assigned only on success.
		int ret = Nopen(semName);
		if (ret < 0) {
			throw new Exception("ERR "+ret+": open error on javapos sem-claimer");
		}
		nativeHandle = ret;
	}

	/**
	 * Open sem
	 */
	private native int Nopen(String semName);

	/**
	 * close sem
	 */
	public native int close();

	/**
	 * get name of opened sem
	 */
	public native String getSemName();

	/**
	 * get applName of opened sem
	 */
	public native String getApplName();

	/**
	 * claim semaphore
	 */
	public native int claim(int timeout, String applName);

	/**
	 * release semaphore
	 */
	public native int release();

	/**
	 * prints a debug text.
	 */
	protected static native int NdebugPrint(int level, int category, String message);


    /**
     * main code for a debug purposes..
     */
	static public void main(String[] argv) {
		SemClaimer Me = null;
		int ret = 0;

		System.out.println("TEST program for JavaPOS claimer \n");
		BufferedReader bIn =  new BufferedReader(new InputStreamReader(System.in));
		while(true) {
			int iarg1 = 0;
			System.out.println("OK>");
			String line = null;
			try {
				line = bIn.readLine();
			} catch (IOException ioe) {
				System.exit(-1);
			}
			if (line == null) return; // end of input

			// Up to four whitespace-separated tokens are read; any missing token stays an empty
			// string.
			StringTokenizer st = new StringTokenizer(line," \t \n\r");
			String cmd = "";
			if (st.hasMoreTokens()) cmd = st.nextToken();
			String arg1 = "";
			if (st.hasMoreTokens()) arg1 = st.nextToken();
			String arg2 = "";
			if (st.hasMoreTokens()) arg2 = st.nextToken();
			String arg3 = "";
			if (st.hasMoreTokens()) arg3 = st.nextToken();

			iarg1 = 0;
			try {
				// Integer.decode accepts decimal, 0x hex or leading-zero octal. An empty or
				// non-numeric argument leaves 0, so "c abc" claims with timeout 0.
				iarg1 = Integer.decode(arg1).intValue();
			} catch(NumberFormatException e) {
			}

			if (cmd.equals("q"))  {
				System.out.println("bye, bye");
				return;
			}
			if (cmd.equals("?"))  {
				System.out.println("JavaPOS claim Test test program:");
				System.out.println("q             : quit program");
				System.out.println("o    <name>   : open a claim-semaphore with name ");
				System.out.println("cl            : close claim-semaphore");
				System.out.println("g             : get name and appl name of claim-semaphore");
				System.out.println("c          <timeout> <applname>  : claim claim-semaphore");
				System.out.println("r            : release claim-semaphore");
				System.out.println("OK>");
				continue;
			}


			// Commands are matched by prefix, so "open" also opens. Opening again replaces Me
			// without closing the earlier semaphore.
			if (cmd.startsWith("o")) {
				System.out.println("opening '"+arg1+"':");
				try {
					Me = new SemClaimer(arg1);       
					System.out.println("native handle is "+Me.nativeHandle);
				} catch (Exception e) {
					System.out.println("ERR: "+e.getMessage());
				}	
				continue;
			}

			// Stops claim, get, release and close from dereferencing a null Me before any open has
			// succeeded.
			if (Me == null && (cmd.startsWith("c") || cmd.startsWith("g") || cmd.startsWith("r"))) {
				System.out.println("ERR: no claim-semaphore opened");
				continue;
			}

			// This test must come before the plain "c" test, because "cl" also starts with "c" and
			// would otherwise be run as a claim.
			if (cmd.startsWith("cl")) {
				System.out.println("closeing  ");
				ret = Me.close();
				System.out.println("returns "+ret);
				continue;
			}

			if (cmd.startsWith("g")) {
				System.out.println("name is "+Me.getSemName()+ ", Appl name is "+Me.getApplName());
				continue;
			}

			if (cmd.startsWith("c")) {
				System.out.println("claiming with timeout ="+iarg1+", appleName="+arg2);
				ret=Me.claim(iarg1, arg2);
				System.out.println("returns "+ret);
				continue;
			}

			if (cmd.startsWith("r")) {
				System.out.println("releasing :");
				ret=Me.release();
				System.out.println("returns "+ret);
				continue;
			}

		}// while cmd != q

	}//debug


}
