/*
 * Comm drives a serial port through a JNI library and guards each port with a named cross-process
 * claim. The static block loads the library that matches the CPU architecture. The constructor
 * first claims a SemClaimer named after the port, then opens the port natively and keeps the
 * returned handle. Each port operation checks isOpened, calls one native N* method with that
 * handle and turns a negative result into a CommException whose native code is the negated result;
 * -21 becomes COMM_E_TIMEOUT. The *COM variants return negated CommConst codes instead of
 * throwing. The cached flowControl value links the parameter setters to write's CTS check.
 */
package com.wn.retail.jpos113base.comm;

/**
 * Class to access the internally used lower level library
 * for accessing the serial com port via native instances.
 */
public class Comm implements IComm, CommConst {

    /** <tt> {@value} </tt> */
    public static final String SVN_REVISION = "$Revision: 18318 $";
    /** <tt> {@value} </tt> */
    public static final String SVN_DATE = "$LastChangedDate:: 2014-10-10 12:00:13#$"; //$NON-NLS-1$

    /**
     * Data bit values are the literal bit counts, so 8 means eight data bits.
     */
    public final static int DATABITS_5 = 5;
    public final static int DATABITS_6 = 6;
    public final static int DATABITS_7 = 7;
    public final static int DATABITS_8 = 8;

    /**
     * Stop bit selectors; STOPBITS_1_2 is encoded as 3, so these are codes rather than counts.
     */
    public final static int STOPBITS_1 = 1;
    public final static int STOPBITS_2 = 2;
    public final static int STOPBITS_1_2 = 3;

    /**
     * Parity selectors start at 1, so 0 is not a valid parity code here.
     */
    public final static int PARITY_NONE = 1;
    public final static int PARITY_ODD = 2;
    public final static int PARITY_EVEN = 3;
    public final static int PARITY_MARK = 4;
    public final static int PARITY_SPACE = 5;

    /**
     * Flow control values are single bits that can be ORed together, e.g. FLOWCONTROL_RTSCTS_IN |
     * FLOWCONTROL_RTSCTS_OUT = 3; write and writeCOM test only the RTSCTS_OUT bit.
     */
    public final static int FLOWCONTROL_NONE = 0;
    public final static int FLOWCONTROL_RTSCTS_IN = 1;
    public final static int FLOWCONTROL_RTSCTS_OUT = 2; //2^1
    public final static int FLOWCONTROL_XONXOFF_IN = 4; //2^2
    public final static int FLOWCONTROL_XONXOFF_OUT = 8; //2^3

    /**
     * Event selectors are distinct single-bit masks, so several can be combined in one int, e.g.
     * WAIT_CTS | WAIT_DSR = 0x0006.
     */
    public final static int WAIT_BI = 0x0001;
    public final static int WAIT_CTS = 0x0002;
    public final static int WAIT_DSR = 0x0004;
    public final static int WAIT_ERR = 0x0008;
    public final static int WAIT_RI = 0x0010;
    public final static int WAIT_DATA_AVAILABLE = 0x0020;
    public final static int WAIT_OUTPUT_BUFFER_EMPTY = 0x0040;

    /**
     * -1 while no port is open; otherwise it holds the non-negative value returned by Nopen and is
     * passed to every native call.
     */
    private int nativeHandle = -1;
    /**
     * Cached copy of the flow control mode; it starts as NONE, so no CTS check happens before
     * setSerialPortParams or getFlowControlMode stores another value.
     */
    private int flowControl = FLOWCONTROL_NONE;
    /**
     * Empty until a successful open, and "[unassigned]" after close; it is used only in messages
     * and getPortName.
     */
    private String portName = ""; //$NON-NLS-1$
    private boolean isOpened = false;
    /**
     * Stays null when the constructor returns early on an empty port name; close dereferences it
     * only after the isOpened check, which fails in that case.
     */
    private SemClaimer theClaimer = null; //required for locking of device
    private static final String ERR0 = "port not yet opened."; //$NON-NLS-1$

    /**
     * The os.arch value that the static block chose the library name by.
     */
    public static String archDataModel;

