/*
 * Stand-in for the maker's trace library, which no registry serves: gives the trace channel of a
 * trace profile, one java.util.logging logger per profile name.
 */
package com.wn.log.liblogger;

import java.util.logging.Logger;

import com.wn.log.WNLogger;

public class WNLibLoggerFactory {

	public static WNLogger getLogger(String traceProfile) {
		return new WNLogger(Logger.getLogger(traceProfile));
	}
}
