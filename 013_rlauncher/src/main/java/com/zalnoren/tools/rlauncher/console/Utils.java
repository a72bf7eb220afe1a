package com.zalnoren.tools.rlauncher.console;

import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.osgimanagement.console.ConsoleManager;
import com.zalnoren.tools.rlauncher.delegate.Helper;

import org.eclipse.ui.console.IConsole;

/**
 * Different type utilities for console work.
 * 
 */
public final class Utils {
	/**
	 * Static helpers only; no instances.
	 */
	private Utils() {}
	/**
	 * According to the third parameter, compares the connector of <code>console</code> and <code>connector</code>.
	 * With <code>true</code> compares the objects with <code>equals()</code>, otherwise also accepts
	 * equal keys returned from <code>generateKey()</code> 
	 * @param console the console to be checked 
	 * @param connector DeviceConnector object used to compare (or generate key)
	 * @param matchRef true to compare only the objects
	 * 
	 * @return <code>true</code> if connection is same <code>false</code> otherwise
	 */
	public static boolean isConsoleConnectionSame(IConsole console, DeviceConnector connector, boolean matchRef) {
		// Consoles that are not OSGi management consoles never match.
		if (!ConsoleManager.isOSGiManagementConsole(console)) {
			return false;
		}
		DeviceConnector conConnector = ConsoleManager.getConnectorObject(console);
		if (conConnector == null) {
			return false;
		}
		// connector must be non-null. Distinct connector objects still match when
		// Helper.generateKey gives equal keys for both.
		if(!matchRef) {
			if(!connector.equals(conConnector)) {
				if(!Helper.generateKey(conConnector).equals(Helper.generateKey(connector))) {
					return false;
				}
			}
			return true;
		}else {
			// Only equals() counts, so another connector to the same device does not match.
			return connector.equals(conConnector);
		}
	}
}
