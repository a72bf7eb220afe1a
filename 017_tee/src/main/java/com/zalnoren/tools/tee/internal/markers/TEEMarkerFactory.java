package com.zalnoren.tools.tee.internal.markers;

/**
 * This factory gathers the constants that represent problems.
 */
public final class TEEMarkerFactory {
	/**
	 * Marker type ID for the TEE problems
	 */
	public static final String MARKER_ID = "com.zalnoren.tools.tee.problem";

	/**
	 * These values are stored under FIX_ID on a marker and matched in the resolution generator's
	 * switch, so each must stay unique and match its case there.
	 */
	public static final int P_UNKNOWN_TFW = 0x10000;

	public static final int P_MISSING_TCNAME = 0x10001;

	public static final int P_MISSING_TFW = 0x10002;

	public static final int P_MISSING_TCVER = 0x10003;

	public static final int P_MISSING_TFWVER = 0x10004;

	public static final int P_MISSING_TCCLASS = 0x10005;

	public static final int P_INVALID_TCNAME = 0x100020;

	public static final int P_INVALID_TCVER = 0x100021;

	public static final int P_INVALID_TFWVER = 0x100022;

	public static final int P_INVALID_TFW = 0x100023;

	public static final int P_INVALID_TCCLASS = 0x100024;

	public static final int P_INVALID_TARGETVER = 0x100025;

	public static final int P_TCCLASS_NOT_IN_CLASSPATH = 0x100041;

	public static final int P_TCCLASS_NOT_PUBLIC = 0x100042;

	public static final int P_TCCLASS_NOT_SUPPORTED = 0x100043;

	public static final int P_TCCLASS_NOT_SUPPORTED_JUNIT3 = 0x100044;

	public static final int P_TCCLASS_NOT_SUPPORTED_JUNIT4 = 0x100045;

	public static final int P_TCCLASS_NOT_SUPPORTED_ASSERTION = 0x100046;

	/**
	 * The key to distinguish custom attribute - the ID of the TEE problem that
	 * need to be fixed.
	 */
	public static final String FIX_ID = "id";

	private TEEMarkerFactory() {
		// intentionally left blank
	}
}
