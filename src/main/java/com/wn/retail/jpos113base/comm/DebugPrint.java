package com.wn.retail.jpos113base.comm;

/**
 * Passes debug messages to the native debug print function.
 */
public class DebugPrint {

public static final String SVN_REVISION = "$Revision: 13746 $";
public static final String SVN_DATE     = "$LastChangedDate:: 2013-11-27 11:41:26#$";

  private static boolean isFirst = true;
  private static boolean debugPrintIsUsable = false;

//------------------------------------------------------------------------------

/**
 * passes the given message to the native debug print function
 * @param profile trace profile to use
 * @param deviceCategory device category
 * @param msg a message to log
 * @return -1 if the native library is not loaded, otherwise the result of the native call
 */
public int debugPrint (int profile, int deviceCategory, String msg) {
	// Returns -1 without calling the native function when the library is not loaded, which avoids
	// an error on an unbound native method.
	if(!SemClaimer.nativeLibLoaded) return -1;

	return SemClaimer.NdebugPrint(profile, deviceCategory, msg);
}

}//class
