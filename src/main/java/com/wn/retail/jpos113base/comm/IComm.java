package com.wn.retail.jpos113base.comm;

/**
 * interface definition class, just containing the methods of Comm or CommWithTrace.
 */
public interface IComm {
	/**
	 * RCS: current version of the file
	 */
	public static final String VSS_REVISION = "$Revision:: 1     $";

	/**
	 * RCS: date of the modification of the file
	 */
	public static final String VSS_DATE = "$Modtime:: 10.07.:9 0:04 $";

	
	/**
	 * closes the comm port
	 */
	public void close() throws CommException;
	
	/**
	 * @return true if comm port is already open (state of resource!)
	 */
	public boolean getIsOpened();

	/**
	 * @return a String with the name of the Port. 
	 */
	public String getPortName();
	
	/**
	 * @return the baud rate of the serial port. 
	 */
	public int getBaudRate() throws CommException ;

	/**
	 * @return the number of data bits of the serial port.
	 */
	public int getDataBits() throws CommException;

	/**
	 * @return the number of stop bits of the serial port. 
	 */
	public int getStopBits() throws CommException;

	/**
	 * @return the parity of the serial port. 
	 */
	public int getParity() throws CommException;

	/**
	 * @return the flowcontrol of the serial port. 
	 */
	public int getFlowControlMode() throws CommException;

	/**
	 * reads a block of input information from the serial port. 
	 * @param buffer the buffer, which receives the read data.
	 * @param offset read into the buffer starting at offset.
	 * @param len the number of bytes to read.
	 * @param timeout the maximum time out interval for the read operation to complete in [ms]. 
	 * @return the number of bytes actually read.
	 */
	public int read(byte[] buffer, int offset, int len, int timeout) throws CommException;
	

	/**
	 * writes a block of output information to the serial port.
	 * @param buffer an application-supplied output buffer that contains the information for transmission. 
	 * @param offset write starting at offset.
	 * @param len the number of bytes to write.
	 * @param timeout the maximum time out interval for the write operation to complete in [ms].
	 */
	public int write(byte[] buffer, int offset, int len, int timeout) throws CommException;

	/**
	 * writes a flush operation to the serial port.
	 * @param timeout the time out of operation in [ms]. 
	 */
	public int flush(int timeout) throws CommException; 

	/**
	 * clears the error state of the serial port.
	 */
	public void clearError() throws CommException;

	/**
	 * sends a break on the communication device.
	 * @param millis duration of the break in milliseconds.
     */
	public void sendBreak(int millis) throws CommException;

	/**
	 * sets a defined baudrate, data bits, parity, stop bits and flowcontrol to a simple serial port. 
	 * @param baudrate Must be a valid baud supported by the hardware .
	 * @param dataBits data bits on serial port.
	 * @param stopBits stop bit format. 
	 * @param parity parity type 1(NONE), 2(ODD), 3(EVEN).
	 * @param flowcontrol flow control mode. 
	 */
	public void setSerialPortParams(int baudrate, int dataBits,
			int stopBits, int parity, int flowcontrol) throws CommException;

	/**
	 * controls the hardware signal DTR (Data Terminal Ready) of a simple serial port.
	 * @param dtr sets the DTR signal on true or false. 
	 */
	public void setDTR(boolean dtr)  throws CommException;

	/**
	 * @return DTR (Data Terminal Ready) set to on(true) or off(false).
	 */
	public boolean getDTR() throws CommException;
	
	/**
	 * @return DSR (Data Set Ready) status from serial port: set on(true) or off(false).
	 */
	public boolean getDSR() throws CommException;

	/**
	 * controls the hardware signal RTS (Request To Send) of a simple serial port. 
	 * @param rts true or false;
	 */
	public void setRTS(boolean rts)  throws CommException;

	/**
	 * @return RTS (Request To Send) set to on(true) or off(false).
	 */
	public boolean getRTS() throws CommException;

	/**
	 * @return CTS (Clear To Send) status from serial port: set on(true) or off(false).
	 */
	public boolean getCTS()  throws CommException;

	/**
	 * @return ring indicator status from serial port:  set on(true) or off(false).
	 */
	public boolean getRI() throws CommException;

	/**
	 * @return Carrier Detect (CD) status from serial port: set on(true) or off(false). 
	 */
	public boolean getCD() throws CommException;

	/**
	 * @return Overrun Error(true) status from serial port that occurs when transfer is delayed, and input buffer is exhausted and data is lost. 
	 */
	public boolean getOverrunError() throws CommException;

	/**
	 * @return Parity Error(true)from serial port. The port has detected a parity error. 
	 */
	public boolean getParityError() throws CommException;

	/**
	 * @return a Framing Error (true) status from serial port. The port has detected a framing error. 
	 */
	public boolean getFramingError() throws CommException;

	/**
	 * @return a Break Interrupt (true) status from serial port. The port has detected a Break condition.
	 */
	public boolean getBreakInterrupt() throws CommException;

	/**
	 * waits for some event on simple serial port or until a timeout.
	 * @param timeout the time out of waiting operation in [ms].
	 * @return the event that occurred.
	 */
	public int waitForCommEvent(int timeout) throws CommException;

}//class
