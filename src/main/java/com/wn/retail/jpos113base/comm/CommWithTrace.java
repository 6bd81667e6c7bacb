package com.wn.retail.jpos113base.comm;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;

/**
 * Reexport through class Comm: every call is passed to an internal <code>Comm</code> instance
 * and written to the trace. In the case of a CommException, an error trace entry is generated
 * and the exception is rethrown.
 * <p>
 * <B>Attention:</B> Users of this class must ensure correct access synchronization,
 * because no internal synchronisation is done!
 */
public class CommWithTrace implements IComm, CommConst {
	/**
	 * RCS: current version of the file
	 */
	public static final String VSS_REVISION = "$Revision:: 2     $";

	/**
	 * RCS: date of the modification of the file
	 */
	public static final String VSS_DATE = "$Modtime:: 18.09.:9 18:2 $";

	
	private final WNLogger trace; // trace channel for output operations of CommWithTrace
	private Comm theCom = null;  // internal used class Comm

	
	/**
	 * map Comm exception to trace entry and rethrow exception
	 * @param tr ref to class internal trace channel
	 * @param ce Comm excepion
	 */
	protected static void traceAndThrowCommException(WNLogger tr, CommException ce) throws CommException {
		// The text mapping runs only when error tracing is on; the exception is rethrown either
		// way, so callers see the same CommException with or without tracing.
		if (tr.isErrorEnabled()) {
			int e = ce.getErrorCode();
			int eN = ce.getNativeErrorCode();
			String errorText;
			switch (e) {
				case COMM_E_OPENED: errorText = "COMM_E_OPENED";  break;
				case COMM_E_CLOSED: errorText = "COMM_E_CLOSED";  break;
				case COMM_E_OPEN: errorText = "COMM_E_OPEN";  break;
				case COMM_E_NOTSUPPORTED: errorText = "COMM_E_NOTSUPPORTED";  break;
				case COMM_E_BUSY: errorText = "COMM_E_BUSY";  break;
				case COMM_E_NERROR: errorText = "COMM_E_NERROR";  break;
				case COMM_E_TIMEOUT: errorText = "COMM_E_TIMEOUT";  break;
				case COMM_E_PARAM: errorText = "COMM_E_PARAM";  break;
				default: errorText = "unknown Comm error";  break;
			}
			tr.error("throws CommException(errorCode = " + e + " = " + errorText + ", nativeErrorCode = " + eN + ", Msg = " + ce.getMessage() + ")");
		}
		// Rethrows the same instance, so error code, native error code and stack trace reach the
		// caller unchanged.
		throw ce;
	}
	
	
	/**
	 * internal helper method to transform a byte[] into a printable text
	 * used e.g. to build trace entries
	 * @param b the buffer for which the hex byte string should be generated
	 * @param offset from where to look in the buffer
	 * @param len how many bytes to look in the buffer
	 * @return textual, binary buffer-info
	 * Format: (hexbytes)=(printable chars)
	 */
	protected static String transformFromByteArray2(byte[] b, int offset, int len) {
		StringBuffer sb = new StringBuffer();
		
		// A null buffer gives "<null>" before offset or len are used, so a null buffer never
		// raises an exception here.
		if(b == null) return "<null>";
				
		sb.append("(");
		//hexbytes
		for(int i= offset; i< offset+len; i++) {
			// Masking with 0xff turns the signed byte into 0..255; without it, a byte such as -1
			// would print as "ffffffff" instead of "ff".
			int val = b[i] & 0xff;
			String s = Integer.toHexString(val);
			// Pads to two hex digits, so 0x0a prints as "0a" and every byte takes the same width.
			if(s.length() == 1)
				sb.append("0");
			sb.append(s);
			sb.append(" "); // bytes separator
			// An extra space after every eighth byte groups the dump in blocks of eight, counted
			// from offset, not from index 0.
			if(((i-offset) % 8) == 7)
				sb.append(' '); // double bytes separator
		}//for
		sb.append(")=(");
		//printable chars
		for(int i= offset; i< offset+len; i++) {
			int val = b[i] & 0xff; // unsigned byte value 0..255
			// Space, control bytes and everything at or below 0x20 print as '.', so the text part
			// stays on one line.
			if(val <= ' ')
				sb.append('.');
			else
				sb.append((char) val);
			if(((i-offset) % 8) == 7)
				sb.append(' '); // double bytes separator
		}//for
		sb.append(")");
		return sb.toString();
	}//transformFromByteArray2


