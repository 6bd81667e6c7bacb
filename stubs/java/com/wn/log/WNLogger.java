/*
 * Stand-in for the maker's trace library, which no registry serves: only the members that
 * CommWithTrace calls, handed on to java.util.logging (debug at FINE, error at SEVERE).
 */
package com.wn.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace channel of one trace profile.
 */
public class WNLogger {

	private final Logger logger;

	public WNLogger(Logger logger) {
		this.logger = logger;
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean isErrorEnabled() {
		return logger.isLoggable(Level.SEVERE);
	}

	public void debug(String msg) {
		logger.fine(msg);
	}

	public void error(String msg) {
		logger.severe(msg);
	}
}
