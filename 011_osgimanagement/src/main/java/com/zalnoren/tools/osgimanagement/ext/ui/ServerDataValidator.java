/*
 * Static checks for the server form fields. Each returns the Status.OK_STATUS constant itself when
 * the value is valid, so callers can compare by identity, and otherwise a new error status with a
 * message.
 */
package com.zalnoren.tools.osgimanagement.ext.ui;

import com.zalnoren.tools.osgimanagement.Util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class ServerDataValidator {

	private ServerDataValidator() {
		// Prevent the instantiation
	}

	public static IStatus validateServerName(String name) {
		IStatus status = Status.OK_STATUS;
		if ((name == null) || (name.length() == 0)) {
			status = Util.newStatus(IStatus.ERROR,
					"The name of the server must be set!", null);
		}
		return status;
	}

	public static IStatus validateServerAddress(String name) {
		IStatus status = Status.OK_STATUS;
		if (!isValidServerAddress(name)) {
			status = Util.newStatus(IStatus.ERROR, "Invalid server address!", null);
		}
		return status;
	}

	public static IStatus validateServerId(String name) {
		IStatus status = Status.OK_STATUS;
		if ((name == null) || (name.length() == 0)) {
			status = Util.newStatus(IStatus.ERROR, "The server ID must be set!", null);
		}
		return status;
	}

	private static boolean isValidServerAddress(String address) {
		boolean b = true;
		if ((address.length() == 0) || (address.indexOf("://") == -1)) {
			b = false;
		}
		return b;
	}
}
