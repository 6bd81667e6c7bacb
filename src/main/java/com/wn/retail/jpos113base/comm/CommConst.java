package com.wn.retail.jpos113base.comm;

/**
 * This class is used for the Comm classes.
 *
 */
public interface CommConst {

    /** <tt> {@value} </tt> */
    public static final String SVN_REVISION = "$Revision: 635 $";
    /** <tt> {@value} </tt> */
    public static final String SVN_DATE = "$LastChangedDate:: 2009-02-27 11:53:03#$"; //$NON-NLS-1$

    /**
     * Comm negates these codes in its non-throwing methods, so those methods return -1 to -13 on
     * failure.
     */
    public static final int COMM_E_OPENED = 1;
    public static final int COMM_E_CLOSED = 2;
    public static final int COMM_E_OPEN = 3;
    public static final int COMM_E_NOTSUPPORTED = 4;
    public static final int COMM_E_BUSY = 5;
    /**
     * Codes from 11 up report native or I/O failures, as opposed to state or open errors.
     */
    public static final int COMM_E_NERROR = 11;
    public static final int COMM_E_TIMEOUT = 12;
    public static final int COMM_E_PARAM = 13;

}