    static {
        /* Load dll from dll-Path, that must be included in Java Library Path.
         * The dll was correctly loaded, if "nativeLibLoaded" is true.
         */
        String LibraryName;
        // The architecture value decides which library file name is requested.
        archDataModel = System.getProperty("os.arch");
        // Only an exact "amd64" selects the x64 library; any other value, such as "x86", selects
        // the base name.
        if (archDataModel.equals("amd64")) {
            LibraryName = "WNJPosComm2Java_x64";
        } else {
            LibraryName = "WNJPosComm2Java";
        }
        try {
            // loadLibrary maps the bare name to the platform file name and searches
            // java.library.path.
            System.loadLibrary(LibraryName);
            // The outcome is published through a static flag on SemClaimer, so SemClaimer can tell
            // whether the native code is available.
            SemClaimer.nativeLibLoaded = true;
        } catch (final SecurityException se) {
            // The failure is only printed and the flag cleared; the class still initializes, and a
            // later call to one of the native methods then throws UnsatisfiedLinkError.
            System.out.println("SecurityException : " + archDataModel + " model - cannot load library " + LibraryName
                    + ", " + se.getMessage());
            SemClaimer.nativeLibLoaded = false;
        } catch (final UnsatisfiedLinkError ule) {
            System.out.println("UnsatisfiedLinkError : " + archDataModel + " model - cannot load library " + LibraryName
                    + ", " + ule.getMessage());
            SemClaimer.nativeLibLoaded = false;
        }
    }

// ------------------------ implementation of IComm --------------------
    /**
     * 
     * @param portName
     *            name of the port to open i.e. "COM1"
     * @throws CommException
     */
    public Comm(final String portName) throws CommException {
        // Delegates with a claim timeout of 1 and an empty application name.
        this(portName, 1, ""); //$NON-NLS-1$ //default timeout 1
    }

    /**
     * 
     * @param portName
     *            name of the port to open i.e. "COM1"
     * @param timeout
     *            semClaimer timeout
     * @param applName
     *            name of this application
     * @throws CommException
     */
    public Comm(final String portName, final int timeout, final String applName) throws CommException {

        //an empty port name leaves the object unopened
        if (portName.length() == 0)
            return;

        if (isOpened)
            throw new CommException(COMM_E_OPENED, "port is already opened."); //$NON-NLS-1$

        try {
            // The semaphore name is "WN-COMM-" plus the port name, so two Comm objects for "COM1"
            // compete for the same claim. A construction failure becomes COMM_E_BUSY with native
            // code 0.
            theClaimer = new SemClaimer("WN-COMM-" + portName);
        } catch (final Exception e) {
            throw new CommException(COMM_E_BUSY, 0, "cannot open port '" + portName //$NON-NLS-1$
                    + "', no instance for SemClaimer available."); //$NON-NLS-1$
        }

        // A negative result means the claim failed; it is negated into a positive native error
        // code for the exception.
        int ret = theClaimer.claim(timeout, applName);
        if (ret < 0) {
            // The claimer is closed before throwing because the constructor aborts and nothing
            // else holds a reference to it.
            theClaimer.close();
            throw new CommException(COMM_E_BUSY, -ret, "cannot open port '" + portName //$NON-NLS-1$
                    + "', semClaimer resource busy"); //$NON-NLS-1$
        }

        // Nopen returns the handle (zero or more) or a negative error code.
        ret = Nopen(portName);
        if (ret < 0) {
            // The claim succeeded, so it is released first and the claimer closed after, in the
            // same order that close() uses.
            theClaimer.release();
            theClaimer.close();
            throw new CommException(COMM_E_OPEN, -ret, "cannot open port '" + portName //$NON-NLS-1$
                    + "', Nopen error"); //$NON-NLS-1$
        }

        // The open state is set only after both the claim and Nopen succeed; every earlier failure
        // throws before this point.
        isOpened = true;
        nativeHandle = ret;
        this.portName = portName;
    }

