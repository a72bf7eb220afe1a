/*
 * Holds the builder's status codes and plugin id, and checks whether a CoreException came from
 * this plugin with a given code.
 */
package com.zalnoren.tools.builder;

import org.eclipse.core.runtime.CoreException;

public final class ErrorCodes {

	public static final int	GENERATOR_INITIALIZATION_FAILURE = 1;
	
	public static final String BUILDER_PLUGIN_ID = "com.zalnoren.tools.builder.core";

	public static final int OSGI_RUNTIME_LOCATION_NOT_SET = 2;
	
	public static final int DESCRIPTION_LOAD_FAILED = 256;

	public static boolean checkError(CoreException e, int errorCode) {
		// The codes are compared by shared bits, not equality: a status code of 3 matches
		// errorCode 1 or 2, and an errorCode of 0 never matches.
		if (BUILDER_PLUGIN_ID.equals(e.getStatus().getPlugin()) && (e.getStatus().getCode() & errorCode) != 0) {
			return true;
		}
		return false;
	}
	
	private ErrorCodes() {
	}
}