	/**
	 * constructor with trace profile argument.
	 * Opens the port with the given portname.
	 * Don't forget to include a call of <code>close()</code>.
	 *
	 * @param portName the name of the port that should be opened
	 * @param traceProfile profile name for trace
	 * @throws CommException
	 */
	public CommWithTrace(String portName, String traceProfile) throws CommException {
		trace = WNLibLoggerFactory.getLogger(traceProfile);
		try {
			if(trace.isDebugEnabled()) trace.debug("ctor<>WN-API{" + CommWithTrace.VSS_DATE +  ", " + CommWithTrace.VSS_REVISION + "}(portName=\"" + portName + "\") {");
			// Timeout and application name are fixed here, so the Comm instance is always opened
			// with timeout 1 and an empty application name.
			theCom = new Comm(portName, /*timeout*/1, /*appName*/"");
			trace.debug("ctor<>( }");
			trace.debug("ctor<>( }");
		}
		catch(CommException ce) {	traceAndThrowCommException(trace, ce); }
	}//<init>
	
	/**
	 * constructor with timeout, application name and trace profile arguments.
	 * Opens the port with the given portname.
	 * Don't forget to include a call of <code>close()</code>.<P>
	 *
	 * @param portName the name of the port that should be opened
	 * @param timeout semClaimer timeout, passed to <code>Comm</code>
	 * @param applName name of this application, passed to <code>Comm</code>
	 * @param traceProfile profile name for trace
	 * @throws CommException
	 */
	public CommWithTrace(String portName, int timeout, String applName, String traceProfile) throws CommException {
		trace = WNLibLoggerFactory.getLogger(traceProfile);
		try {
			if(trace.isDebugEnabled()) trace.debug("ctor<>WN-API(portName=\"" + portName +  "\", timeout=" + timeout +  ", applName=" + applName + ") {");
			theCom = new Comm(portName, timeout, applName);
			trace.debug("ctor<>( }");
		}
		catch(CommException ce) {	traceAndThrowCommException(trace, ce); }
	}//<init>
	