    /**
     * Nclose runs before the claim is released. If it fails, the exception leaves isOpened true
     * and the claim held, so close can be retried.
     */
    public void close() throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);

        final int ret = Nclose(nativeHandle);

        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot close port '" + portName + "':" + NgetErrorString(nativeHandle)); //$NON-NLS-1$ //$NON-NLS-2$

        theClaimer.release();
        theClaimer.close();

        isOpened = false;
        nativeHandle = -1;
        // The placeholder replaces the name so that toString and getPortName show the port is no
        // longer attached.
        portName = "[unassigned]"; //$NON-NLS-1$
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public String getPortName() {
        return portName;
    }

    /**
     * Shared pattern for the getters: a negative native result is negated into nativeErrorCode,
     * e.g. -5 becomes 5, and the native error string is appended to the message.
     */
    public int getBaudRate() throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);

        final int ret = NgetBaudRate(nativeHandle);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot read the baudrate for port '" //$NON-NLS-1$
                    + portName + "':" + NgetErrorString(nativeHandle)); //$NON-NLS-1$
        return ret;
    }

    public int getDataBits() throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);

        final int ret = NgetDataBits(nativeHandle);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot read the DataBits for port '" //$NON-NLS-1$
                    + portName + "':" + NgetErrorString(nativeHandle)); //$NON-NLS-1$
        return ret;
    }

    public int getStopBits() throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);

        final int ret = NgetStopBits(nativeHandle);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot read the StopBits for port '" //$NON-NLS-1$
                    + portName + "':" + NgetErrorString(nativeHandle)); //$NON-NLS-1$
        return ret;
    }

    public int getParity() throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);

        final int ret = NgetParity(nativeHandle);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot read the Parity for port '" //$NON-NLS-1$
                    + portName + "':" + NgetErrorString(nativeHandle)); //$NON-NLS-1$
        return ret;
    }

    public int getFlowControlMode() throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);

        final int ret = NgetFlowControlMode(nativeHandle);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot read the FlowControlMode for port '" //$NON-NLS-1$
                    + portName + "':" + NgetErrorString(nativeHandle)); //$NON-NLS-1$
        // Reading the mode also refreshes the cached flowControl, so later writes check CTS
        // according to the mode the native side reports.
        flowControl = ret;
        return ret;
    }

    /**
     * Check remaining COM error status
     * 
     * @param ret native error code passed to the thrown exception
     * @throws CommException
     */
    private void checkOtherErrors(final int ret) throws CommException {
        // The checks run in a fixed order (overrun, parity, framing, break), and the first one
        // that reports a problem wins. Because the test is != 0, a negative query result also
        // counts as a line error. ret is passed through unchanged, so after a successful 5-byte
        // read the exception carries 5 as its native code.
        if (NgetOverrunError(nativeHandle) != 0) {
            throw new CommException(COMM_E_NERROR, ret, "COM overun error at port '" + portName + "':" //$NON-NLS-1$ //$NON-NLS-2$
                    + NgetErrorString(nativeHandle));
        }
        if (NgetParityError(nativeHandle) != 0) {
            throw new CommException(COMM_E_NERROR, ret, "COM parity error at port '" + portName + "':" //$NON-NLS-1$ //$NON-NLS-2$
                    + NgetErrorString(nativeHandle));
        }
        if (NgetFramingError(nativeHandle) != 0) {
            throw new CommException(COMM_E_NERROR, ret, "COM framing error at port '" + portName + "':" //$NON-NLS-1$ //$NON-NLS-2$
                    + NgetErrorString(nativeHandle));
        }
        if (NgetBreakInterrupt(nativeHandle) != 0) {
            throw new CommException(COMM_E_NERROR, ret, "COM break interrupt  error at port '" + portName + //$NON-NLS-1$
                    "':" + NgetErrorString(nativeHandle)); //$NON-NLS-1$
        }
    }

    /**
     * 
     * @param ret
     * @return 0 on success, other negative value on any other COM error
     */
    private int checkOtherErrorsCOM(final int ret) {
        // Same checks and order as checkOtherErrors, but each one returns -COMM_E_NERROR, which is
        // -11, instead of throwing.
        if (NgetOverrunError(nativeHandle) != 0)
            return -COMM_E_NERROR;
        if (NgetParityError(nativeHandle) != 0)
            return -COMM_E_NERROR;
        if (NgetFramingError(nativeHandle) != 0)
            return -COMM_E_NERROR;
        if (NgetBreakInterrupt(nativeHandle) != 0)
            return -COMM_E_NERROR;
        return 0;
    }

    public int read(final byte[] buffer, final int offset, final int len, int timeout) throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);
        // Only the end of the range is checked: with a 10-byte buffer, offset 4 and len 6 pass (4
        // + 6 = 10), while len 7 fails.
        if (offset + len > buffer.length)
            throw new CommException(COMM_E_PARAM, "offset + len > sizeof(buffer)"); //$NON-NLS-1$

        // -1 is turned into the largest int, which serves as the longest wait; any other timeout
        // is passed on unchanged.
        if (timeout == -1)
            timeout = Integer.MAX_VALUE;

        final int ret = Nread(nativeHandle, buffer, offset, len, timeout);

        // Runs before ret is examined, so a pending line error is thrown even when the read
        // succeeded or timed out, and it takes precedence over the timeout report.
        checkOtherErrors(ret);

        if (ret < 0) {
            // -21 is the native timeout result; it becomes COMM_E_TIMEOUT with native code 21, and
            // every other negative value becomes COMM_E_NERROR.
            if (ret == -21) //native timeout
                throw new CommException(COMM_E_TIMEOUT, -ret,
                        "cannot read from port,TIMEOUT '" + portName + "':" + NgetErrorString(nativeHandle)); //$NON-NLS-1$
            else
                throw new CommException(COMM_E_NERROR, -ret,
                        "cannot read from port '" + portName + "':" + NgetErrorString(nativeHandle)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return ret;
    }

    /**
     * Read from COM like method read(), but with none exception
     * 
     * @param buffer
     * @param offset
     * @param len
     * @param timeout
     * @return nbr of read bytes or a negative value in case of a COM error
     */
    protected int readCOM(final byte[] buffer, final int offset, final int len, int timeout) {

        // The results are negated CommConst codes, e.g. -1 when the port is not open and -13 for a
        // bad range, so callers tell data counts from errors by the sign.
        if (!isOpened)
            return -COMM_E_OPENED;
        if (offset + len > buffer.length)
            return -COMM_E_PARAM;

        if (timeout == -1)
            timeout = Integer.MAX_VALUE;

        final int ret = Nread(nativeHandle, buffer, offset, len, timeout);

        int ret2 = 0;
        // Unlike read(), the line error flags are checked only after a successful read.
        if (ret >= 0)
            ret2 = checkOtherErrorsCOM(ret);

        // When the read succeeded but a line error is set, ret is non-negative and so fails the
        // -21 test below, and the result is -COMM_E_NERROR (-11).
        if (ret >= 0 && ret2 >= 0)
            return ret;
        if (ret == -21) //native timeout
            return -COMM_E_TIMEOUT;
        else
            return -COMM_E_NERROR;
    }

    public int write(final byte[] buffer, final int offset, final int len, final int timeout) throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);
        if (offset + len > buffer.length)
            throw new CommException(COMM_E_PARAM, "offset + len > sizeof(buffer)"); //$NON-NLS-1$

        // CTS is checked only when the cached mode includes the RTSCTS_OUT bit: a mode of 3 checks
        // it, a mode of 1 does not.
        if ((flowControl & FLOWCONTROL_RTSCTS_OUT) != 0) {//check CTS before output
            final int ret = NgetCTS(nativeHandle);
            if (ret < 0) {
                throw new CommException(COMM_E_NERROR, -ret, "cannot get CTS signal line of port '" + portName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // A low CTS line makes the write fail at once instead of waiting, and the native code
            // is 0 because ret is 0 here.
            if (ret == 0) {
                throw new CommException(COMM_E_NERROR, -ret, "CTS signal of port '" + portName + "' is low"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        // Unlike read, the timeout is passed on unchanged, with no translation of -1.
        final int ret = Nwrite(nativeHandle, buffer, offset, len, timeout);

        // Line errors take precedence over the write result, as in read.
        checkOtherErrors(ret);

        if (ret < 0) {
            if (ret == -21) //native timeout
                throw new CommException(COMM_E_TIMEOUT, -ret,
                        "cannot write to port,TIMEOUT '" + portName + "':" + NgetErrorString(nativeHandle)); //$NON-NLS-1$
            else
                throw new CommException(COMM_E_NERROR, -ret,
                        "cannot write to port '" + portName + "':" + NgetErrorString(nativeHandle)); //$NON-NLS-1$//$NON-NLS-2$
        }
        return ret;
    }

    /**
     * Write to COM like method write(), but with none exceptions
     * 
     * @param buffer
     * @param offset
     * @param len
     * @param timeout
     * @return nbr of written bytes or a negative value in case of a COM error
     */
    protected int writeCOM(final byte[] buffer, final int offset, final int len, final int timeout) {
        if (!isOpened)
            return -COMM_E_OPENED;
        if (offset + len > buffer.length)
            return -COMM_E_PARAM;

        // Both a failed CTS query and a low CTS line give the same -COMM_E_NERROR result.
        if ((flowControl & FLOWCONTROL_RTSCTS_OUT) != 0) {//check CTS before output
            final int ret = NgetCTS(nativeHandle);
            if (ret < 0) {
                return -COMM_E_NERROR;
            }
            if (ret == 0) {
                return -COMM_E_NERROR;
            }
        }

        final int ret = Nwrite(nativeHandle, buffer, offset, len, timeout);

        int ret2 = 0;
        if (ret >= 0)
            ret2 = checkOtherErrorsCOM(ret);

        // Any failure other than a native timeout, including a line error after a successful
        // write, yields -11.
        if (ret >= 0 && ret2 >= 0) {
            return ret;
        }

        if (ret == -21) //native timeout
            return -COMM_E_TIMEOUT;
        else
            return -COMM_E_NERROR;
    }

    public int flush(final int timeout) throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);
        // The native result is returned as is on success, and line errors are checked before the
        // result is examined, as in read.
        final int ret = Nflush(nativeHandle, timeout);
        checkOtherErrors(ret);

        if (ret < 0) {
            if (ret == -21) //native timeout
                throw new CommException(COMM_E_TIMEOUT, -ret,
                        "cannot flush port,TIMEOUT '" + portName + "':" + NgetErrorString(nativeHandle)); //$NON-NLS-1$
            else
                throw new CommException(COMM_E_NERROR, -ret,
                        "cannot flush to port '" + portName + "':" + NgetErrorString(nativeHandle)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return ret;
    }

    /**
     * Flush COM like method flush(), but with none exceptions
     * 
     * @param timeout
     * @return 0 for success or a negative value in case of a COM error
     */
    protected int flushCOM(final int timeout) {
        if (!isOpened)
            return -COMM_E_OPENED;
        // On success, ret is replaced by the line error check result, so flushCOM returns 0 rather
        // than the native value, and -11 if a line error is set.
        int ret = Nflush(nativeHandle, timeout);
        if (ret >= 0) {
            ret = checkOtherErrorsCOM(ret);
        }
        if (ret < 0) {
            // After that replacement only a negative Nflush result can still be -21; a line error
            // arrives here as -11 and stays -COMM_E_NERROR.
            if (ret == -21) //native timeout
                return -COMM_E_TIMEOUT;
            else
                return -COMM_E_NERROR;
        }
        return ret;
    }

    public void clearError() throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);

        // Fails only on a negative native result; a zero or positive result is ignored.
        final int ret = NclearError(nativeHandle);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot clear error of port '" //$NON-NLS-1$
                    + portName + "':" + NgetErrorString(nativeHandle)); //$NON-NLS-1$
    }

    public void sendBreak(final int millis) throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);

        // The duration is passed to the native side unchanged.
        final int ret = NsendBreak(nativeHandle, millis);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret,
                    "cannot send break to port '" + portName + "':" + NgetErrorString(nativeHandle)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void setSerialPortParams(final int baudrate, final int dataBits, final int stopBits, final int parity,
            final int flowcontrol) throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);

        // The mode is cached before the native call, so it keeps the requested value even when the
        // call below fails, and write then checks CTS according to it.
        flowControl = flowcontrol;

        // The arguments are expected to be the constants declared at the top of this class, e.g.
        // DATABITS_8, STOPBITS_1, PARITY_NONE.
        final int ret = NsetSerialPortParams(nativeHandle, baudrate, dataBits, stopBits, parity, flowcontrol);
        if (ret < 0) {
            throw new CommException(COMM_E_NERROR, -ret, "cannot set communication parameters of port '" + portName + "':" + NgetErrorString(nativeHandle)); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public void setDTR(final boolean dtr) throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);

        final int ret = NsetDTR(nativeHandle, dtr);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot set DTR signal line of port '" + portName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public boolean getDTR() throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);

        // For the signal getters a negative result is an error, 0 means the line is inactive, and
        // any other value means active.
        final int ret = NgetDTR(nativeHandle);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot get DTR signal line of port '" + portName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        return ret != 0;
    }

    public boolean getDSR() throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);

        final int ret = NgetDSR(nativeHandle);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot get DSR signal line of port '" + portName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        return ret != 0;
    }

    public void setRTS(final boolean rts) throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);

        final int ret = NsetRTS(nativeHandle, rts);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot set RTS signal line of port '" + portName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public boolean getRTS() throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);

        final int ret = NgetRTS(nativeHandle);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot get RTS signal line of port '" + portName + "'"); //$NON-NLS-1$ //$NON-NLS-2$

        return ret != 0;
    }

    public boolean getCTS() throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);

        final int ret = NgetCTS(nativeHandle);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot get CTS signal line of port '" + portName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        return ret != 0;
    }

    public boolean getRI() throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);

        final int ret = NgetRI(nativeHandle);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot get RI (ring indicator) signal line of port '" //$NON-NLS-1$
                    + portName + "'"); //$NON-NLS-1$

        return ret != 0;
    }

    public boolean getCD() throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);

        final int ret = NgetCD(nativeHandle);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot get CD (ring indicator) signal line of port '" //$NON-NLS-1$
                    + portName + "'"); //$NON-NLS-1$

        return ret != 0;
    }

    public boolean getOverrunError() throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);
        // Here a negative query result raises an exception, while checkOtherErrors treats the same
        // value as a line error.
        final int ret = NgetOverrunError(nativeHandle);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot get OverrunError of port '" + portName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        return ret != 0;
    }

    public boolean getParityError() throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);
        final int ret = NgetParityError(nativeHandle);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot get ParityError of port '" + portName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        return ret != 0;
    }

    public boolean getFramingError() throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);
        final int ret = NgetFramingError(nativeHandle);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot get FramingError of port '" + portName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        return ret != 0;
    }

    public boolean getBreakInterrupt() throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);
        final int ret = NgetBreakInterrupt(nativeHandle);
        if (ret < 0)
            throw new CommException(COMM_E_NERROR, -ret, "cannot get BreakInterrupt of port '" + portName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        return ret != 0;
    }

    public int waitForCommEvent(final int timeout) throws CommException {
        if (!isOpened)
            throw new CommException(COMM_E_OPENED, ERR0);
        // The timeout is passed unchanged, and any non-negative native result is returned as is;
        // only -21 is reported as a timeout.
        final int ret = NwaitForCommEvent(nativeHandle, timeout);
        if (ret < 0) {
            if (ret == -21) //native timeout
                throw new CommException(COMM_E_TIMEOUT, -ret, "cannot get NwaitForCommEvent of port '" + portName //$NON-NLS-1$
                        + "', TIMEOUT:" + NgetErrorString(nativeHandle)); //$NON-NLS-1$
            else
                throw new CommException(COMM_E_NERROR, -ret, "cannot get NwaitForCommEvent of port '" + portName //$NON-NLS-1$
                        + "':" + NgetErrorString(nativeHandle)); //$NON-NLS-1$
        }
        return ret;
    }

