package com.wn.retail.jpos113base.comm;

/**
 * Exception class for Comm class
 *
 */
public class CommException extends Exception {

    /** <tt> {@value} </tt> */
    public static final String SVN_REVISION = "$Revision: 635 $";
    /** <tt> {@value} </tt> */
    public static final String SVN_DATE = "$LastChangedDate:: 2009-02-27 11:53:03#$"; //$NON-NLS-1$

    /**
     * Main code, one of the CommConst values.
     */
    protected int errorCode;
    /**
     * Comm passes the negated native result here, so this value is usually positive.
     */
    protected int nativeErrorCode;
    /**
     * Kept separately from the standard cause, so getCause() does not return it.
     */
    private Exception origException;

    /**
     * Constructor
     * 
     * @param errorCode
     *            main errorCode
     */
    public CommException(final int errorCode) {
        // With no description given, the message is the code as text, for example "5".
        this(errorCode, 0, "" + errorCode, null); //$NON-NLS-1$
    }

    /**
     * CommException
     * 
     * @param errorCode
     *            main errorCode
     * @param errorCodeExtended
     *            extended error Code
     */
    public CommException(final int errorCode, final int errorCodeExtended) {
        // The message joins both codes, so codes 11 and 21 give "11, 21".
        this(errorCode, errorCodeExtended, "" + errorCode //$NON-NLS-1$
                + ", " + errorCodeExtended, null); //$NON-NLS-1$
    }

    /**
     * CommException
     * 
     * @param errorCode
     *            main errorCode
     * @param description
     */
    public CommException(final int errorCode, final String description) {
        this(errorCode, 0, description, null);
    }

    /**
     * Constructor
     * 
     * @param errorCode
     *            main errorCode
     * @param nativeErrorCode
     *            native error code
     * @param description
     *            description
     */
    public CommException(final int errorCode, final int nativeErrorCode, final String description) {
        this(errorCode, nativeErrorCode, description, null);
    }

    /**
     * CommException
     * 
     * @param errorCode
     *            main errorCode
     * @param description
     *            description
     * @param origException
     *            original exception
     */
    public CommException(final int errorCode, final String description, final Exception origException) {
        this(errorCode, 0, description, origException);
    }

    /**
     * CommException
     * 
     * @param errorCode
     *            main errorCode
     * @param nativeErrorCode
     *            native error code
     * @param description
     *            description
     * @param origException
     *            original exception
     */
    public CommException(final int errorCode, final int nativeErrorCode, final String description, final Exception origException) {
        // The description becomes the message returned by getMessage().
        super(description);
        this.errorCode = errorCode;
        this.nativeErrorCode = nativeErrorCode;
        this.origException = origException;
    }

    /**
     * Getter for main error code
     * 
     * @return main error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Getter for native error code
     * 
     * @return native error code
     */
    public int getNativeErrorCode() {
        return nativeErrorCode;
    }

    /**
     * Getter for original exception
     * 
     * @return original exception
     */
    public Exception getOrigException() {
        return origException;
    }

}