	/**
	 * only writes a trace entry; resources are released by <code>close()</code>.
	 */
	@Override
	public void finalize() {
		// Only traces; the port is not closed here, so close() must still be called explicitly.
		if(trace != null) trace.debug("<finalize corresponding )ctor> called");
	}//finalize
	
	
	/**
	 * closes the comm port
	 * @see com.wn.retail.jpos113base.comm.IComm#close()
	 */
	public void close() throws CommException {
		try	{	trace.debug("close() {"); theCom.close(); trace.debug("close() }"); }
		catch(CommException ce) {	traceAndThrowCommException(trace, ce); }
	}//close

	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#getIsOpened()
	 */
	public boolean getIsOpened() {
		trace.debug("getIsOpened() {");
		boolean ret = theCom.getIsOpened();
		trace.debug("getIsOpened() }->\"" + ret + "\"");
		return ret;
	}//getIsOpened

	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#getPortName()
	 */
	public String getPortName() {
		trace.debug("getPortName() {");
		String s = theCom.getPortName();
		trace.debug("getPortName() }->\"" + s + "\"");
		return s;
	}//getPortName

	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#getBaudRate()
	 */
	public int getBaudRate() throws CommException {
		int ret = 0;
		try {
			trace.debug("getBaudRate() {");
			ret = theCom.getBaudRate();
			trace.debug("getBaudRate() }->" + ret);
		}
		catch(CommException ce) {	traceAndThrowCommException(trace, ce); }
		return ret;
	}//getBaudRate


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#getDataBits()
	 */
	public int getDataBits() throws CommException {
		int ret = 0;
		try {
			trace.debug("getDataBits() {");
			ret = theCom.getDataBits();
			trace.debug("getDataBits() }->" + ret);
		}
		catch(CommException ce) {	traceAndThrowCommException(trace, ce); }
		return ret;
	}//getDataBits


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#getStopBits()
	 */
	public int getStopBits() throws CommException {
		int ret = 0;
		try {
			trace.debug("getStopBits() {");
			ret = theCom.getStopBits();
			trace.debug("getStopBits() }->" + ret);
		}
		catch(CommException ce) {	traceAndThrowCommException(trace, ce); }
		return ret;
	}//getStopBits


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#getParity()
	 */
	public int getParity() throws CommException {
		int ret = 0;
		try {
			trace.debug("getParity() {");
			ret = theCom.getParity();
			trace.debug("getParity() }->" + ret);
		}
		catch(CommException ce) {	traceAndThrowCommException(trace, ce); }
		return ret;
	}//getParity


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#getFlowControlMode()
	 */
	public int getFlowControlMode() throws CommException {
		int ret = 0;
		try {
			trace.debug("getFlowControlMode() {");
			ret = theCom.getFlowControlMode();
			trace.debug("getFlowControlMode() }->" + ret);
		}
		catch(CommException ce) {	traceAndThrowCommException(trace, ce); }
		return ret;
	}//getFlowControlMode


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#read(byte[], int, int, int)
	 */
	public int read(byte[] buffer, int offset, int len, int timeout) throws CommException {
		int ret = 0;
		try {
			if(trace.isDebugEnabled()) trace.debug("read(buffer,offset="+offset+", len="+len+", timeout=" + timeout + ") {");
			ret = theCom.read(buffer, offset, len, timeout);
			// The dump uses ret as length, so only the bytes actually received are shown; a return
			// of 0 gives "()=()".
			if(trace.isDebugEnabled()) trace.debug("read() }->" + ret + ", buffer content=" + transformFromByteArray2(buffer, offset, ret));
		}
		catch(CommException ce) {	traceAndThrowCommException(trace, ce); }
		return ret;
	}//read


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#write(byte[], int, int, int)
	 */
	public int write(byte[] buffer, int offset, int len, int timeout) throws CommException {
		int ret = 0;
		try {
			// The outgoing bytes are formatted only when debug is on, which keeps the hex
			// conversion off the normal write path.
			if(trace.isDebugEnabled()) trace.debug("write(buffer=" + transformFromByteArray2(buffer, offset, len) + ",offset="+offset+", len=" + len +", timeout=" + timeout + ") {");
			ret = theCom.write(buffer, offset, len, timeout);
			if(trace.isDebugEnabled()) trace.debug("write() }->" + ret);
		}
		catch(CommException ce) {	traceAndThrowCommException(trace, ce); }
		return ret;
	}//write


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#flush(int)
	 */
	public int flush(int timeout) throws CommException {
		int ret = 0;
		try {
			trace.debug("flush(timeout=" + timeout +") {");
			ret = theCom.flush(timeout);
			trace.debug("flush() }->" + ret);
		}
		catch(CommException ce) {	traceAndThrowCommException(trace, ce); }
		return ret;
	}//flush


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#clearError()
	 */
	public void clearError() throws CommException {
		try { trace.debug("clearError() {");
			  theCom.clearError();
			  trace.debug("clearError() }");
		}
		catch(CommException ce) { traceAndThrowCommException(trace, ce); }
	}//clearError


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#sendBreak(int)
	 */
	public void sendBreak(int millis) throws CommException {
		try { trace.debug("sendBreak(millis=" + millis + ") {");
				theCom.sendBreak(millis);
				trace.debug("sendBreak() }");
        }
		catch(CommException ce) {	traceAndThrowCommException(trace, ce); }
	}//sendBreak
	


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#setSerialPortParams(int, int, int, int, int)
	 */
	public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity,
			int flowcontrol) throws CommException {
		try { trace.debug("setSerialPortParams(baudrate=" + baudrate +", dataBits=" + dataBits +", stopBits=" + stopBits +", parity{1=N,2=O,3=E}=" + parity + ", flowcontrol=" + flowcontrol +") {");
				theCom.setSerialPortParams(baudrate, dataBits, stopBits, parity, flowcontrol);
				trace.debug("setSerialPortParams() }");
        }
		catch(CommException ce) { traceAndThrowCommException(trace, ce); }
	}//setSerialPortParams


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#setDTR(boolean)
	 */
	public void setDTR(boolean dtr) throws CommException {
		try { trace.debug("setDTR(dtr=" + dtr + ") {");
				theCom.setDTR(dtr);
				trace.debug("setDTR() }");
        }
		catch(CommException ce) { traceAndThrowCommException(trace, ce); }
	}//setDTR


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#getDTR()
	 */
	public boolean getDTR() throws CommException {
		boolean ret = false;
		try {
			trace.debug("getDTR() {");
			ret = theCom.getDTR();
			trace.debug("getDTR() }->" + ret);
		}
		catch(CommException ce) {	traceAndThrowCommException(trace, ce); }
		return ret;
	}//getDTR


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#getDSR()
	 */
	public boolean getDSR() throws CommException {
		boolean ret = false;
		try {	trace.debug("getDSR() {");
				ret = theCom.getDSR();
				trace.debug("getDSR() }->" + ret);
        }
		catch(CommException ce) { traceAndThrowCommException(trace, ce);	}
		return ret;
	}//getDSR


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#setRTS(boolean)
	 */
	public void setRTS(boolean rts) throws CommException {
		try { trace.debug("setRTS(rts=" + rts + ") {");
				theCom.setRTS(rts);
				trace.debug("setRTS() }");
        }
		catch(CommException ce) { traceAndThrowCommException(trace, ce); }
	}//setRTS


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#getRTS()
	 */
	public boolean getRTS() throws CommException {
		boolean ret = false;
		try {	trace.debug("getRTS() {");
          		ret = theCom.getRTS();
				trace.debug("getRTS() }->" + ret);
        }
		catch(CommException ce) { traceAndThrowCommException(trace, ce); }
		return ret;
	}//getRTS


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#getCTS()
	 */
	public boolean getCTS() throws CommException {
		boolean ret = false;
		try {	trace.debug("getCTS() {");
				ret = theCom.getCTS();
				trace.debug("getCTS() }->" + ret);
        }
		catch(CommException ce) { traceAndThrowCommException(trace, ce); }
		return ret;
	}//getCTS


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#getRI()
	 */
	public boolean getRI() throws CommException {
		boolean ret = false;
		try {	trace.debug("getRI() {");
				ret = theCom.getRI();
				trace.debug("getRI() }->" + ret);
        }
		catch(CommException ce) { traceAndThrowCommException(trace, ce); }
		return ret;
	}//getRI


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#getCD()
	 */
	public boolean getCD() throws CommException {
		boolean ret = false;
		try {	trace.debug("getCD() {");
				ret = theCom.getCD();
				trace.debug("getCD() }->" + ret);
        }
		catch(CommException ce) { traceAndThrowCommException(trace, ce); }
		return ret;
	}//getCD


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#getOverrunError()
	 */
	public boolean getOverrunError() throws CommException {
		boolean ret = false;
		try { trace.debug("getOverrunError() {");
			  ret = theCom.getOverrunError();
			  trace.debug("getOverrunError() }->" + ret);
        }
		catch(CommException ce) { traceAndThrowCommException(trace, ce); }
		return ret;
	}//getOverrunError


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#getParityError()
	 */
	public boolean getParityError() throws CommException {
		boolean ret = false;
		try {	trace.debug("getParityError() {");
				ret = theCom.getParityError();
				trace.debug("getParityError() }->" + ret);
        }
		catch(CommException ce) { traceAndThrowCommException(trace, ce); }
		return ret;
	}//getParityError


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#getFramingError()
	 */
	public boolean getFramingError() throws CommException {
		boolean ret = false;
		try {	trace.debug("getFramingError() {");
				ret = theCom.getFramingError();
				trace.debug("getFramingError() }->" + ret);
        }
		catch(CommException ce) { traceAndThrowCommException(trace, ce); }
		return ret;
	}//getFramingError


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#getBreakInterrupt()
	 */
	public boolean getBreakInterrupt() throws CommException {
		boolean ret = false;
		try {
			trace.debug("getBreakInterrupt() {");
			ret = theCom.getBreakInterrupt();
			trace.debug("getBreakInterrupt() }->" + ret);
		}
		catch(CommException ce) { traceAndThrowCommException(trace, ce); }
		return ret;
	}//getBreakInterrupt


	/**
	 * @see com.wn.retail.jpos113base.comm.IComm#waitForCommEvent(int)
	 */
	public int waitForCommEvent(int timeout) throws CommException {
		int ret = 0;
		try {
			trace.debug("waitForCommEvent(timeout=" + timeout +") {");
			ret = theCom.waitForCommEvent(timeout);
			trace.debug("waitForCommEvent() }->" + ret);
		}
		catch(CommException ce) { traceAndThrowCommException(trace, ce); }
		return ret;
	}//waitForCommEvent


	@Override
	public String toString() {
		// theCom stays null only when the Comm constructor threw, so toString works even on a
		// half-built object.
		if(theCom == null) return("CommWithTrace.port=??");
		return theCom.toString();
	}//toString
	
}//class CommWithTrace