// ------------------------ native methods --------------------
    private native int Nopen(String portName);

    /**
     * Every native method takes the handle obtained from Nopen, and the Java callers treat a
     * negative int result as a failure.
     */
    private native int Nclose(int handle);

    private native int Nread(int handle, byte[] buffer, int offset, int len, int timeout);

    private native int Nwrite(int handle, byte[] buffer, int offset, int len, int timeout);

    private native int Nflush(int handle, int timeout);

    private native int NgetBaudRate(int handle);

    private native int NgetDataBits(int handle);

    private native int NgetStopBits(int handle);

    private native int NgetParity(int handle);

    private native int NclearError(int handle);

    /**
     * Used only while building exception messages after a native call has failed.
     */
    private native String NgetErrorString(int handle);

    private native int NsendBreak(int handle, int millis);

    private native int NgetFlowControlMode(int handle);

    /**
     * The flow control argument is the same value that setSerialPortParams stores in flowControl.
     */
    private native int NsetSerialPortParams(int handle, int baudrate, int dataBits, int stopBits, int parity,
            int flowcontrol);

    private native int NsetDTR(int handle, boolean dtr);

    private native int NgetDTR(int handle);

    private native int NsetRTS(int handle, boolean rts);

    private native int NgetRTS(int handle);

    private native int NgetCTS(int handle);

    private native int NgetDSR(int handle);

    private native int NgetRI(int handle);

    private native int NgetCD(int handle);

    private native int NgetOverrunError(int handle);

    private native int NgetParityError(int handle);

    private native int NgetFramingError(int handle);

    private native int NgetBreakInterrupt(int handle);

    /**
     * Blocks on the native side for up to the given timeout, and the int result is handed straight
     * back to the caller.
     */
    private native int NwaitForCommEvent(int handle, int timeout);

    // ------------------------ Objects behaviour --------------------

    /**
     * @return string representation of port name and port state
     */
    @Override
    public String toString() {
        // Builds its text from the fields alone, with no native call, so it works on unopened and
        // closed objects.
        return "....jpos.comm.Comm(portName= " + portName + ", opened=" + isOpened + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

}
