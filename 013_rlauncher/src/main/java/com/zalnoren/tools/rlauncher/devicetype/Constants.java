/*
 * Launch configuration type id and the attribute keys under which remote OSGi launch settings are
 * stored, plus a default debug port; the private constructor prevents instantiation.
 */
package com.zalnoren.tools.rlauncher.devicetype;

public final class Constants {

	public static final String CONFIGURATION_TYPE_ID = "org.eclipse.jdt.launching.remoteOsgi";
	public static final String CONFIGURATION_TRANSPORT_TYPE = "mtoolkit.rlauncher.transport.type";
	public static final String CONFIGURATION_DEVICE_TYPE = "mtoolkit.rlauncher.device.type";
	public static final String CONFIGURATION_TRANSPORT_ID = "mtoolkit.rlauncher.transport.id";
	public static final String CONFIGURATION_AUTO_DETECT_PMP = "mtoolkit.rlauncher.auto.detect.pmp";
	public static final String CONFIGURATION_AUTO_DETECT_DEBUG = "mtoolkit.rlauncher.auto.detect.debug";
	/**
	 * Unlike the keys above, these port keys carry no mtoolkit.rlauncher prefix.
	 */
	public static final String CONFIGURATION_PMP_PORT = "pmp-port";
	public static final String CONFIGURATION_MBSA3_PORT = "mbsa3-port";
	public static final String CONFIGURATION_MBSA3_PORT_RANGE_END = "mbsa3-port-end";
	/**
	 * Note the dotted form, unlike the hyphenated port keys just above.
	 */
	public static final String CONFIGURATION_DEBUG_PORT = "debug.port";

	public static final int DEFAULT_DEBUG_PORT = 8000;

	private Constants() {
		// do nothing
	}
}
